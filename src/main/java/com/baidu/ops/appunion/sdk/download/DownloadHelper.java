/*
 * Stores one row per download in a single SQLite table: insert adds a row and writes its new id
 * back into the Download, update rewrites every column of that row, and queryByPackage finds the
 * newest row of a package by the tail of its source key.
 */
package com.baidu.ops.appunion.sdk.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The downloads database: one row a download.
 */
public class DownloadHelper extends SQLiteOpenHelper {
    private static final String TABLE = "downloads";

    public DownloadHelper(Context context) {
        super(context, "appunion_downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // status holds DownloadState's code and the two notification flags are stored as 1 or 0,
        // as values writes them.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, _data TEXT,"
                + " saved_path_for_user TEXT, total_bytes INTEGER, current_bytes INTEGER, status INTEGER,"
                + " failreason TEXT, mimetype TEXT, etag TEXT, saved_source_key_user TEXT,"
                + " notificationneeded INTEGER, notificationshowed INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return a cursor on the newest download whose source key ends with the package name
     */
    public Cursor queryByPackage(String packageName) {
        // substr with a negative start takes that many characters from the end: for com.demo.app,
        // 12 long, substr(key, -12) of key1com.demo.app is com.demo.app, a match; _id DESC with
        // limit 1 keeps only the newest row.
        return getReadableDatabase().query(TABLE, null, "substr(saved_source_key_user, ?) = ?",
                new String[]{String.valueOf(-packageName.length()), packageName}, null, null, "_id DESC", "1");
    }

    /**
     * records the download as a new row and sets its id
     */
    void insert(Download download) {
        // SQLite's insert returns -1 on error, so mId is then -1 and later updates match no row.
        download.mId = getWritableDatabase().insert(TABLE, null, values(download));
    }

    void update(Download download) {
        // Needs insert first, so that mId names the row.
        getWritableDatabase().update(TABLE, values(download), "_id = ?", new String[]{String.valueOf(download.mId)});
    }

    private static ContentValues values(Download download) {
        ContentValues values = new ContentValues();
        values.put("uri", download.mUrl);
        values.put("_data", download.mFileName);
        values.put("saved_path_for_user", download.mSavedPath);
        values.put("total_bytes", download.mFileLength);
        values.put("current_bytes", download.mCurrentLength);
        // mState must be set, or this throws NullPointerException.
        values.put("status", download.mState.code);
        values.put("failreason", download.mFailReason);
        values.put("mimetype", download.mMimeType);
        values.put("etag", download.mETag);
        values.put("saved_source_key_user", download.mSourceKey);
        values.put("notificationneeded", download.mNeedNotification ? 1 : 0);
        values.put("notificationshowed", download.mNotificationShowed ? 1 : 0);
        return values;
    }
}
