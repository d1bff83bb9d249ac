package com.alletia.flutter.engine

import android.content.Intent
import android.net.Uri
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.SocialEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The deep-link and shortcut trampolines into the club, as the system starts them. */
@RunWith(RobolectricTestRunner::class)
class TrampolineTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aDeepLinkOpensTheClubOnItsPathAndTheSharedQueryJoinsLaterPages() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lolm://meemo/post?id=3")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving through the package manager tests the manifest's intent filter instead of
        // naming the class.
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals("com.alletia.flutter.engine.DeeplinkActivity", target)
        val trampoline = Robolectric.buildActivity(Class.forName(target) as Class<android.app.Activity>, link).setup()
        assertTrue(trampoline.get().isFinishing)
        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals(SNSFlutterActivity::class.java.name, forwarded.component!!.className)
        val club = Robolectric.buildActivity(SNSFlutterActivity::class.java, forwarded).setup()
        // The first call on flutter/navigation carries the initial route: the link without its
        // scheme and host.
        assertEquals("/post?id=3", club.get().flutterEngine.dartExecutor.methodCallsToDart("flutter/navigation")[0].arguments)
        // a link while the club is open pushes its page there
        Robolectric.buildActivity(DeeplinkActivity::class.java, Intent(link).setData(Uri.parse("lolm://meemo/post?id=4"))).setup()
        // Delivering the forwarded intent to the running club through newIntent tests the
        // already-open case.
        club.newIntent(shadowOf(app).nextStartedActivity)
        val nav = club.get().flutterEngine.dartExecutor.methodCallsToDart("flutter/navigation").last()
        assertEquals("pushRoute" to "/post?id=4", nav.method to nav.arguments)

        // a page opened from inside the club carries the query of the route the club was launched with
        MeemoSDK.launchMeemoUI("/home?openId=o1&areaid=7", app, null)
        shadowOf(app).nextStartedActivity
        MeemoSDK.innerLaunchSdkPage(app, "lolm://meemo/feed?fid=9")
        val page = shadowOf(app).nextStartedActivity
        // The launch route's query, openId=o1&areaid=7, is appended after the link's own fid=9,
        // joined by an ampersand.
        assertEquals("lolm://meemo/feed?fid=9&openId=o1&areaid=7", page.data.toString())
        // it goes to one screen, the trampoline, which hands it to the club
        assertEquals(listOf(DeeplinkActivity::class.java.name), app.packageManager.queryIntentActivities(page, 0).map { it.activityInfo.name })
        // and none is added to a launch route without a query
        MeemoSDK.launchMeemoUI("/home", app, null)
        shadowOf(app).nextStartedActivity
        MeemoSDK.innerLaunchSdkPage(app, "lolm://meemo/feed?fid=9")
        // The launch route has no query, so nothing is appended and the link must not gain a
        // literal null.
        assertFalse(shadowOf(app).nextStartedActivity.data.toString().contains("null"))
    }

    @Test
    fun theShortcutOpensTheStoredSignInAsAShortcutSceneOrTheGameWhenThereIsNone() {
        val shortcut = Intent(app, ShortcutActivity::class.java)
        Robolectric.buildActivity(ShortcutActivity::class.java, shortcut).setup()
        assertEquals("com.tencent.lolm.lgame", shadowOf(app).nextStartedActivity.component!!.className)

        // the game signed in earlier (the widgets hear of it through WorkManager, set up at process start)
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.tencent.lolm.androidx-startup")
        // SocialEnv.USER becomes the stored sign-in, and the forwarded intent must carry its
        // openId, o1.
        AppWidgetHelper.saveGameInfo(app, SocialEnv.USER)
        val trampoline = Robolectric.buildActivity(ShortcutActivity::class.java, shortcut).setup()
        assertTrue(trampoline.get().isFinishing)
        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals(SNSFlutterActivity::class.java.name, forwarded.component!!.className)
        assertEquals("shortcut", forwarded.data!!.getQueryParameter("game_scene"))
        assertEquals("o1", forwarded.data!!.getQueryParameter("openId"))
    }
}
