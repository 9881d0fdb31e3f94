/*
 * Stores the user's saved songs in one SQLite table, a row per song hash, holding the song's
 * display fields, the file location and how many bytes have been written. Rows are added with
 * insert, updated in place by hash as a download moves on, and read back per type as DownloadInfo
 * objects that wrap an AudioInfo. The hash column has no unique constraint, so containsHash is
 * meant to be checked before insert.
 */
package com.mirira.happysongs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mirira.happysongs.model.AudioInfo;
import com.mirira.happysongs.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs in "my songs", one row per hash, with where their file is and how much of it is on
 * disk. status 2 marks a finished download.
 */
public class DownloadDbHelper extends SQLiteOpenHelper {
    /**
     * Created by the first getInstance call and returned by every later one, so one
     * SQLiteOpenHelper serves the app.
     */
    private static DownloadDbHelper instance;

    private static final String tableName = "downloadTbl";
    /**
     * The column names here must match the keys used in toContentValues and cursorToEntity. Apart
     * from SQLite's rowid, which queryDownloads sorts on, the table has no key.
     */
    private static final String createSql = "create table " + tableName + "(hash text,song_name text,"
            + "pic_s text,conid int,good_id int,song_type int,type int,status int,file_ext text,"
            + "file_path text,file_size int,downloaded_size int,create_time text)";

    public DownloadDbHelper(Context context) {
        // Version 1. Raising it runs onUpgrade, which drops and recreates the table and so
        // discards every saved row.
        super(context, "happysongs_download.db", null, 1);
    }

    /**
     * The helper is built from the first caller's context; contexts passed on later calls are
     * ignored.
     */
    public static DownloadDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // If creation throws, the error is only logged and the database still opens, without
            // the table.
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

    private ContentValues toContentValues(AudioInfo info) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("hash", info.getHash());
        contentValues.put("song_name", info.getSongName());
        contentValues.put("pic_s", info.getPic_s());
        contentValues.put("conid", info.getConid());
        contentValues.put("good_id", info.getGood_id());
        contentValues.put("song_type", info.getSong_type());
        contentValues.put("type", info.getType());
        contentValues.put("status", info.getStatus());
        contentValues.put("file_ext", info.getFileExt());
        contentValues.put("file_path", info.getFilePath());
        contentValues.put("file_size", info.getFileSize());
        // A new row always starts at zero bytes downloaded, whatever the AudioInfo holds; progress
        // is written later through updateProgress.
        contentValues.put("downloaded_size", 0);
        contentValues.put("create_time", info.getCreateTime());

        return contentValues;
    }

    public void insert(AudioInfo info) {
        getWritableDatabase().insert(tableName, null, toContentValues(info));
    }

    public void updateFilePath(String hash, String filePath) {
        ContentValues values = new ContentValues();
        values.put("file_path", filePath);
        // Updates every row with this hash, so duplicate rows would all change together.
        getWritableDatabase().update(tableName, values, "hash = ?", new String[]{hash});
    }

    public void updateProgress(String hash, long fileSize, long downloadedSize, int status) {
        ContentValues values = new ContentValues();
        values.put("file_size", fileSize);
        values.put("downloaded_size", downloadedSize);
        values.put("status", status);
        // Size, progress and status change in one update; status 2 is the value isDownloaded looks
        // for.
        getWritableDatabase().update(tableName, values, "hash = ?", new String[]{hash});
    }

    public void deleteByHash(String hash) {
        getWritableDatabase().delete(tableName, "hash = ?", new String[]{hash});
    }

    public boolean containsHash(String hash) {
        return exists("hash = ?", new String[]{hash});
    }

    public boolean isDownloaded(String hash) {
        return exists("hash = ? and status = 2", new String[]{hash});
    }

    private boolean exists(String selection, String[] args) {
        // Only the hash column is fetched, because only existence matters; moveToNext is true when
        // at least one row matched.
        Cursor cursor = getReadableDatabase().query(tableName, new String[]{"hash"}, selection, args, null, null, null);
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    /**
     * The songs of one type in the order they were added.
     */
    public List<DownloadInfo> queryDownloads(int type) {
        List<DownloadInfo> downloads = new ArrayList<>();
        // Sorting by rowid gives insertion order. type is bound as text, and SQLite converts it to
        // a number before comparing it with the int column.
        Cursor cursor = getReadableDatabase().query(tableName, null, "type = ?",
                new String[]{String.valueOf(type)}, null, null, "rowid asc");
        while (cursor.moveToNext()) {
            downloads.add(cursorToEntity(cursor));
        }
        cursor.close();
        return downloads;
    }

    private DownloadInfo cursorToEntity(Cursor cursor) {
        AudioInfo info = new AudioInfo();
        info.setHash(cursor.getString(cursor.getColumnIndex("hash")));
        info.setSongName(cursor.getString(cursor.getColumnIndex("song_name")));
        info.setPic_s(cursor.getString(cursor.getColumnIndex("pic_s")));
        info.setConid(cursor.getInt(cursor.getColumnIndex("conid")));
        info.setGood_id(cursor.getInt(cursor.getColumnIndex("good_id")));
        info.setSong_type(cursor.getInt(cursor.getColumnIndex("song_type")));
        info.setType(cursor.getInt(cursor.getColumnIndex("type")));
        info.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        info.setFileExt(cursor.getString(cursor.getColumnIndex("file_ext")));
        info.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
        // file_size is read as a long although it is declared int; SQLite stores integers of up to
        // 8 bytes, so sizes above 2 GiB survive.
        info.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
        info.setCreateTime(cursor.getString(cursor.getColumnIndex("create_time")));

        // AudioInfo has no field for downloaded_size, so the value is carried on the DownloadInfo
        // wrapper, whose hash mirrors the song's.
        DownloadInfo download = new DownloadInfo();
        download.setDHash(info.getHash());
        download.setAudioInfo(info);
        download.setDownloadedSize(cursor.getLong(cursor.getColumnIndex("downloaded_size")));
        return download;
    }
}
