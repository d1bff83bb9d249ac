/*
 * Calls lgame's methods the way Unity does, starting each test from a freshly set-up activity. It
 * covers reading the shortcut type from intents, the permission state codes, calendar writes
 * through DeviceProvider, URL opening, and the once-only start of the GCloud and PeldaVio
 * features. Results are read from Robolectric shadows, the provider's tables and
 * UnityPlayer.sentMessages.
 */
package com.tencent.lolm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.peldavio.core.GLPlatform;
import com.tencent.gcloud.GCloud;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The launcher activity's own jobs, called as the Unity side calls them. */
@RunWith(RobolectricTestRunner.class)
public class LgameTest {

    private Application app;
    private ActivityController<lgame> controller;
    private lgame game;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // The list is cleared before setup, so messages the activity sends while starting stay in
        // it.
        UnityPlayer.sentMessages.clear();
        controller = Robolectric.buildActivity(lgame.class).setup();
        game = controller.get();
    }

    @Test
    public void shortcutTypeOnColdStartAndUnknownTypes() {
        // On a cold start the extra on the starting intent is read as the activity is created. The
        // activity from start() had no extra, so its type is empty.
        lgame cold = Robolectric.buildActivity(lgame.class,
                new Intent(app, lgame.class).putExtra("shortCutsType", "HandPicked")).setup().get();
        assertEquals("HandPicked", cold.getShortcutsType());
        assertEquals("", game.getShortcutsType());

        // A type outside the known set reads as empty on a cold start. Delivered to a running
        // activity through newIntent, it also sends no Unity message.
        lgame other = Robolectric.buildActivity(lgame.class,
                new Intent(app, lgame.class).putExtra("shortCutsType", "Other")).setup().get();
        assertEquals("", other.getShortcutsType());
        controller.newIntent(new Intent(app, lgame.class).putExtra("shortCutsType", "Other"));
        assertEquals(0, UnityPlayer.sentMessages.size());
    }

    @Test
    public void permissionIsGrantedMayBeAskedOrDeniedForGood() {
        String camera = Manifest.permission.CAMERA;
        // As these asserts use them, the CheckPermission codes mean 0 may still ask, 1 granted,
        // and 2 denied after asking with no rationale shown.
        assertEquals(0, game.CheckPermission(camera)); // never asked: no rationale, but may ask

        // A request for write calendar asks for read and write together, under request code 19.
        game.RequestPermission(Manifest.permission.WRITE_CALENDAR);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(19, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                request.requestedPermissions);

        // Robolectric records the request without answering it, so the permission stays denied and
        // the rationale flag set below decides between 0 and 2.
        game.RequestPermission(camera);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        assertEquals(0, game.CheckPermission(camera)); // denied once: the system still asks
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        assertEquals(2, game.CheckPermission(camera)); // asked and no rationale: denied for good

        shadowOf(app).grantPermissions(camera);
        assertEquals(1, game.CheckPermission(camera));
        // The last request is captured first, so assertSame can show that a granted permission
        // triggers no new request.
        request = shadowOf(game).getLastRequestedPermission();
        game.RequestPermission(camera);
        assertSame(request, shadowOf(game).getLastRequestedPermission()); // granted: nothing asked

        // API 30+ with target 30+: storage needs no permission
        assertEquals(1, game.CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void calendarEventLandsInTheCalendarOnlyWithPermission() {
        // Registers DeviceProvider under the calendar authority so the activity's calendar writes
        // land in its in-memory tables.
        Robolectric.setupContentProvider(DeviceProvider.class, CalendarContract.AUTHORITY);
        ContentResolver resolver = app.getContentResolver();

        // Without the calendar permissions the event is not written. The events table then does
        // not exist, and the provider's fallback cursor counts 0.
        game.addCalendarEvent("Raid", "tonight", 1_000_000L, 2_000_000L);
        assertEquals(0, count(resolver.query(CalendarContract.Events.CONTENT_URI, null, null, null, null)));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        game.addCalendarEvent("Raid", "tonight", 1_000_000L, 2_000_000L);
        game.addCalendarEvent("Cup", "sunday", 3_000_000L, 4_000_000L);

        // Two events were added after the grant, but only one calendar row may exist.
        Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
        assertEquals(1, calendars.getCount()); // made once, then found
        calendars.moveToFirst();
        // The calendar's _id must appear as CALENDAR_ID on the event, and the calendar's NAME must
        // be the package name.
        long calendarId = calendars.getLong(calendars.getColumnIndexOrThrow(CalendarContract.Calendars._ID));
        assertEquals("com.tencent.lolm", calendars.getString(calendars.getColumnIndexOrThrow(CalendarContract.Calendars.NAME)));

        // Filtering on the title isolates the Raid event from Cup. The earlier Raid call made
        // without permission added nothing, so exactly one row is expected.
        Cursor events = resolver.query(CalendarContract.Events.CONTENT_URI, null,
                CalendarContract.Events.TITLE + "=?", new String[]{"Raid"}, null);
        assertEquals(1, events.getCount());
        events.moveToFirst();
        assertEquals(calendarId, events.getLong(events.getColumnIndexOrThrow(CalendarContract.Events.CALENDAR_ID)));
        assertEquals("tonight", events.getString(events.getColumnIndexOrThrow(CalendarContract.Events.DESCRIPTION)));
        assertEquals(1_000_000L, events.getLong(events.getColumnIndexOrThrow(CalendarContract.Events.DTSTART)));
        assertEquals(2_000_000L, events.getLong(events.getColumnIndexOrThrow(CalendarContract.Events.DTEND)));
        // The event's _id selects its reminder rows; exactly one alert reminder is expected.
        long eventId = events.getLong(events.getColumnIndexOrThrow(CalendarContract.Events._ID));

        Cursor reminders = resolver.query(CalendarContract.Reminders.CONTENT_URI, null,
                CalendarContract.Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}, null);
        assertEquals(1, reminders.getCount());
        reminders.moveToFirst();
        assertEquals(CalendarContract.Reminders.METHOD_ALERT,
                reminders.getInt(reminders.getColumnIndexOrThrow(CalendarContract.Reminders.METHOD)));
    }

    private static int count(Cursor cursor) {
        // Tolerates a resolver query that returns null.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Test
    public void openUrlViewsItAndSwallowsAMissingViewer() {
        // OpenUrl must start an ACTION_VIEW intent whose data is the parsed URL.
        game.OpenUrl("https://example.com/news?id=7");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news?id=7"), view.getData());

        // With checkActivities(true), startActivity throws when no activity resolves the intent.
        // OpenUrl must absorb that exception, so the call returns and nothing is recorded as
        // started.
        shadowOf(app).checkActivities(true);
        game.OpenUrl("nothing://opens/this");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void deferredFeaturesAreAddedOnceAndGetLaterCallbacks() {
        // The GCloud counters are static and shared across tests, so they are compared with their
        // values on entry rather than with zero.
        int inits = GCloud.initCount;
        int starts = GCloud.startCount;
        // Two calls are made before the main looper runs. After idle() runs the queued work, init
        // and start have each happened once, but both calls got an OnGCloudInitInMainThread(1)
        // message.
        game.InitGCloudActivityMainthread();
        game.InitGCloudActivityMainthread();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(inits + 1, GCloud.initCount);
        assertEquals(starts + 1, GCloud.startCount);
        assertSame(game, GCloud.activity);
        assertEquals("[RootScripts.OnGCloudInitInMainThread(1), RootScripts.OnGCloudInitInMainThread(1)]",
                UnityPlayer.sentMessages.toString());

        // Stopping and restarting the activity starts GCloud again, while init stays at one.
        controller.pause().stop().restart();
        assertEquals(starts + 2, GCloud.startCount);

        // PeldaVio's platform must hold this activity once its queued main-thread work has run.
        game.InitPeldaVioActivityMainthread();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(game, GLPlatform.getActivity());
    }
}
