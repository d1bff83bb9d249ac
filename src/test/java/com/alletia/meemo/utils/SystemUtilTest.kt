package com.alletia.meemo.utils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.app.Activity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.CoreNetServer

@RunWith(RobolectricTestRunner::class)
class SystemUtilTest {
    private lateinit var server: CoreNetServer

    @Before
    fun setUp() {
        server = SocialEnv.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun miuiIsReadOnceAndCached() {
        MMKVUtil.remove("is_miui")
        assertFalse(SystemUtil.isMIUI())
        assertEquals(0, MMKVUtil.decodeInt("is_miui", -1))
        MMKVUtil.encodeInt("is_miui", 1)
        assertTrue(SystemUtil.isMIUI())
    }

    @Test
    fun permissionSettingsOpensTheMiuiEditorOrTheAppDetails() {
        // called from the club screen
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(SystemUtil.gotoXMPermSetting(activity))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("miui.intent.action.APP_PERM_EDITOR", started.action)
        assertEquals(activity.packageName, started.getStringExtra("extra_pkgname"))
        // not a MIUI system: the hidden op check fails and counts as allowed
        assertFalse(SystemUtil.isShortcutPerDenyForXM(activity))
    }
}
