/*
 * Stand-in for the device's calendar store (CalendarContract.AUTHORITY), which Robolectric lacks:
 * calendars, events and reminders kept in an in-memory SQLite database. Instances are the stored
 * events that overlap the asked range; recurrences are not expanded.
 */
package ai.sellanor.anfitrion;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProveedorCalendario extends ContentProvider {
    private SQLiteDatabase base;

    @Override
    public boolean onCreate() {
        base = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY, "
                    + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
                    + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                    + Calendars.IS_PRIMARY + " INTEGER DEFAULT 0, " + Calendars.VISIBLE + " INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY, "
                    + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DTSTART + " INTEGER, "
                    + Events.DTEND + " INTEGER, " + Events.ALL_DAY + " INTEGER DEFAULT 0, "
                    + Events.EVENT_TIMEZONE + " TEXT, " + Events.RRULE + " TEXT, " + Events.RDATE + " TEXT, "
                    + Events.ORIGINAL_INSTANCE_TIME + " INTEGER, " + Events.STATUS + " INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE reminders (" + Reminders._ID + " INTEGER PRIMARY KEY, "
                    + Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, " + Reminders.METHOD + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int anterior, int nueva) {}
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columnas, String seleccion, String[] valores, String orden) {
        List<String> segmentos = uri.getPathSegments();
        if (!"instances".equals(segmentos.get(0))) {
            return base.query(segmentos.get(0), columnas, seleccion, valores, null, null, orden);
        }
        // content://com.android.calendar/instances/when/<begin>/<end>
        List<String> argumentos = new ArrayList<>(valores == null ? List.of() : Arrays.asList(valores));
        argumentos.add(segmentos.get(3));
        argumentos.add(segmentos.get(2));
        String instancias = "(SELECT " + Events._ID + " AS " + Instances.EVENT_ID + ", " + Events.CALENDAR_ID + ", "
            + Events.TITLE + ", " + Events.DTSTART + " AS " + Instances.BEGIN + ", " + Events.DTEND + " AS " + Instances.END
            + ", " + Events.ALL_DAY + ", " + Events.RRULE + ", " + Events.RDATE + ", " + Events.ORIGINAL_INSTANCE_TIME
            + ", " + Events.STATUS + " FROM events)";
        return base.query(instancias, columnas,
            (seleccion == null ? "" : "(" + seleccion + ") AND ") + Instances.BEGIN + " < ? AND " + Instances.END + " > ?",
            argumentos.toArray(new String[0]), null, null, orden);
    }

    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        // Any table named by the first path segment takes the row as given, with no check for a
        // start time, time zone or calendar, nor the sync-adapter rule for new calendars that the
        // system calendar provider enforces.
        return ContentUris.withAppendedId(uri, base.insertOrThrow(uri.getPathSegments().get(0), null, valores));
    }

    @Override
    public int update(Uri uri, ContentValues valores, String seleccion, String[] argumentos) {
        // Updates throw here, and so do deletes below, where the system calendar provider carries
        // out both.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String seleccion, String[] argumentos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
