/*
 * Writes an event plus an at-start alert through the CalendarContract provider. addCalendarEvent
 * resolves the calendar id first, by lookup on the stored account name and type or else by
 * creating the calendar, then inserts the event and a reminder row keyed to the new event's id.
 * Both helpers read the four static account strings, so setCalendarAccountStrs has to run before
 * the first event.
 */
package com.tencent.lolm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.TimeZone;

/**
 * Puts events with a reminder into the system calendar, in this app's own calendar account: the
 * account named by setCalendarAccountStrs is looked up and made when it is missing. The caller
 * holds the calendar permissions.
 */
public class CalendarReminderUtils {

    /**
     * Process-wide: a later setCalendarAccountStrs moves every following event to the calendar of
     * the new account.
     */
    private static String calendarsName;
    private static String calendarsAccountName;
    private static String calendarsAccountType;
    private static String calendarsDisplayName;

    /** The reminder fires when the event starts. */
    private static final int REMINDER_MINUTES = 0;

    public static void setCalendarAccountStrs(String name, String accountName, String accountType, String displayName) {
        calendarsName = name;
        calendarsAccountName = accountName;
        calendarsAccountType = accountType;
        calendarsDisplayName = displayName;
    }

    /** Returns true when both the event and its reminder were inserted. */
    public static boolean addCalendarEvent(Context context, String title, String description, long startMillis, long endMillis) {
        ContentResolver resolver = context.getContentResolver();
        long calendarId = findCalendarAccount(resolver);
        if (calendarId < 0) {
            calendarId = addCalendarAccount(resolver);
        }
        // Both helpers return -1 for no calendar, so this one check covers a failed lookup
        // followed by a failed creation; no event is written then.
        if (calendarId < 0) {
            return false;
        }

        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendarId);
        event.put(Events.TITLE, title);
        event.put(Events.DESCRIPTION, description);
        event.put(Events.DTSTART, startMillis);
        event.put(Events.DTEND, endMillis);
        // HAS_ALARM only flags the event; the alert itself is the reminder row inserted below.
        event.put(Events.HAS_ALARM, 1);
        // DTSTART and DTEND are UTC milliseconds; the time zone decides how the provider lays them
        // out in local time, here the device default.
        event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri eventUri = resolver.insert(Events.CONTENT_URI, event);
        // Refused event: nothing about it was written, though a calendar created just above stays.
        if (eventUri == null) {
            return false;
        }

        ContentValues reminder = new ContentValues();
        // parseId takes the row id from the returned Uri's last path segment, e.g. .../events/42
        // gives 42.
        reminder.put(Reminders.EVENT_ID, ContentUris.parseId(eventUri));
        reminder.put(Reminders.MINUTES, REMINDER_MINUTES);
        reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        // If only this insert fails, the event stays in the calendar without its reminder and the
        // method still returns false.
        return resolver.insert(Reminders.CONTENT_URI, reminder) != null;
    }

    private static long findCalendarAccount(ContentResolver resolver) {
        try (Cursor cursor = resolver.query(Calendars.CONTENT_URI, new String[]{Calendars._ID},
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                new String[]{calendarsAccountName, calendarsAccountType}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return -1;
    }

    /** A calendar of an account is made as that account's sync adapter. */
    private static long addCalendarAccount(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put(Calendars.NAME, calendarsName);
        values.put(Calendars.ACCOUNT_NAME, calendarsAccountName);
        values.put(Calendars.ACCOUNT_TYPE, calendarsAccountType);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, calendarsDisplayName);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.CALENDAR_COLOR, Color.BLUE);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.SYNC_EVENTS, 1);
        values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        values.put(Calendars.OWNER_ACCOUNT, calendarsAccountName);
        // The provider accepts a calendar insert only from a sync adapter, and that flag needs the
        // account name and type in the same query.
        Uri uri = Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, calendarsAccountName)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, calendarsAccountType)
                .build();
        Uri calendar = resolver.insert(uri, values);
        return calendar == null ? -1 : ContentUris.parseId(calendar);
    }
}
