/*
 * Stand-in for the phone's Telephony provider (authorities sms, mms and mms-sms), a system app
 * that Robolectric lacks. One in-memory SQLite database: rows of sms, mms (table pdu), mms parts
 * and addresses; a box path such as "inbox" sets the box column, a parent id is put into its
 * rows; columns are added as first met, typed by the first value; mms-sms/threadID gives a
 * stable id per recipient set; part data that is not text lives in files behind openFile.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelephonyProvider extends ContentProvider {

    private static final Pattern MISSING_COLUMN =
            Pattern.compile("(?:no such column:|has no column named) (\\w+)");
    private static final List<String> BOXES = List.of("all", "inbox", "sent", "drafts", "outbox");

    private SQLiteDatabase mDb;

    /** The table, row conditions and values that a uri stands for. */
    private static class Target {
        String table;
        final List<String> columns = new ArrayList<>();
        final List<String> args = new ArrayList<>();

        void where(String column, String arg) {
            columns.add(column);
            args.add(arg);
        }

        String selection(String selection) {
            StringBuilder sb = new StringBuilder();
            for (String column : columns) {
                sb.append(sb.length() == 0 ? "" : " AND ").append(column).append("=?");
            }
            if (!TextUtils.isEmpty(selection)) {
                sb.append(sb.length() == 0 ? "(" : " AND (").append(selection).append(')');
            }
            return sb.length() == 0 ? null : sb.toString();
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(args);
            if (selectionArgs != null) {
                all.addAll(List.of(selectionArgs));
            }
            return all.toArray(new String[0]);
        }
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // Columns that selections compare before any row may have set them are typed here.
        String[][] tables = {{"sms", "address TEXT, body TEXT, date INTEGER, type INTEGER"},
                {"pdu", "msg_box INTEGER, m_type INTEGER, st INTEGER"}, {"part", "mid INTEGER"},
                {"addr", "msg_id INTEGER"}};
        for (String[] table : tables) {
            mDb.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + table[1] + ")");
        }
        mDb.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " recipients TEXT UNIQUE)");
        return true;
    }

    private static Target target(Uri uri) {
        Target t = new Target();
        boolean sms = "sms".equals(uri.getAuthority());
        t.table = sms ? "sms" : "pdu";
        List<String> segments = uri.getPathSegments();
        int i = 0;
        if (i < segments.size() && BOXES.contains(segments.get(i))) {
            int box = BOXES.indexOf(segments.get(i++));
            if (box > 0) {
                t.where(sms ? "type" : "msg_box", String.valueOf(box));
            }
        }
        if (i < segments.size() && "part".equals(segments.get(i))) {
            t.table = "part";
            i++;
        }
        if (i < segments.size()) {
            String id = segments.get(i++);
            if (i < segments.size()) {
                t.table = segments.get(i);
                t.where("part".equals(t.table) ? "mid" : "msg_id", id);
            } else {
                t.where("_id", id);
            }
        }
        return t;
    }

    /** Runs op, adding each column it finds missing, typed by its value in values, if any. */
    private <T> T withColumns(String table, ContentValues values, Callable<T> op) {
        while (true) {
            try {
                return op.call();
            } catch (SQLiteException e) {
                Matcher m = MISSING_COLUMN.matcher(String.valueOf(e.getMessage()));
                if (!m.find()) {
                    throw e;
                }
                Object value = values == null ? null : values.get(m.group(1));
                String type = value instanceof String ? " TEXT"
                        : value instanceof byte[] ? " BLOB"
                        : value instanceof Float || value instanceof Double ? " REAL"
                        : value != null ? " INTEGER" : "";
                mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + m.group(1) + type);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Any mms-sms uri is answered as threadID in this stub, whatever its path, and projection,
        // selection and sort order are ignored; Android's provider also serves conversations and
        // other paths under this authority.
        if ("mms-sms".equals(uri.getAuthority())) {
            String recipients = TextUtils.join(" ", new TreeSet<>(uri.getQueryParameters("recipient")));
            mDb.execSQL("INSERT OR IGNORE INTO threads (recipients) VALUES (?)", new Object[] {recipients});
            return mDb.rawQuery("SELECT _id FROM threads WHERE recipients=?", new String[] {recipients});
        }
        final Target t = target(uri);
        return withColumns(t.table, null, () -> {
            Cursor c = mDb.query(t.table, projection, t.selection(selection), t.args(selectionArgs),
                    null, null, sortOrder);
            c.getCount();
            return c;
        });
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        // An sms row gets no date or thread_id here when values lack them, unlike Android's
        // provider, which fills both in on insert.
        ContentValues row = new ContentValues(values);
        for (int i = 0; i < t.columns.size(); i++) {
            row.put(t.columns.get(i), Long.valueOf(t.args.get(i)));
        }
        // Unknown columns are added to the table in this stub, while Android's provider has a
        // fixed schema, so an unknown column there fails the insert or update.
        long id = withColumns(t.table, row, () -> mDb.insertOrThrow(t.table, null, row));
        String base = "content://" + uri.getAuthority() + ("part".equals(t.table) ? "/part" : "");
        return ContentUris.withAppendedId(Uri.parse(base), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        return withColumns(t.table, values,
                () -> mDb.update(t.table, values, t.selection(selection), t.args(selectionArgs)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        return withColumns(t.table, null,
                () -> mDb.delete(t.table, t.selection(selection), t.args(selectionArgs)));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Part data is taken from a cache file named by the uri's last segment in this stub,
        // unlike Android's provider, which opens the file named in the part row's _data column.
        File file = new File(getContext().getCacheDir(), "part_" + uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gives null in this stub, unlike Android's provider, which returns sms and mms
        // content types.
        return null;
    }
}
