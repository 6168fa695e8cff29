package com.torrato.ddz

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Intrinsics

/** voiceSourceItem 里的 srcName 的函数引用。 */
class SourceNameReference(arity: Int, owner: Class<*>, name: String, signature: String, flags: Int) :
    Lambda<String>(arity), (String) -> String {

    /**
     * This delegates straight to srcName with the same argument.
     */
    override fun invoke(p0: String): String = srcName(p0)

    companion object {
        // One shared instance is kept; arity 1 matches invoke's single String parameter.
        @JvmField
        val sourceNameRef = SourceNameReference(
            1, Intrinsics.Kotlin::class.java, "srcName",
            "voiceSourceItem\$srcName(Ljava/lang/String;)Ljava/lang/String;", 0,
        )
    }
}

/** Spoken name of a voice source mode ("mic", "sys", "mix"), as 声音来源 describes it. */
fun srcName(mode: String): String = ItemKeyFactory.getAudioSourceLabel(mode)
