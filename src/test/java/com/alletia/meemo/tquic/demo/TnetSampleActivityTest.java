/*
 * Drives the demo screens against a local QuicTestServer. TnetSampleActivity shows a default URL
 * in urlText. Pressing load_button starts ResultActivity with the postText value in the "ip"
 * extra. Robolectric does not launch started activities itself, so the intent is taken from the
 * shadow and ResultActivity is built from it. The test then polls the main looper for up to ten
 * seconds, until total_ms has text, before reading the timings and the image.
 */
package com.alletia.meemo.tquic.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alletia.meemo.tquic.QuicTestServer;
import com.hoot.quic_test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TnetSampleActivityTest {
    @Test
    public void loadShowsTimingsAndImage() throws Exception {
        QuicTestServer server = new QuicTestServer();
        try {
            TnetSampleActivity sample = Robolectric.setupActivity(TnetSampleActivity.class);
            EditText url = sample.findViewById(R.id.urlText);
            EditText ip = sample.findViewById(R.id.postText);
            assertEquals("https://media.example/sample/image.jpg", url.getText().toString());
            // The default URL is replaced with the local server's image path, so the fetch
            // succeeds without network access.
            url.setText(server.url("/sample/image.jpg"));
            ip.setText("localhost");
            sample.findViewById(R.id.load_button).performClick();

            Intent next = shadowOf(sample).getNextStartedActivity();
            assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("localhost", next.getStringExtra("ip"));
            ResultActivity result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
            TextView total = result.findViewById(R.id.total_ms);
            long deadline = System.currentTimeMillis() + 10000;
            while (total.getText().length() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }

            String ttfb = ((TextView) result.findViewById(R.id.ttfb_ms)).getText().toString();
            // The TTFB text has the form "ttfb_ms : <millis>". The number after that prefix must
            // be at least 50, the server's pause for this path.
            assertTrue(ttfb, Long.parseLong(ttfb.substring("ttfb_ms : ".length())) >= 50);
            assertTrue(total.getText().toString().startsWith("total_ms : "));
            Bitmap image = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.quic_image)).getDrawable()).getBitmap();
            assertNotNull(image);
            // 6x4 matches the PNG the server builds, so the bitmap shown was decoded from the
            // server's reply.
            assertEquals(6, image.getWidth());
            assertEquals(4, image.getHeight());
        } finally {
            // There is no @After in this class, so the server is stopped in finally even when an
            // assertion fails.
            server.stop();
        }
    }
}
