/*
 * Stores the app's data in one SQLite file through SQLiteOpenHelper: daily moon positions, dated
 * notes with optional alarms, tagged user info lines and ordered planning items, plus readers for
 * two XML files. Moon data comes from text resources of '#'-separated tokens, each a longitude
 * followed by a three-letter sign code for one day. It is written either to the moon table or into
 * the in-memory map hm, which getMoonZodiak and getMoonLongitude fill on a miss. Note, info and
 * plan methods each open the database and do one operation; they close it again except where they
 * return a Cursor. The XML readers pick child elements whose tag name comes from a string
 * resource, so the device language chooses the text.
 */
package ru.nortetia.dara;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Database extends SQLiteOpenHelper {

    /**
     * Database file name; the schema version passed with it in the constructor decides whether
     * onCreate or onUpgrade runs.
     */
    static final String dbName="DaraPro";

    /**
     * Moon table holds one row per day, keyed by the integer from AstroCalculator.getDateInt, with
     * the parsed longitude and a sign number 1 to 12, or 0 when the sign text was not recognised.
     */
    static final String moonTable = "moon";
    static final String colMoonDate = "date";
    static final String colMoonLongitude = "longitude";
    static final String colMoonZodiak = "zodiak";

    // Information about notes
    static final String noteTable = "note";
    static final String colNoteDate = "date";
    static final String colNoteText = "note";
    static final String colNoteTime = "time";
    static final String colNoteStatus = "status";
    /**
     * Set to 1 when the note has an alarm and 0 otherwise; saveNote derives it from whether
     * note.alarm is -1, and getBootList selects on it.
     */
    static final String colNoteAlarm = "alarm";
    /**
     * Copy of note.alarm when an alarm is set, 0 otherwise.
     */
    static final String colNoteAhead = "ahead";

    // Information about user info
    static final String infoTable = "info";
    static final String colInfoText = "info";
    /**
     * getUserInfoList matches this column exactly against its argument.
     */
    static final String colInfoTag = "tag";
    /**
     * getUserLentaInfo only includes rows whose status is 1.
     */
    static final String colInfoStatus = "status";
    static final String colInfoOrder = "ord";
    static final String colInfoParam = "param";

    // Information about planning
    static final String planTable = "planning";
    /**
     * Display order within one period; addPlanItem sets it to one more than the largest existing
     * value for the same period, and getPlanList sorts by it.
     */
    static final String colPlanOrder = "ord";
    static final String colPlanTitle = "title";
    static final String colPlanComment = "comment";
    static final String colPlanGroup = "groups";
    static final String colPlanStatus = "status";
    static final String colPlanParam = "param";
    /**
     * Period value stored from a long; getPlanList filters an inclusive range of it.
     */
    static final String colPlanPeriod = "period";

    /**
     * Cache of moon data keyed by getDateInt value, filled by loadArrayFromResource and read by
     * getMoonZodiak and getMoonLongitude. Entries are never removed, so each loaded resource set
     * stays in memory for the object's life.
     */
    HashMap<Integer, Longitude> hm = null;

    public static StorageReference storage;

    /**
     * Pairs one day's moon longitude (lgt) with its sign number (zdk, 1 to 12, or 0 if the code
     * was not recognised).
     */
    class Longitude
    {
        float lgt = 0.0f;
        int   zdk = 0;

        Longitude (float lon, int sign)
        {
            lgt = lon;
            zdk = sign;
        }
    }

    public Database(Context context) {
        // 20 is the schema version: a new file runs onCreate, a file stored at a lower version
        // runs onUpgrade.
        super(context, dbName, null, 20);
        hm = new HashMap<>();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates all four tables for a fresh install; it must stay in step with onUpgrade so
        // upgraded and new databases end up with the same schema.
        db.execSQL("CREATE TABLE "+moonTable+ " ("
                +colMoonDate+" INTEGER PRIMARY KEY, "
                +colMoonLongitude+" FLOAT, "
                +colMoonZodiak+ " INTEGER)");

        // Create notes table
        db.execSQL("CREATE TABLE "+noteTable+ " ("
                +BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +colNoteDate+" INTEGER, "
                +colNoteTime+" INTEGER, "
                +colNoteText+ " TEXT, "
                +colNoteStatus+ " INTEGER, "
                +colNoteAlarm+ " INTEGER, "
                +colNoteAhead+ " INTEGER)");

        // Create user info table
        db.execSQL("CREATE TABLE "+infoTable+ " ("
                +BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +colInfoText+ " TEXT, "
                +colInfoTag+ " TEXT, "
                +colInfoStatus+ " INTEGER, "
                +colInfoOrder+ " INTEGER, "
                +colInfoParam+ " INTEGER)");

        // Create day planner table
        db.execSQL("CREATE TABLE "+planTable+" ("
                +BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +colPlanOrder+" INTEGER, "
                +colPlanTitle+ " TEXT, "
                +colPlanComment+ " TEXT, "
                +colPlanGroup+ " INTEGER, "
                +colPlanStatus+ " INTEGER, "
                +colPlanParam+ " INTEGER, "
                +colPlanPeriod+ " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each step creates a table only if the stored version predates it and the target includes
        // it. For example, upgrading from 12 to 20 runs all three steps, from 16 to 20 only the
        // planning step, and from 19 to 20 none. The moon table is never created here.
        if (oldVersion <= 12 && newVersion >= 15)
            // Create notes table
            db.execSQL("CREATE TABLE "+noteTable+ " ("
                    +BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +colNoteDate+" INTEGER, "
                    +colNoteTime+" INTEGER, "
                    +colNoteText+ " TEXT, "
                    +colNoteStatus+ " INTEGER, "
                    +colNoteAlarm+ " INTEGER, "
                    +colNoteAhead+ " INTEGER)");

        if (oldVersion <= 15 && newVersion >= 18)
            // Create user info table
            db.execSQL("CREATE TABLE "+infoTable+ " ("
                    +BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +colInfoText+ " TEXT, "
                    +colInfoTag+ " TEXT, "
                    +colInfoStatus+ " INTEGER, "
                    +colInfoOrder+ " INTEGER, "
                    +colInfoParam+ " INTEGER)");

        if (oldVersion <= 18 && newVersion >= 20)
            // Create day planner table
            db.execSQL("CREATE TABLE "+planTable+" ("
                    +BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +colPlanOrder+" INTEGER, "
                    +colPlanTitle+ " TEXT, "
                    +colPlanComment+ " TEXT, "
                    +colPlanGroup+ " INTEGER, "
                    +colPlanStatus+ " INTEGER, "
                    +colPlanParam+ " INTEGER, "
                    +colPlanPeriod+ " INTEGER)");
    }


    /**
     * Replaces the whole moon table with rows parsed from the resource moon.ast, one per day from
     * the start date below. The database is closed at the end; any later call reopens it through
     * the helper.
     */
    public void loadDataFromResource()
    {
        String arrMoon = AstroCalculator.getResourceString("moon.ast");
        int last_index=0, pos=0;

        SQLiteDatabase db = getWritableDatabase();
        // Clearing first means a rerun starts from an empty table instead of colliding with
        // existing rows on the date primary key.
        db.delete(moonTable, null, null);
        ContentValues values = new ContentValues();


        // The deprecated Date constructor counts years from 1900 and months from 0, so this is
        // noon on 1 January. Starting at noon means adding 24 hours across a daylight-saving
        // change lands at 11:00 or 13:00 on the next day rather than crossing midnight.
        Date currDate = new Date(110, 0, 1, 12, 0);

        // Reads the tokens between '#' markers; the search starts at index 1, and text after the
        // last '#' is never read.
        while (last_index != -1)
        {
            int start = last_index + 1;
            last_index = arrMoon.indexOf("#", start);

            if (last_index != -1) {
                String val = arrMoon.substring(start, last_index);
                pos = val.length();
                // A token is a number followed by a three-letter sign code: "123.45Leo" gives
                // longitude 123.45 and, below, sign 5. A token shorter than three characters or
                // with a non-numeric prefix throws.
                float longitude = Float.parseFloat (val.substring (0, pos-3));

                String sign = val.substring (val.length()-3);
                int zodSign = 0;
                // Maps the code to 1 to 12 in order starting from Ari; an unknown code leaves 0.
                if (sign.contains ("Ari")) zodSign = 1;
                if (sign.contains ("Tau")) zodSign = 2;
                if (sign.contains ("Gem")) zodSign = 3;
                if (sign.contains ("Cnc")) zodSign = 4;
                if (sign.contains ("Leo")) zodSign = 5;
                if (sign.contains ("Vir")) zodSign = 6;
                if (sign.contains ("Lib")) zodSign = 7;
                if (sign.contains ("Sco")) zodSign = 8;
                if (sign.contains ("Sgr")) zodSign = 9;
                if (sign.contains ("Cap")) zodSign = 10;
                if (sign.contains ("Aqr")) zodSign = 11;
                if (sign.contains ("Psc")) zodSign = 12;


                // The same ContentValues object is reused; all three keys are overwritten on each
                // pass, so no value carries over from the previous day.
                values.put(colMoonDate, AstroCalculator.getDateInt(currDate));
                values.put(colMoonLongitude, longitude);
                values.put(colMoonZodiak, zodSign);

                db.insert(moonTable, null, values);

                // Advances exactly one day (86,400,000 ms) per token, so a token's position fixes
                // its date.
                currDate.setTime (currDate.getTime ()+86400000);
            }
        }

        db.close ();
    }

    /**
     * Parses the resource "moon"+nmb+".ast" with the same token rules as loadDataFromResource, but
     * into the caller's map instead of the database.
     */
    public void getArrayFromResource(HashMap<Integer, Longitude> hmMoon, String nmb)
    {
        String arrMoon = AstroCalculator.getResourceString("moon"+nmb+".ast");
        int last_index=0, pos=0;

        // Without a matching nmb the sequence starts at the current time, so the keys depend on
        // when this runs.
        Date currDate = new Date();

        // Start days for the known set names; the Date arguments read as described in
        // loadDataFromResource.
        if (nmb == "1")
            currDate = new Date(115, 0, 1, 12, 0);

        if (nmb == "2")
            currDate = new Date(119, 0, 1, 12, 0);

        if (nmb == "3")
            currDate = new Date(50, 0, 1, 12, 0);

        if (nmb == "4")
            currDate = new Date(0, 0, 1, 12, 0);

        while (last_index != -1)
        {
            int start = last_index + 1;
            last_index = arrMoon.indexOf("#", start);

            if (last_index != -1) {
                String val = arrMoon.substring(start, last_index);
                pos = val.length();
                float longitude = Float.parseFloat (val.substring (0, pos-3));

                String sign = val.substring (val.length()-3);
                int zodSign = 0;
                if (sign.contains ("Ari")) zodSign = 1;
                if (sign.contains ("Tau")) zodSign = 2;
                if (sign.contains ("Gem")) zodSign = 3;
                if (sign.contains ("Cnc")) zodSign = 4;
                if (sign.contains ("Leo")) zodSign = 5;
                if (sign.contains ("Vir")) zodSign = 6;
                if (sign.contains ("Lib")) zodSign = 7;
                if (sign.contains ("Sco")) zodSign = 8;
                if (sign.contains ("Sgr")) zodSign = 9;
                if (sign.contains ("Cap")) zodSign = 10;
                if (sign.contains ("Aqr")) zodSign = 11;
                if (sign.contains ("Psc")) zodSign = 12;

                // A later token for the same key replaces the earlier entry.
                hmMoon.put(AstroCalculator.getDateInt(currDate), new Longitude(longitude, zodSign));

                currDate.setTime (currDate.getTime ()+86400000);
            }
        }
    }

    /**
     * Same parse as getArrayFromResource, but into the shared cache hm; only sets "1" and "2" have
     * a fixed start day here.
     */
    public void loadArrayFromResource(String nmb)
    {
        String arrMoon = AstroCalculator.getResourceString("moon"+nmb+".ast");
        int last_index=0, pos=0;

        Date currDate = new Date();

        if (nmb == "1")
            currDate = new Date(115, 0, 1, 12, 0);

        if (nmb == "2")
            currDate = new Date(119, 0, 1, 12, 0);

        while (last_index != -1)
        {
            int start = last_index + 1;
            last_index = arrMoon.indexOf("#", start);

            if (last_index != -1) {
                String val = arrMoon.substring(start, last_index);
                pos = val.length();
                float longitude = Float.parseFloat (val.substring (0, pos-3));

                String sign = val.substring (val.length()-3);
                int zodSign = 0;
                if (sign.contains ("Ari")) zodSign = 1;
                if (sign.contains ("Tau")) zodSign = 2;
                if (sign.contains ("Gem")) zodSign = 3;
                if (sign.contains ("Cnc")) zodSign = 4;
                if (sign.contains ("Leo")) zodSign = 5;
                if (sign.contains ("Vir")) zodSign = 6;
                if (sign.contains ("Lib")) zodSign = 7;
                if (sign.contains ("Sco")) zodSign = 8;
                if (sign.contains ("Sgr")) zodSign = 9;
                if (sign.contains ("Cap")) zodSign = 10;
                if (sign.contains ("Aqr")) zodSign = 11;
                if (sign.contains ("Psc")) zodSign = 12;

                hm.put(AstroCalculator.getDateInt(currDate), new Longitude(longitude, zodSign));

                currDate.setTime (currDate.getTime ()+86400000);
            }
        }
    }

    /**
     * Returns the sign number for a getDateInt key, loading a resource set into hm on a miss and
     * retrying once; 0 means the date is in neither the cache nor the loaded set.
     */
    public int getMoonZodiak(int date)
    {
        if (hm.containsKey(date)) return hm.get (date).zdk;
        // Keys below 1190001 are looked up in set "1", all others in set "2". A date absent from
        // its set makes each call reparse the whole resource.
        if (date < 1190001) loadArrayFromResource("1"); else loadArrayFromResource("2");
        if (hm.containsKey(date)) return hm.get (date).zdk;
        return 0;
    }

    /**
     * Longitude counterpart of getMoonZodiak with the same loading rule; 0.0f is returned when no
     * data is found.
     */
    public float getMoonLongitude(int date)
    {
        if (hm.containsKey(date)) return hm.get (date).lgt;
        if (date < 1190001) loadArrayFromResource("1"); else loadArrayFromResource("2");
        if (hm.containsKey(date)) return hm.get (date).lgt;
        return 0.0f;
    }


    /**
     * Treats the moon table as empty only by the absence of a row for the single key 1250001;
     * other rows are not counted.
     */
    public boolean isEmpty()
    {
        SQLiteDatabase db = getReadableDatabase();
        String str="SELECT "+colMoonDate+" as _id, "+colMoonLongitude+","+colMoonZodiak+" from "+moonTable+ " WHERE "+colMoonDate+"=? ORDER BY "+colMoonDate;
        Cursor cursor = db.rawQuery (str, new String[] {"1250001" });
        boolean empty = cursor.getCount() == 0;
        cursor.close();
        return empty;
    }

    // Note list routines

    public Cursor getNoteList(Date date)
    {
        // Returns every note on the given day sorted by time; the cursor and database stay open,
        // and the caller must close the cursor.
        SQLiteDatabase db = getReadableDatabase();
        String str="SELECT * from "+noteTable+ " WHERE "+colNoteDate+"=? ORDER BY "+colNoteTime;
        Cursor c = db.rawQuery (str, new String[] {Integer.toString(AstroCalculator.getDateInt(date)) });
        return c;
    }

    public Cursor getBootList()
    {
        SQLiteDatabase db = getReadableDatabase();
        // Selects notes with an alarm dated today or later, as given by the device clock.
        String str="SELECT * from "+noteTable+ " WHERE "+colNoteDate+">=? AND "+colNoteAlarm+"=1 ORDER BY "+BaseColumns._ID;
        Date dat = new Date();
        Cursor c = db.rawQuery (str, new String[] {Integer.toString(AstroCalculator.getDateInt(dat)) });
        return c;
    }

    /**
     * Returns one flag per day for period days starting at dat, true where at least one note falls
     * on that day. For period 3 the query covers dat to dat plus two days inclusive, and arr[0] to
     * arr[2] follow in day order.
     */
    public boolean[] getCldrList(Date dat, int period)
    {
        SQLiteDatabase db = getReadableDatabase();
        String str="SELECT * from "+noteTable+ " WHERE "+colNoteDate+">=? AND "+colNoteDate+"<=? ORDER BY "+BaseColumns._ID;
        long time = dat.getTime();
        // period 0 puts the end date a day before dat and yields an empty array; a negative period
        // throws when the array is allocated.
        Date currDate = new Date(time + ((long)(period-1) * 24 * 60 * 60 * 1000));
        Cursor c = db.rawQuery (str, new String[] {Integer.toString(AstroCalculator.getDateInt(dat)),Integer.toString(AstroCalculator.getDateInt(currDate)) });
        boolean[] arr = new boolean[period];
        currDate = new Date(dat.getTime());
        // Each day rescans the whole cursor from the first row, so the work grows as period times
        // the number of notes found.
        for (int i=0; i<period; i++)      {
            int date = AstroCalculator.getDateInt(currDate);
            arr[i] = false;
            c.moveToFirst();
            for (int j = 0; j<c.getCount();j++) {
                if (c.getInt(c.getColumnIndex(colNoteDate)) == date) {
                    arr[i] = true;
                    break;
                }
                c.moveToNext();
            }
            // Steps 24 hours, the same step used for the end date, so each day's key matches the
            // range the query used.
            currDate.setTime(currDate.getTime() + 24 * 60 * 60 * 1000);
        }
        c.close();
        return arr;
    }

    /**
     * Changes only the text of the note with that id; other columns are left as they are.
     */
    public void updateNote(int id, String text)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(colNoteText, text);
        db.update(noteTable, values, BaseColumns._ID+"=?", new String[] {Integer.toString(id) });
        db.close();
    }

    /**
     * Inserts when note.id is 0 and otherwise updates the row with that id; both branches write
     * the same columns.
     */
    public void saveNote(Note note)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        if(note.id==0) {
            values.put(colNoteDate, AstroCalculator.getDateInt(note.date));
            values.put(colNoteText, note.text);
            values.put(colNoteTime, note.time);
            // note.alarm of -1 means no alarm; any other value, including 0, sets the alarm flag
            // and is kept as the ahead value.
            if (note.alarm == -1) {
                values.put(colNoteAlarm, 0);
                values.put(colNoteAhead, 0);
            }
            else {
                values.put(colNoteAlarm, 1);
                values.put(colNoteAhead, note.alarm);
            }
            // Writes the new row id back into the note so a later save updates instead of
            // inserting again; SQLiteDatabase.insert returns -1 on failure, and that value is
            // stored as is.
            note.id = (int)db.insert(noteTable, null, values);
        }
        else {

            values.put(colNoteDate, AstroCalculator.getDateInt(note.date));
            values.put(colNoteText, note.text);
            values.put(colNoteTime, note.time);
            if (note.alarm == -1) {
                values.put(colNoteAlarm, 0);
                values.put(colNoteAhead, 0);
            }
            else {
                values.put(colNoteAlarm, 1);
                values.put(colNoteAhead, note.alarm);
            }
            db.update(noteTable, values, BaseColumns._ID+"=?", new String[] {Integer.toString(note.id) });
        }
        db.close();
    }

    /**
     * Removes the row matching note.id; the Note object itself is not changed.
     */
    public void deleteNote(Note note)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(noteTable, BaseColumns._ID+"=?", new String[] { Integer.toString(note.id) });
        db.close();
    }

    // User info database routines
    public class InfoItem
    {
        public int id;
        public String text;
        public int status;

        public InfoItem(int i, String t, int s)
        {
            id = i;
            text = t;
            status = s;
        }
    }

    /**
     * Returns all info rows whose tag equals tag_mask exactly, ordered by id; no match yields an
     * empty array. The database is closed before returning.
     */
    public InfoItem[] getUserInfoList(String tag_mask)
    {

        SQLiteDatabase db = getReadableDatabase();
        String str="SELECT * from "+infoTable+ " WHERE "+colInfoTag+"=? ORDER BY "+BaseColumns._ID;
        Cursor cursor = db.rawQuery (str, new String[] {tag_mask });
        cursor.moveToFirst();
        InfoItem[] retval = new InfoItem[cursor.getCount()];
        for (int i=0; i<cursor.getCount(); i++)
        {
            retval[i] = new InfoItem(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)), cursor.getString(cursor.getColumnIndex(colInfoText)), cursor.getInt(cursor.getColumnIndex(colInfoStatus)));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return retval;

    }

    /**
     * Inserts a row with ord and param left NULL.
     */
    public void addUserInfo(String text, String tag_str, int status)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(colInfoText, text);
        values.put(colInfoTag, tag_str);
        values.put(colInfoStatus, status);
        db.insert(infoTable, null, values);
        db.close();
    }

    /**
     * Updates text and status only; the tag stays as inserted.
     */
    public void editUserInfo(int id, String text, int status)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(colInfoText, text);
        values.put(colInfoStatus, status);
        db.update(infoTable, values, BaseColumns._ID+"=?", new String[] { Integer.toString(id) });
        db.close();
    }

    public void deleteUserInfo(int id)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(infoTable, BaseColumns._ID+"=?", new String[] { Integer.toString(id) });
        db.close();
    }

    /**
     * Joins the texts of all items with this tag, each preceded by a newline: items "a" and "b"
     * give "\na\nb", and no items give an empty string.
     */
    public String getUserInfo(String tag)
    {
        String retval = "";
        InfoItem items[] = getUserInfoList(tag);
        for (int i=0; i<items.length;i++) {
            retval += "\n";
            retval += items[i].text;
        }
        return retval;
    }

    /**
     * Like getUserInfo, but returns "" when Settings.userLentaInfo is off and includes only items
     * with status 1.
     */
    public String getUserLentaInfo(String tag)
    {
        if (Settings.userLentaInfo==false) return "";
        String retval = "";
        InfoItem items[] = getUserInfoList(tag);
        for (int i=0; i<items.length;i++) {
            if (items[i].status == 1) {
                retval += "\n";
                retval += items[i].text;
            }
        }
        return retval;
    }

    // Planning database routines
    public void addPlanItem(String title, long period, int param)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Finds the largest ord among items of the same period: with orders 1 and 3 the new item
        // gets 4, with none it gets 1. The lookup and the insert are separate statements.
        Cursor ord = db.rawQuery ("SELECT "+colPlanOrder+" from "+planTable+" WHERE "+colPlanPeriod+"=?", new String[]{Long.toString (period)});
        ord.moveToFirst();
        int neword = 0;
        for (int i=0; i<ord.getCount(); i++)
        {
            int ocurr=ord.getInt(ord.getColumnIndex(colPlanOrder));
            if (ocurr > neword) neword = ocurr;
            ord.moveToNext();
        }
        ord.close();
        values.put(colPlanOrder, neword + 1);
        values.put(colPlanTitle, title);
        // New items start with an empty comment, group 0 and status 0.
        values.put(colPlanComment, "");
        values.put(colPlanGroup, 0);
        values.put(colPlanStatus, 0);
        values.put(colPlanParam, param);
        values.put(colPlanPeriod, period);

        db.insert(planTable, null, values);
        db.close();
    }

    /**
     * Overwrites title and status only.
     */
    public void updatePlanItem(int id, int status, String title)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(colPlanTitle, title);
        values.put(colPlanStatus, status);
        db.update(planTable, values, BaseColumns._ID+"=?", new String[] { Integer.toString(id) });
        db.close();
    }

    public void deletePlanItem(int id)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(planTable, BaseColumns._ID+"=?", new String[] { Integer.toString(id) });
        db.close();
    }

    /**
     * Returns items whose period lies in the inclusive range and whose param matches, sorted by
     * ord; the caller owns the cursor and must close it.
     */
    public Cursor getPlanList(long period_start, long period_end, int period_param)
    {
        SQLiteDatabase db = getReadableDatabase();
        String str="SELECT * from "+planTable+ " WHERE ("+colPlanPeriod+" BETWEEN ? AND ?) AND "+colPlanParam+"=? ORDER BY "+colPlanOrder;
        Cursor cursor = db.rawQuery (str, new String[] {Long.toString (period_start), Long.toString (period_end), Integer.toString(period_param)});
        return cursor;
    }

    // XML info processing subroutine
    public static String getInfoFromXML(File xmlFile, Resources resources)
    {
        // Returns the first text child of the first element, inside any info element, whose tag
        // name is the R.string.info_upd_lang value, with literal backslash-n pairs turned into
        // line breaks. A parse failure is thrown as a RuntimeException, and no match returns the
        // info_upd_error string.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refuse DTDs where the parser supports it, so external entities are not resolved
        try {
            // A parser without this feature throws ParserConfigurationException, which is ignored
            // so parsing continues with its default settings.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException ignored)
        {
        }

        Document doc = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(xmlFile);
            // normalize merges adjacent text nodes, so the text read below is not cut at a node
            // boundary.
            doc.getDocumentElement().normalize();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }

        if (doc == null) return resources.getString(R.string.info_upd_error);

        NodeList elemList = doc.getElementsByTagName("info");

        for(int i=0; i < elemList.getLength(); i++) {
            Node infoItem = elemList.item(i);
            if (infoItem.getNodeType() == Node.ELEMENT_NODE)
            {
                Element infoElement = (Element)infoItem;
                NodeList langList = infoElement.getElementsByTagName(resources.getString(R.string.info_upd_lang));
                for (int l=0; l<langList.getLength(); l++) {
                    Node lang = langList.item(l);
                    if (lang.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element langElement = (Element)lang;
                        NodeList nodeList = langElement.getChildNodes();
                        for (int j=0; j < nodeList.getLength(); j++) {
                            Node currentNode = nodeList.item(j);
                            if (currentNode.getNodeType() == Node.TEXT_NODE) {
                                // Returns on the first text child found, so only one language
                                // block of one info element is ever used.
                                return currentNode.getTextContent().replace("\\n","\n");
                            }
                        }
                    }
                }
            }
        }
        return resources.getString(R.string.info_upd_error);
    }

    // XML Astroevents processing subroutine
    public static AstroCalendar.AstroEventList getAstroEventsFromXML(File xmlFile, Resources resources)
    {
        // Collects every event element under the language-specific elements of all info elements
        // into a new list, registers it in AstroCalendar.astroEventList under the file name, and
        // returns it. A parse failure returns null and registers nothing.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refuse DTDs where the parser supports it, so external entities are not resolved
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException ignored)
        {
        }

        Document doc = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(xmlFile);
            doc.getDocumentElement().normalize();
        }
        catch (Exception ex)
        {
            // Unlike getInfoFromXML, parse errors here are reported as null rather than thrown.
            return null;
        }

        if (doc == null) return null;

        AstroCalendar.AstroEventList aevList = new AstroCalendar.AstroEventList();

        NodeList elemList = doc.getElementsByTagName("info");


        for(int i=0; i < elemList.getLength(); i++) {
            Node infoItem = elemList.item(i);
            if (infoItem.getNodeType() == Node.ELEMENT_NODE)
            {
                Element infoElement = (Element)infoItem;
                NodeList langList = infoElement.getElementsByTagName(resources.getString(R.string.info_upd_lang));
                for (int l=0; l<langList.getLength(); l++) {
                    Node lang = langList.item(l);
                    if (lang.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element langElement = (Element)lang;
                        NodeList nodeList = langElement.getElementsByTagName("event");
                        for (int j=0; j < nodeList.getLength(); j++) {
                            Node currentNode = nodeList.item(j);
                            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                                // Each event element is read for a title attribute, and the
                                // element's full text content becomes the event text.
                                String title = currentNode.getAttributes().getNamedItem("title").getNodeValue();
                                String text = currentNode.getTextContent().replace("\\n","\n");
                                AstroCalendar.AstroEvent aev = new AstroCalendar.AstroEvent(title, text);
                                // Events are grouped by the language tag name they were found
                                // under.
                                aevList.addEvent(langElement.getTagName(), aev);
                            }
                        }
                    }
                }
            }
        }

        // Creates the shared map on first use; loading the same file name again replaces the
        // earlier list.
        if (AstroCalendar.astroEventList == null)
            AstroCalendar.astroEventList = new HashMap<>();

        AstroCalendar.astroEventList.put(xmlFile.getName(), aevList);
        return aevList;
    }
}
