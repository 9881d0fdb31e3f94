/*
 * Caches SongEntity rows in a local SQLite table, one row per song with the entity's fields as
 * columns. Writes go through toContentValues and a transactional bulkInsert. Reads run a query and
 * turn each row back into an entity with cursorToEntity. Rows are removed by playurl or by
 * song_type, and existsByPlayurl can be checked before an insert to avoid a second copy. A shared
 * instance comes from getInstance.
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

public class SongCacheDao extends SQLiteOpenHelper {
    /**
     * Every query and delete, and the drop statement, also spell out the table name as a literal,
     * so a rename has to change each of those.
     */
    public final static String TABLE_NAME = "shopdataTbl";
    /**
     * Column names must match the keys in toContentValues and cursorToEntity. There is no primary
     * key or unique column, so inserting the same song twice stores two rows.
     */
    public final static String CREATE_SQL = "create table shopdataTbl(conid int,title text,intro text,pic_s text,pic_sh text,pic_b text,pic_bh text,playurl text,playurl_h text,star int,hits int,vip_type text,song_type int,createDate int)";

    private static SongCacheDao instance;

    public SongCacheDao(Context context) {
        // Schema version 2: opening a database file created at a lower version runs onUpgrade.
        super(context, "guli_shopdata.db", null, 2);
    }

    /**
     * Created on the first call and reused afterwards, keeping the context passed on that first
     * call.
     */
    public static SongCacheDao getInstance(Context context) {
        if (instance == null) {
            instance = new SongCacheDao(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_SQL);
        } catch (SQLException e) {
            // A failed create is only logged and is not rethrown.
            Log.i("error", "create table failed");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Upgrading drops the table, so every cached song is lost and onCreate then makes the
            // table empty.
            db.execSQL("drop table if exists shopdataTbl");
        } catch (SQLException e) {
            Log.i("error", "drop table failed");
        }
        this.onCreate(db);
    }

    private ContentValues toContentValues(SongEntity songEntity) {
        ContentValues ret = new ContentValues();
        ret.put("conid", songEntity.getConid());
        ret.put("title", songEntity.getTitle());
        ret.put("intro", songEntity.getIntro());
        ret.put("pic_s", songEntity.getPic_s());
        ret.put("pic_sh", songEntity.getPic_sh());
        ret.put("pic_b", songEntity.getPic_b());
        ret.put("pic_bh", songEntity.getPic_bh());
        ret.put("playurl", songEntity.getPlayurl());
        ret.put("playurl_h", songEntity.getPlayurl_h());
        ret.put("star", songEntity.getStar());
        ret.put("hits", songEntity.getHits());
        ret.put("vip_type", songEntity.getVip_type());
        ret.put("song_type", songEntity.getSong_type());
        ret.put("createDate", songEntity.getCreateDate());
        return ret;
    }

    /**
     * Wraps one song in a list so that it shares bulkInsert's transaction handling.
     */
    public boolean insert(SongEntity songEntity) {
        List<ContentValues> valueList = new ArrayList<ContentValues>();
        valueList.add(toContentValues(songEntity));
        return bulkInsert(valueList);
    }

    public boolean insertAll(List<SongEntity> list) {
        List<ContentValues> valueList = new ArrayList<ContentValues>();
        for (SongEntity songEntity : list) {
            valueList.add(toContentValues(songEntity));
        }
        return bulkInsert(valueList);
    }

    /**
     * Runs all inserts in one transaction. If an SQLException leaves the loop, the transaction
     * stays unmarked, endTransaction in finally rolls back every row of the batch, and the method
     * returns false. A result of true means the transaction was marked successful and committed.
     */
    private boolean bulkInsert(List<ContentValues> valueList) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.beginTransaction();

            for (ContentValues values : valueList) {
                db.insert("shopdataTbl", null, values);
            }

            db.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public void deleteByPlayurl(String playurl) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = "playurl=? ";
        String[] selectionArgs = new String[]{playurl};

        try {
            // Removes every row with this exact playurl, duplicates included.
            db.delete("shopdataTbl", selection, selectionArgs);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public void deleteByType(int songType) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selection = "song_type=? ";
        String[] selectionArgs = new String[]{String.valueOf(songType)};

        try {
            db.delete("shopdataTbl", selection, selectionArgs);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    //存在该playurl的记录返回true，否则返回false
    public boolean existsByPlayurl(String playurl) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Only the existence of a row matters: on a fresh cursor, moveToNext is true exactly when
        // at least one row matched. The cursor is closed on both return paths.
        Cursor cursor = db.query("shopdataTbl", new String[0], " playurl=? ", new String[]{playurl}, null, null, null);
        if (cursor.moveToNext()) {
            cursor.close();
            return true;
        }

        cursor.close();
        return false;
    }

    public List<SongEntity> queryByType(int songType) {// 根据song_type查询，按star、conid降序
        List<SongEntity> list = new ArrayList<SongEntity>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Example: rows (star 5, conid 10), (star 5, conid 12) and (star 3, conid 20) come back in
        // conid order 12, 10, 20.
        Cursor cursor = db.query("shopdataTbl", null, " song_type = ? ", new String[]{songType + ""}, null, null, " star Desc, conid Desc", null);
        while (cursor.moveToNext()) {
            list.add(this.cursorToEntity(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Expects a cursor positioned on a row that includes every column of shopdataTbl.
     * queryByType passes a null projection, which selects them all.
     */
    public SongEntity cursorToEntity(Cursor cursor) {
        SongEntity ret = new SongEntity();
        int conid = cursor.getInt(cursor.getColumnIndex("conid"));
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
        // createDate is declared int, but SQLite integers hold 64-bit values, so getLong reads the
        // stored value back in full.
        long createDate = cursor.getLong(cursor.getColumnIndex("createDate"));
        ret.setConid(conid);
        ret.setTitle(title);
        ret.setIntro(intro);
        ret.setPic_s(pic_s);
        ret.setPic_sh(pic_sh);
        ret.setPic_b(pic_b);
        ret.setPic_bh(pic_bh);
        ret.setPlayurl(playurl);
        ret.setPlayurl_h(playurl_h);
        ret.setStar(star);
        ret.setHits(hits);
        ret.setVip_type(vip_type);
        ret.setSong_type(song_type);
        ret.setCreateDate(createDate);
        return ret;
    }
}
