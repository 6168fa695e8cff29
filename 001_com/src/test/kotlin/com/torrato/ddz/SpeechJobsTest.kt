package com.torrato.ddz

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.StubServer
import stubserver.TtsArea
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** 语音设置 jobs through the app's own pages and gestures. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class SpeechJobsTest {
    private var srv: StubServer? = null

    @Before
    fun start() {
        EchoTextToSpeech.heard.clear()
        EchoTextToSpeech.rate = 1f
    }

    @After
    fun stop() {
        srv?.stop()
    }

    /** Home → 软件设置 → 语音设置. */
    private fun openSpeechSettings(d: AppDriver) {
        d.open(d.activity.menu.indexOfText("软件设置"))
        d.open(d.activity.menu.indexOfText("语音设置"))
    }

    @Test
    fun rateChangeReachesTheNextSpokenLine() {
        val d = AppDriver()
        openSpeechSettings(d)
        val m = d.mark
        d.open(d.activity.menu.indexOfText("语速"))
        assertTrue(d.hear("语速1.2 倍，在这个语音库上实际是 1.4 倍", m).contains("1.4 倍"))
        // Step 1.2 is 1.4 times on a library whose top speed was not measured (3 times at step 2).
        assertEquals(1.4f, EchoTextToSpeech.rate, 0.01f)
    }

    @Test
    fun voiceDownloadedFromTheServerInstallsAndIsListed() {
        // A voice folder as the app checks it: a token table and a model file (the engine can't run it here).
        val d = openOffered("models/demo.zip", "demo", listOf("tokens.txt" to "a 1\n", "demo.onnx" to "not a real model"))
        val m = d.mark
        d.open(d.activity.menu.indexOfText("下载并使用"))
        assertTrue(d.hear("装好了", m, 10000).contains("装好了。在「音色」里就能选它。"))
        // The neural engine can't load here: the switch says so and goes back.
        assertTrue(d.hear("已经退回上一个语音库", m).contains("内置语音没有启动成功"))
        // The model's page now offers what a downloaded model offers.
        assertTrue(d.activity.menu.currentPage.items.any { it.label == "用这个" })
        assertTrue(File(d.activity.filesDir, "tts-voices/demo/demo.onnx").isFile)
        d.back(); d.back(); d.back()
        d.open(d.activity.menu.indexOfText("语音库"))
        assertTrue(d.activity.menu.indexOfText("demo") >= 0)
    }

    /** The stand-in's speech folder holds [zip] with [entries]; the app is on the page of [label] (语音设置 → 语音库 → 更多语音库 → [label]). */
    private fun openOffered(zip: String, label: String, entries: List<Pair<String, String>>): AppDriver {
        val dir = Files.createTempDirectory("tts").toFile()
        File(dir, zip).parentFile.mkdirs()
        ZipOutputStream(File(dir, zip).outputStream()).use { z ->
            for ((name, text) in entries) {
                z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry()
            }
        }
        val s = StubServer.launch(0).also { srv = it; it.quiet = true }
        s.area(TtsArea::class.java).dir = dir
        val d = AppDriver(s)
        openSpeechSettings(d)
        d.open(d.activity.menu.indexOfText("语音库"))
        d.open(d.activity.menu.indexOfText("更多语音库"))
        assertTrue(d.waitFor { d.activity.menu.isShowingTitle("更多语音库") })
        d.open(d.activity.menu.indexOfText(label))
        return d
    }

    /** The server offers the MultiTTS pack xiaoyi (its engines, voices named "<engine_key>_…", and their names); the app is on its page. */
    private fun openPackPage(): AppDriver = openOffered("packs/xiaoyi.zip", "xiaoyi",
        listOf("engines.yaml" to "- code: xiaoyi_female\n  type: onnx\n", "config.yaml" to "voices:\n  xiaoyi_female: 小易\n"))

    @Test
    fun multiTtsPackDownloadsInstallsAndIsUsed() {
        EchoTextToSpeech.installEngines(RuntimeEnvironment.getApplication())
        val d = openPackPage()
        val m = d.mark
        d.open(d.activity.menu.indexOfText("安装"))
        val heard = d.hear("已经切换到", m, 10000)
        assertTrue(heard, heard.contains("正在下") && heard.contains("已经切换到多引擎语音"))
        assertEquals("org.nobody.multitts", AppSettings.ttsEngine)
        assertEquals("xiaoyi_female", AppSettings.ttsVoice)
        assertTrue(d.waitFor { d.activity.menu.indexOfText("用这个") >= 0 })
        d.back()
        assertTrue(d.activity.menu.currentPage.items.any { it.label == "xiaoyi" && it.statusText == "已安装" })
    }

    @Test
    fun multiTtsPackWithoutTheEngineSaysToInstallItFirst() {
        val d = openPackPage()
        val m = d.mark
        d.open(d.activity.menu.indexOfText("安装"))
        assertTrue(d.hear("要先装一个语音引擎", m).contains("大约一百五十兆"))
        assertEquals("", AppSettings.ttsEngine)
    }
}
