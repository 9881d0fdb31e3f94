/*
 * Keeps one SQLite row per unfinished download task, holding the task id (the song hash), its URL,
 * the target file and the queue date, so pending downloads outlive the process. Rows are added
 * when a task is queued and deleted by hash when it ends; no method here changes a row in place.
 */
package com.mirira.happysongs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mirira.happysongs.libs.download.DownloadTask;

/**
 * Download tasks that have not finished yet (waiting, running, paused or failed), by hash. A task
 * leaves the table when it completes or is cancelled.
 */
public class DownloadTaskDbHelper extends SQLiteOpenHelper {
    private static DownloadTaskDbHelper instance;

    private static final String tableName = "downloadTaskTbl";
    /**
     * There is no unique key, so containsTask has to be checked before insert to keep one row per
     * hash.
     */
    private static final String createSql = "create table " + tableName
            + "(hash text,url text,file_path text,create_time text)";

    public DownloadTaskDbHelper(Context context) {
        // This is a separate database file from the songs table, at version 1; an upgrade drops
        // and recreates the table, so pending tasks are lost.
        super(context, "happysongs_task.db", null, 1);
    }

    public static DownloadTaskDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadTaskDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(createSql);
        } catch (SQLException e) {
            Log.i("error", "create table failed");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("drop table if exists " + tableName);
        } catch (SQLException e) {
            Log.i("error", "drop table failed");
        }
        onCreate(db);
    }

    private ContentValues toContentValues(DownloadTask task) {
        ContentValues contentValues = new ContentValues();
        // The task id is stored in the hash column, so deleteByHash and containsTask must be given
        // the same string as the id.
        contentValues.put("hash", task.getId());
        contentValues.put("url", task.getUrl());
        contentValues.put("file_path", task.getFilePath());
        contentValues.put("create_time", task.getDate());
        return contentValues;
    }

    public void insert(DownloadTask task) {
        getWritableDatabase().insert(tableName, null, toContentValues(task));
    }

    public boolean containsTask(String hash) {
        // Only existence is needed, so the hash column alone is fetched and the cursor is closed
        // right away.
        Cursor cursor = getReadableDatabase().query(tableName, new String[]{"hash"}, "hash = ?",
                new String[]{hash}, null, null, null);
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    public void deleteByHash(String hash) {
        getWritableDatabase().delete(tableName, "hash = ?", new String[]{hash});
    }
}
