/*
 * Tests SystemUtil's vendor system check, how its answer is cached in MMKVUtil under is_miui, and
 * the permission settings navigation from an activity.
 */
package com.alletia.meemo.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.app.Activity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemUtilTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server

    @Test
    fun miuiIsReadOnceAndCached() {
        MMKVUtil.remove("is_miui")
        // With nothing stored, the check runs and stores 0 under is_miui. A stored 1 is then
        // believed without checking again.
        assertFalse(SystemUtil.isMIUI())
        assertEquals(0, MMKVUtil.decodeInt("is_miui", -1))
        MMKVUtil.encodeInt("is_miui", 1)
        assertTrue(SystemUtil.isMIUI())
    }

    @Test
    fun permissionSettingsOpensTheMiuiEditorOrTheAppDetails() {
        // called from the club screen
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // It returns true once it has started an activity. The started intent carries the editor
        // action and this app's package name as extra_pkgname.
        assertTrue(SystemUtil.gotoXMPermSetting(activity))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("miui.intent.action.APP_PERM_EDITOR", started.action)
        assertEquals(activity.packageName, started.getStringExtra("extra_pkgname"))
        // not a MIUI system: the hidden op check fails and counts as allowed
        assertFalse(SystemUtil.isShortcutPerDenyForXM(activity))
    }
}
