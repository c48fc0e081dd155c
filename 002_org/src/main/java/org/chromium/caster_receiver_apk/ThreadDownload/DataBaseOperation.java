package org.chromium.caster_receiver_apk.ThreadDownload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The per-thread download records, one row per DownloadInfo, in an SQLite table keyed by the
 * origin URL, so that a download can resume after the app restarts.
 */
public class DataBaseOperation {
    private static final String DATABASE_NAME = "download.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "download_info";

    private static DataBaseOperation sInstance = null;

    private final SQLiteOpenHelper mHelper;

    private DataBaseOperation(Context context) {
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table " + TABLE + "(_id integer PRIMARY KEY AUTOINCREMENT, "
                                + "thread_id integer, start_pos integer, end_pos integer, "
                                + "compelete_size integer, url text, origin_url text, "
                                + "local_path text, down_time integer)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DataBaseOperation getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DataBaseOperation(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized boolean isHasInfors(String originUrl) {
        Cursor cursor = mHelper.getReadableDatabase().rawQuery(
                        "select count(*) from " + TABLE + " where origin_url=?",
                        new String[] {originUrl});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    public synchronized void saveInfos(List<DownloadInfo> infos) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (DownloadInfo info : infos) {
                db.execSQL("insert into " + TABLE + "(thread_id, start_pos, end_pos, "
                                + "compelete_size, url, origin_url, local_path, down_time) "
                                + "values (?,?,?,?,?,?,?,?)",
                                new Object[] {info.getThreadId(), info.getStartPos(),
                                        info.getEndPos(), info.getCompeleteSize(), info.getUrl(),
                                        info.getOriginUrl(), info.getLocalPath(),
                                        info.getDownTime()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The records of one download, by thread id. */
    public synchronized List<DownloadInfo> getInfos(String originUrl) {
        List<DownloadInfo> list = new ArrayList<DownloadInfo>();
        Cursor cursor = mHelper.getReadableDatabase().rawQuery(
                        "select thread_id, start_pos, end_pos, compelete_size, url, origin_url, "
                                        + "local_path, down_time from " + TABLE
                                        + " where origin_url=? order by thread_id",
                        new String[] {originUrl});
        try {
            while (cursor.moveToNext()) {
                list.add(new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                                cursor.getInt(3), cursor.getString(4), cursor.getString(5),
                                cursor.getString(6), cursor.getLong(7)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized void updataInfos(int threadId, int compeleteSize, String originUrl) {
        mHelper.getWritableDatabase().execSQL(
                        "update " + TABLE + " set compelete_size=? where thread_id=? and origin_url=?",
                        new Object[] {compeleteSize, threadId, originUrl});
    }

    /** Origin URL to local path of every saved download, oldest first. */
    public synchronized Map<String, String> getAllDownloadUrl() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        Cursor cursor = mHelper.getReadableDatabase().rawQuery(
                        "select origin_url, local_path from " + TABLE + " order by down_time, _id",
                        null);
        try {
            while (cursor.moveToNext()) {
                if (!map.containsKey(cursor.getString(0))) {
                    map.put(cursor.getString(0), cursor.getString(1));
                }
            }
        } finally {
            cursor.close();
        }
        return map;
    }

    public synchronized void delete(String originUrl) {
        mHelper.getWritableDatabase().execSQL("delete from " + TABLE + " where origin_url=?",
                        new Object[] {originUrl});
    }
}
