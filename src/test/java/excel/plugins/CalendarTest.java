package excel.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.apache.cordova.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /** The device's calendar: one calendar, and the events and reminders inserted into it. */
    public static class DeviceCalendar extends DeviceProvider {
        final List<ContentValues> events = new ArrayList<>();
        final List<ContentValues> reminders = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor calendars = new MatrixCursor(projection);
            calendars.addRow(new Object[]{3, "School"});
            return calendars;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> table = uri.getPath().contains("events") ? events : reminders;
            table.add(values);
            return ContentUris.withAppendedId(uri, table.size());
        }
    }

    @Test
    public void eventWithAReminderGoesIntoTheCalendar() {
        DeviceCalendar calendar = Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
        AppHarness harness = AppHarness.launch();
        harness.exec("CalenderPlugin", "calenderPlugin", "[\"Science test#21/12/2026 10:30 AM#21/12/2026 11:15 AM\"]", 500);
        assertEquals(1, calendar.events.size());
        assertEquals("Science test", calendar.events.get(0).getAsString("title"));
        assertEquals(3, (int) calendar.events.get(0).getAsInteger("calendar_id"));
        assertTrue(calendar.events.get(0).getAsLong("dtend") > calendar.events.get(0).getAsLong("dtstart"));
        assertEquals(5, (int) calendar.reminders.get(0).getAsInteger("minutes"));
        assertEquals(1L, (long) calendar.reminders.get(0).getAsLong("event_id"));
    }
}
