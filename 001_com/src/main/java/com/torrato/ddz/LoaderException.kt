/*
 * An exception with just a message; the Int tag of the second constructor is not stored.
 */
package com.torrato.ddz

class LoaderException : Exception {
    constructor(why: String) : super(why)
    constructor(msg: String?, tag: Int) : super(msg)
}
