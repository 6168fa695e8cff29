package com.torrato.ddz

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer
import stubserver.UpdateArea
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** 检查更新 against the stand-in offering a newer version: the check, the download, the signature check, the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class UpdateJobsTest {
    private lateinit var srv: StubServer
    private lateinit var d: AppDriver
    private lateinit var apk: File

    @Before
    fun start() {
        EchoTextToSpeech.heard.clear()
        srv = StubServer.launch(0).apply { quiet = true }
        d = AppDriver(srv)
        // The check at start has found nothing on offer before the folder is given.
        d.waitFor { UpdateSignatureVerifier.cachedPubKeyInfo?.code == 0 }
        val dir = Files.createTempDirectory("upd").toFile()
        apk = File(dir, "app/2.406-454.apk").apply { parentFile.mkdirs(); writeBytes(ByteArray(3000) { it.toByte() }) }
        srv.area(UpdateArea::class.java).dir = dir
        // This phone's storage is new: packs an earlier test installed are not on it.
        GamePackManager.installedVersions = emptyMap()
        d.open(d.activity.menu.indexOfText("软件设置"))
    }

    @After
    fun stop() = srv.stop()

    /** 检查更新: the new version is spoken and offered; returns what was heard. */
    private fun check(): String {
        val m = d.mark
        d.open(d.activity.menu.indexOfText("检查更新"))
        return d.hear("有新版本 2.406", m)
    }

    @Test
    fun newVersionIsVerifiedAndHandedToTheInstaller() {
        assertTrue(check().contains("有新版本 2.406，完整包"))
        val m = d.mark
        d.open(d.activity.menu.indexOfText("下载并安装"))
        assertTrue(d.heardSince(m), d.hear("正在交给系统安装", m).contains("正在交给系统安装"))
        assertTrue(d.waitFor { d.activity.packageManager.packageInstaller.allSessions.isNotEmpty() })
    }

    /** Entering a room fetches the server's newer pack of its game, checks it and installs it under the pack root. */
    @Test
    fun aRoomsGamePackIsInstalled() {
        ZipOutputStream(File(apk.parentFile.parentFile, "games/ddz3-2.zip").apply { parentFile.mkdirs() }.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/rules.txt")); it.write("一副牌".toByteArray())
        }
        // Activities of earlier tests that still listen to the link, and their pack checks, are not this phone's.
        ApiClient.stateListeners.removeIf { it !== d.activity }
        GamePackManager.activeKeys.clear()
        ServerCallLambda.guestLogin()
        d.activity.acctAfterAuth(true, "")
        d.activity.showHome()
        d.open(d.activity.menu.indexOfText("创建房间"))
        assertTrue(d.waitFor(20000) { GamePackManager.getInstalledVersion("ddz3") == 2 })
        assertTrue(File(GamePackManager.packRoot, "ddz3/2/rules.txt").isFile)
        d.activity.stopNetListening()
        ApiClient.setSession("")
    }

    /** A second room entry fetches the pack the server put up after the first entry's. */
    @Test
    fun aSecondRoomEntryFetchesANewerPack() {
        fun pack(ver: Int) = ZipOutputStream(File(apk.parentFile.parentFile, "games/ddz3-$ver.zip").apply { parentFile.mkdirs() }.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/rules.txt")); it.write("第 $ver 版".toByteArray())
        }
        pack(2)
        ApiClient.stateListeners.removeIf { it !== d.activity }
        GamePackManager.activeKeys.clear()
        d.guestLogin()
        d.activity.showHome()
        d.open(d.activity.menu.indexOfText("创建房间"))
        assertTrue(d.waitFor(20000) { GamePackManager.getInstalledVersion("ddz3") == 2 })
        d.back()
        d.open(d.activity.menu.indexOfText("离开房间"))
        pack(3)
        d.activity.showHome()
        d.open(d.activity.menu.indexOfText("创建房间"))
        assertTrue(d.waitFor(20000) { GamePackManager.getInstalledVersion("ddz3") == 3 })
        assertTrue(File(GamePackManager.packRoot, "ddz3/3/rules.txt").readText() == "第 3 版")
        d.logOut()
    }

    @Test
    fun fileChangedAfterSigningIsRefused() {
        check()
        d.back()
        apk.appendBytes(byteArrayOf(1))
        check()
        val m = d.mark
        d.open(d.activity.menu.indexOfText("下载并安装"))
        assertTrue(d.heardSince(m), d.hear("安全签名验证没有通过", m).contains("已拒绝安装"))
        assertTrue(d.activity.packageManager.packageInstaller.allSessions.isEmpty())
    }

    /** A manifest that carries no signature is refused like one whose signature fails. */
    @Test
    fun anUpdateWithoutASignatureIsRefused() {
        check()
        val info = UpdateSignatureVerifier.cachedPubKeyInfo!!.copy(sig = "")
        assertTrue(UpdateSignatureVerifier.verifyUpdateSignature(d.activity, info, apk).orEmpty().contains("已拒绝安装"))
    }
}
