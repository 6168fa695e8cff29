package com.google.protobuf

/**
 * The password-reset form (an app class under an R8 name): the email, the emailed code, the new
 * password and its second entry.
 */
class u3f3u435_2(
    @JvmField var ѵт: String,
    @JvmField var еϳк: String,
    @JvmField var ьуχ: String,
    @JvmField var κсһ: String,
)
