/*
 * Keeps a local SQLite table of order records and reads them back as OrderEntity objects. Callers
 * take the shared helper from getInstance. insert and insertAll convert entities with
 * toContentValues and hand them to bulkInsert, which writes them in a single transaction. queryAll
 * returns every row in descending create_at text order, and getFirst builds on it to pick the top
 * row. existsByGoodsId checks for stored orders and deleteAll clears them. Column names in
 * toContentValues, cursorToEntity and the where clauses must stay in step with createSql.
 */
package com.mirira.happysongs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mirira.happysongs.model.OrderEntity;

import java.util.ArrayList;
import java.util.List;

public class OrderDataDbHelper extends SQLiteOpenHelper {
    private static OrderDataDbHelper instance;

    private static final String tableName = "orderdataTbl";
    /**
     * There is no primary key or uniqueness on id or order_id, so storing the same order twice
     * keeps both rows. create_at is text, which decides how queryAll sorts.
     */
    private static final String createSql = "create table " + tableName + "(id int,uid int,goods_id int," +
            "goods_name text,order_id text,status text,payment text,source text,create_at text)";

    public OrderDataDbHelper(Context context) {
        // Raising this version makes existing databases run onUpgrade, which wipes the table.
        super(context, "guli_orderdata.db", null, 2);
    }

    public static OrderDataDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new OrderDataDbHelper(context);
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
            // Drops all stored orders and lets onCreate build an empty table, so an upgrade keeps
            // no rows.
            db.execSQL("drop table if exists " + tableName);
        } catch (SQLException e) {
            Log.i("error", "drop table failed");
        }
        onCreate(db);
    }

    private ContentValues toContentValues(OrderEntity entity) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", entity.getId());
        contentValues.put("uid", entity.getUid());
        contentValues.put("goods_id", entity.getGoods_id());
        contentValues.put("goods_name", entity.getGoods_name());
        contentValues.put("order_id", entity.getOrder_id());
        contentValues.put("status", entity.getStatus());
        contentValues.put("payment", entity.getPayment());
        contentValues.put("source", entity.getSource());
        contentValues.put("create_at", entity.getCreate_at());

        return contentValues;
    }

    public boolean insert(OrderEntity entity) {
        List<ContentValues> valueList = new ArrayList<>();
        valueList.add(toContentValues(entity));
        return bulkInsert(valueList);
    }

    public boolean insertAll(List<OrderEntity> entities) {
        List<ContentValues> valuesList = new ArrayList<>();

        for (OrderEntity entity : entities) {
            valuesList.add(toContentValues(entity));
        }
        return bulkInsert(valuesList);
    }

    /**
     * 批量插入方法
     */
    private boolean bulkInsert(List<ContentValues> values) {
        // An empty list commits nothing and returns true. An SQLException before
        // setTransactionSuccessful makes endTransaction in finally roll back the whole batch, and
        // the method then returns false.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (ContentValues value : values) {
                db.insert(tableName, null, value);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // A null where clause matches every row, so the table is emptied but not dropped.
            db.delete(tableName, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<OrderEntity> queryAll() {
        List<OrderEntity> entities = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // create_at is compared as text, so the descending order is lexical: "9" sorts before
        // "10". Values sort by time only if they share one fixed-width format.
        Cursor cursor = db.query(
                tableName, null,
                null, null,
                null, null, "create_at Desc", null
        );
        while (cursor.moveToNext()) {
            entities.add(cursorToEntity(cursor));
        }
        cursor.close();
        return entities;
    }

    public boolean existsByGoodsId(int goods_id) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = " goods_id = ? ";
        // Any single row with this goods_id makes the result true; the cursor is closed on both
        // paths.
        Cursor cursor = db.query(tableName, new String[]{}, selection, new String[]{String.valueOf(goods_id)}, null, null, null);
        if (cursor.moveToNext()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public OrderEntity getFirst() {
        // Loads and converts every row only to return the first, which is the row with the
        // greatest create_at text; an empty table gives null.
        List<OrderEntity> orderEntities = this.queryAll();
        if (orderEntities != null) {
            if (orderEntities.size() > 0) {
                return orderEntities.get(0);
            }
        }
        return null;
    }

    /**
     * Looks columns up by name, so their order in the cursor does not matter, but all nine must be
     * present or getColumnIndex returns -1.
     */
    private OrderEntity cursorToEntity(Cursor cursor) {
        OrderEntity entity = new OrderEntity();

        int id = cursor.getInt(cursor.getColumnIndex("id"));
        int uid = cursor.getInt(cursor.getColumnIndex("uid"));
        int goods_id = cursor.getInt(cursor.getColumnIndex("goods_id"));
        String goods_name = cursor.getString(cursor.getColumnIndex("goods_name"));
        String order_id = cursor.getString(cursor.getColumnIndex("order_id"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        String payment = cursor.getString(cursor.getColumnIndex("payment"));
        String source = cursor.getString(cursor.getColumnIndex("source"));
        String create_at = cursor.getString(cursor.getColumnIndex("create_at"));

        entity.setId(id);
        entity.setUid(uid);
        entity.setGoods_id(goods_id);
        entity.setGoods_name(goods_name);
        entity.setOrder_id(order_id);
        entity.setStatus(status);
        entity.setPayment(payment);
        entity.setSource(source);
        entity.setCreate_at(create_at);

        return entity;
    }
}
