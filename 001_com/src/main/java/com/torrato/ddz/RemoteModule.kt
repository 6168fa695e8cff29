/*
 * Describes one remotely delivered module: name, revision, notes, its file list, an instant flag,
 * a minimum shell number, a scope and an off flag. Equality and hashing cover all eight fields,
 * with files compared through the list's own equals, so modules differ when any file differs or
 * files come in a different order.
 */
package com.torrato.ddz

class RemoteModule(@JvmField val name: String,
                   @JvmField val rev: Int,
                   @JvmField val notes: String,
                   files: List<RemoteFile>,
                   @JvmField val instant: Boolean,
                   @JvmField val minShell: Int,
                   @JvmField val scope: String,
                   @JvmField val off: Boolean) {
    @JvmField val files: List<RemoteFile> = files

    override fun hashCode(): Int {
        // Booleans hash as 1231 for true and 1237 for false, the same values
        // java.lang.Boolean.hashCode uses, keeping this consistent with equals.
        return ((((((name.hashCode() * 31 + rev) * 31 + notes.hashCode()) * 31 + files.hashCode()) * 31 + (if (instant) 1231 else 1237)) * 31 + minShell) * 31 + scope.hashCode()) * 31 + (if (off) 1231 else 1237)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is RemoteModule)
            return false
        // Fields are compared in declaration order and the first mismatch returns false.
        if (this.name != other.name)
            return false
        if (this.rev != other.rev)
            return false
        if (this.notes != other.notes)
            return false
        if (this.files != other.files)
            return false
        if (this.instant != other.instant)
            return false
        if (this.minShell != other.minShell)
            return false
        if (this.scope != other.scope)
            return false
        if (this.off != other.off)
            return false
        return true
    }

    override fun toString(): String {
        return "RemoteModule(name=$name, rev=$rev, notes=$notes, files=$files, instant=$instant, minShell=$minShell, scope=$scope, off=$off)"
    }
}
