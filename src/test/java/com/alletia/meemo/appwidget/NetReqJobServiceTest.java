/*
 * Checks that NetReqJobService, given a queued refresh intent marked as coming from the alarm,
 * fetches widget/info again and redraws a widget shown by an earlier add.
 */
package com.alletia.meemo.appwidget;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alletia.meemo.utils.SocialEnv;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.CoreNetServer;

@RunWith(RobolectricTestRunner.class)
public class NetReqJobServiceTest {
    @Rule
    public SocialEnv.Rule env = new SocialEnv.Rule();
    private CoreNetServer server;

    @Before
    public void setUp() {
        server = env.server;
        WidgetEnv.INSTANCE.routeExplicitlyLikeTheSystem();
        WidgetEnv.INSTANCE.friendData(server);
        AppWidgetHelper.INSTANCE.saveGameInfo(WidgetEnv.INSTANCE.getApp(), SocialEnv.USER);
    }

    /** The job system hands the queued refresh to the service on its worker thread. */
    @Test
    public void queuedWorkFetchesFriendsAndPk() throws Exception {
        int id = WidgetEnv.INSTANCE.add(MeemoAppSmallWidget.class);
        // The widget must first show its content, so the job refreshes a widget that has already
        // drawn once.
        SocialEnv.INSTANCE.waitFor(10_000, () -> WidgetEnv.INSTANCE.visible(id, R.id.widget_content_layout));
        // Changing the served activity name makes the job's fetch visible in the widget's tips
        // text.
        server.widgetInfo.getAsJsonObject("activity").addProperty("name", "From the job");
        Intent work = new Intent("com.alletia.meemo.refresh_data").putExtra("from", "alarm");
        NetReqJobService service = Robolectric.buildService(NetReqJobService.class, work).create().get();
        // onHandleWork runs on its own thread, as the job system's worker would, and the test
        // waits for that thread to end.
        Thread worker = new Thread(() -> service.onHandleWork(work));
        worker.start();
        SocialEnv.INSTANCE.waitFor(10_000, () -> !worker.isAlive());
        SocialEnv.INSTANCE.waitFor(10_000, () -> {
            View v = WidgetEnv.INSTANCE.view(id, R.id.open_game_tips);
            return v != null && "From the job".equals(((TextView) v).getText().toString());
        });
        // Two fetches: one from adding the widget and one from the job.
        assertEquals(2, server.requestsTo("widget/info").size());
    }
}
