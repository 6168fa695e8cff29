/*
 * Exception for a failed request; errorCode and reason return code and why.
 */
package com.torrato.ddz

/** 接口请求失败时抛出，带状态码、原因和错误码。 */
class ApiException(val httpStatus: Int, val why: String, val code: String) : Exception(why) {
    val errorCode: String get() = code
    val reason: String get() = why
}
