/*
 * Tests CloudInfinite's URL rewriting under the widget_avif switch, then the large widget's
 * background load end to end. The second test serves a header-only AVIF from a loopback HTTP
 * server, records every query string, and idles the main looper until the widget's ImageView holds
 * a bitmap of the served width.
 */
package com.alletia.avif

import android.appwidget.AppWidgetManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.alletia.meemo.appwidget.MeemoAppLargeWidget
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.saveUrl
import com.alletia.meemo.utils.MeemoUtil
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class CloudInfiniteTest {
    private val host = "https://img.widget-host.example"

    @Test
    fun urlGetsTheFormatCommandOfTheAvifSwitch() {
        WidgetConfigMgr.saveCnf(mapOf("widget_avif" to "0"))
        // AVIF off: a PNG on the host gets the webp command, a GIF is left alone, and another host
        // is never rewritten.
        assertEquals("$host/a.png?imageMogr2/format/webp", CloudInfinite.getFinalImgUrl("$host/a.png"))
        assertEquals("$host/a.gif", CloudInfinite.getFinalImgUrl("$host/a.gif"))
        assertEquals("https://other.example/a.png", CloudInfinite.getFinalImgUrl("https://other.example/a.png"))

        WidgetConfigMgr.saveCnf(mapOf("widget_avif" to "1"))
        // AVIF on: a GIF is converted too, here to avif.
        assertEquals("$host/a.gif?imageMogr2/format/avif", CloudInfinite.getFinalImgUrl("$host/a.gif"))
        // A URL already carrying a format command is returned as is, so the command is never
        // appended twice.
        assertEquals("$host/a.png?imageMogr2/format/webp", CloudInfinite.getFinalImgUrl("$host/a.png?imageMogr2/format/webp"))
    }

    @Test
    fun largeWidgetShowsTheBackgroundFetchedAsAvif() {
        // the image service: AVIF (40x20) when the URL asks for it, else a PNG
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val queries = mutableListOf<String?>()
        // Every request gets the same AVIF body; only the recorded query shows what the URL asked
        // for.
        server.createContext("/") { ex ->
            queries.add(ex.requestURI.rawQuery)
            // Same 44-byte layout as the Glide test's helper, brand avif and size 40 by 20,
            // big-endian as ByteBuffer writes by default.
            val avif = ByteBuffer.allocate(44).putInt(24).put("ftypavif".toByteArray()).putInt(0)
                .put("mif1miaf".toByteArray()).putInt(20).put("ispe".toByteArray()).putInt(0).putInt(40).putInt(20)
            ex.sendResponseHeaders(200, 44)
            ex.responseBody.write(avif.array())
            ex.close()
        }
        server.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            ShadowApplication.setProcessName(app.packageName + ":plugin")
            MeemoUtil.initMeemoApp(app, false)
            WidgetConfigMgr.saveCnf(mapOf("widget_avif" to "1"))
            // the background the server named for the large widget
            saveUrl("http://img.widget-host.example:${server.address.port}/bg/large.png")

            val manager = shadowOf(AppWidgetManager.getInstance(app))
            val id = manager.createWidget(MeemoAppLargeWidget::class.java, R.layout.widget_layout_friend_large)
            val bg = { manager.getViewFor(id).findViewById<ImageView>(R.id.bg) }
            val deadline = System.currentTimeMillis() + 10000
            // Waits up to 10 s, idling the main looper so the image load can deliver, until the
            // bitmap is 40 wide.
            while ((bg().drawable as? BitmapDrawable)?.bitmap?.width != 40 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }

            // One request only, and it asked for avif, so the http URL with a port on the host was
            // rewritten like the https ones.
            assertEquals(listOf("imageMogr2/format/avif"), queries)
            val bitmap = (bg().drawable as BitmapDrawable).bitmap
            assertEquals(40, bitmap.width)
            assertEquals(20, bitmap.height)
        } finally {
            // Stops at once, also when an assertion failed.
            server.stop(0)
        }
    }
}
