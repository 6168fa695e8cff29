package com.torrato.ddz

// kind 0 返回新的 TaskWrapper，其它情况返回 owner.density 的 26 倍。
internal class ValueSupplier(
    val owner: ReaderHostFour,
    val kind: Int
) : () -> Any? {
    /**
     * Any kind other than 0 gives 26 times density, e.g. 78.0 at density 3.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> TaskWrapper(owner, 3)
        else -> 26.0f * owner.density
    }
}
