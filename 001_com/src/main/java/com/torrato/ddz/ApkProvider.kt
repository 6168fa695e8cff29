package com.torrato.ddz

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/** 把 cacheDir 里的文件以 content:// 的形式交给系统安装器等读取。 */
class ApkProvider : ContentProvider() {

  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, so: String?): Cursor? = null
  override fun insert(uri: Uri, v: ContentValues?): Uri? = null
  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?): Int = 0
  override fun delete(uri: Uri, s: String?, a: Array<String>?): Int = 0
  /**
   * Matching ignores case, so "Pack.ZIP" is also typed as zip; a missing last segment becomes ""
   * and is typed as an APK.
   */
  override fun getType(uri: Uri): String {
    val name = uri.lastPathSegment?.lowercase() ?: ""
    // .zip / .yaml 不是安装包, 标成 zip 别让系统装包器来接
    return if (name.endsWith(".zip") || name.endsWith(".yaml")) "application/zip"
    else "application/vnd.android.package-archive"
  }

  override fun onCreate(): Boolean = true

  @Throws(FileNotFoundException::class)
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val ctx = context ?: throw FileNotFoundException("no context")
    val name = uri.lastPathSegment ?: throw FileNotFoundException("empty name")
    val root = ctx.cacheDir.canonicalFile
    // canonical 一下拦住 ../ 这类越界,只往 cacheDir 里开文件
    val f = File(root, name).canonicalFile
    // The parent must equal root exactly, so "../x" and names that resolve into a subfolder of
    // cacheDir are both refused.
    if (f.parentFile != root || !f.exists()) throw FileNotFoundException(name)
    // The file always opens read-only, whatever mode the caller asked for.
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
  }
}
