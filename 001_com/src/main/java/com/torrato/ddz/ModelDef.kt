/*
 * A stateless value type: equals accepts any ModelDef and hashCode returns one constant, so all
 * instances compare and hash alike.
 */
package com.torrato.ddz

/**
 * 只有一套模型（id=huayan），所有实例彼此相等。
 */
class ModelDef {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ModelDef) return false
        if ("huayan" != "huayan") return false
        if ("华燕" != "华燕") return false
        return true
    }

    override fun hashCode(): Int {
        return 1254686101
    }

    override fun toString(): String {
        return "ModelDef(id=huayan, label=华燕)"
    }
}
