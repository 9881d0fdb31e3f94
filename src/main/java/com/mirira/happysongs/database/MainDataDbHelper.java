/*
 * Stores song records in a local SQLite table and reads them back as SongEntity objects. Callers
 * take the shared helper from getInstance. insert and insertAll turn each entity into
 * ContentValues through toContentValues and pass them to bulkInsert, which writes them inside one
 * transaction. Lookups and deletes match rows by playurl or by the song_type and catid pair, and
 * queryByTypeAndCategory rebuilds each row into an entity with cursorToEntity. The column names
 * written in toContentValues, read in cursorToEntity and used in the where clauses must all match
 * createSql.
 */
package com.mirira.happysongs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mirira.happysongs.model.SongEntity;

import java.util.ArrayList;
import java.util.List;

public class MainDataDbHelper extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance and then reused on every later call; the public constructor
     * can still make further, separate helpers.
     */
    private static MainDataDbHelper instance;

    public static final String tableName = "maindataTbl";
    /**
     * Defines the only table in this database. It has no primary key or unique constraint, so
     * inserting the same song twice stores two rows; existsByPlayUrl can be used to check first.
     */
    public static final String createSql = "create table " + tableName + "(conid int,catid int,title text,"
            + "intro text,pic_s text,pic_sh text,pic_b text,pic_bh text,"
            + "playurl text,playurl_h text,star int,hits int,vip_type text,song_type int,createDate int)";

    public MainDataDbHelper(Context context) {
        // Raising the version number makes SQLiteOpenHelper call onUpgrade on databases created
        // with a lower version.
        super(context, "guli_maindata.db", null, 2);
    }

    public static MainDataDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MainDataDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // A failure here is only logged, which leaves the database without the table, so later
            // reads and writes on it fail.
            db.execSQL(createSql);
        } catch (SQLException e) {
            Log.i("error", "create table failed");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Dropping the table deletes every stored song, and onCreate then recreates it empty,
            // so an upgrade from any older version keeps no rows.
            db.execSQL("drop table if exists " + tableName);
        } catch (SQLException e) {
            Log.i("error", "drop table failed");
        }
        onCreate(db);
    }

    private ContentValues toContentValues(SongEntity entity) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("conid", entity.getConid());
        contentValues.put("catid", entity.getCatid());
        contentValues.put("title", entity.getTitle());
        contentValues.put("intro", entity.getIntro());
        contentValues.put("pic_s", entity.getPic_s());
        contentValues.put("pic_sh", entity.getPic_sh());
        contentValues.put("pic_b", entity.getPic_b());
        contentValues.put("pic_bh", entity.getPic_bh());
        contentValues.put("playurl", entity.getPlayurl());
        contentValues.put("playurl_h", entity.getPlayurl_h());
        contentValues.put("star", entity.getStar());
        contentValues.put("hits", entity.getHits());
        contentValues.put("vip_type", entity.getVip_type());
        contentValues.put("song_type", entity.getSong_type());
        contentValues.put("createDate", entity.getCreateDate());

        return contentValues;
    }

    public boolean insert(SongEntity entity) {
        List<ContentValues> valueList = new ArrayList<>();
        valueList.add(toContentValues(entity));
        return bulkInsert(valueList);
    }

    public boolean insertAll(List<SongEntity> entities) {
        List<ContentValues> valuesList = new ArrayList<>();

        for (SongEntity entity : entities) {
            valuesList.add(toContentValues(entity));
        }
        return bulkInsert(valuesList);
    }

    /**
     * 批量插入方法
     */
    private boolean bulkInsert(List<ContentValues> values) {
        // An empty list still opens and commits an empty transaction and returns true.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (ContentValues value : values) {
                // Every row is written inside the same transaction, which is committed once after
                // the loop.
                db.insert(tableName, null, value);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            // Returning here still runs finally, and because setTransactionSuccessful was not
            // reached, endTransaction rolls back every row of this batch.
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public void deleteByPlayUrl(String playUrl) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Removes every row with exactly this playurl, duplicates included. Errors are printed
            // and swallowed, so the caller cannot tell whether anything was deleted.
            db.delete(tableName, "playurl=? ", new String[]{playUrl});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteByTypeAndCategory(int type, int category) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // The int arguments are passed as text. SQLite applies the integer affinity of the int
            // columns, so "3" still matches a stored 3.
            db.delete(tableName, "song_type=? and catid = ?",
                    new String[]{String.valueOf(type), String.valueOf(category)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean existsByPlayUrl(String playUrl) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = " playurl=? ";
        // Only whether any row comes back matters, so a single match yields true, and the cursor
        // is closed on both paths.
        Cursor cursor = db.query(tableName, new String[]{}, selection, new String[]{playUrl}, null, null, null);
        if (cursor.moveToNext()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public List<SongEntity> queryByTypeAndCategory(int type, int category) {
        List<SongEntity> entities = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Sorts by highest star first and breaks ties by smaller conid; for example, rows (star 5,
        // conid 9), (3, 1) and (5, 2) come back as (5, 2), (5, 9), (3, 1).
        Cursor cursor = db.query(
                tableName, null,
                " song_type = ? and catid = ?", new String[]{type + "", category + ""},
                null, null, " star Desc, conid asc", null
        );
        while (cursor.moveToNext()) {
            entities.add(cursorToEntity(cursor));
        }
        cursor.close();
        return entities;
    }

    /**
     * Reads columns by name, so it works with any cursor that includes all fifteen columns in any
     * order. A missing column makes getColumnIndex return -1, and the get call on that index
     * fails.
     */
    public SongEntity cursorToEntity(Cursor cursor) {
        SongEntity entity = new SongEntity();

        int conid = cursor.getInt(cursor.getColumnIndex("conid"));
        int catid = cursor.getInt(cursor.getColumnIndex("catid"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String intro = cursor.getString(cursor.getColumnIndex("intro"));
        String pic_s = cursor.getString(cursor.getColumnIndex("pic_s"));
        String pic_sh = cursor.getString(cursor.getColumnIndex("pic_sh"));
        String pic_b = cursor.getString(cursor.getColumnIndex("pic_b"));
        String pic_bh = cursor.getString(cursor.getColumnIndex("pic_bh"));
        String playurl = cursor.getString(cursor.getColumnIndex("playurl"));
        String playurl_h = cursor.getString(cursor.getColumnIndex("playurl_h"));
        int star = cursor.getInt(cursor.getColumnIndex("star"));
        int hits = cursor.getInt(cursor.getColumnIndex("hits"));
        String vip_type = cursor.getString(cursor.getColumnIndex("vip_type"));
        int song_type = cursor.getInt(cursor.getColumnIndex("song_type"));
        // Read as a long although createSql declares it int; SQLite stores integers up to 64 bits,
        // so large values are not cut off here.
        long createDate = cursor.getLong(cursor.getColumnIndex("createDate"));

        entity.setConid(conid);
        entity.setCatid(catid);
        entity.setTitle(title);
        entity.setIntro(intro);
        entity.setPic_s(pic_s);
        entity.setPic_sh(pic_sh);
        entity.setPic_b(pic_b);
        entity.setPic_bh(pic_bh);
        entity.setPlayurl(playurl);
        entity.setPlayurl_h(playurl_h);
        entity.setStar(star);
        entity.setHits(hits);
        entity.setVip_type(vip_type);
        entity.setSong_type(song_type);
        entity.setCreateDate(createDate);
        return entity;
    }
}
