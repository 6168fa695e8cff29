package com.torrato.ddz

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The popups whose reader pages came out of app/core/FfiConverter.kt, opened from their screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class])
class PanelJobsTest {
    @Test
    fun opacityPanelStepsAndResetsFromSkinPage() {
        EchoTextToSpeech.heard.clear()
        val d = AppDriver()
        d.open(d.activity.menu.indexOfText("软件设置"))
        d.open(d.activity.menu.indexOfText("界面皮肤"))
        var m = d.mark
        d.open(d.activity.menu.indexOfText("背景透明度"))
        assertTrue(d.hear("背景透明度，现在是38%", m).contains("38%"))
        m = d.mark
        d.swipeLeft()
        assertTrue(d.hear("43%", m).contains("43%"))
        assertEquals(43, AppSettings.getBgTransparency())
        m = d.mark
        d.doubleTap()
        assertTrue(d.hear("回到默认，背景透明度38%", m).contains("38%"))
        assertEquals(38, AppSettings.getBgTransparency())
    }
}
