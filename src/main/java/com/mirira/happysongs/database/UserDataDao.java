/*
 * Stores user records in a local SQLite table with one column per UserEntity field; uid is an
 * integer and every other column is text. insert writes one row inside a transaction, and
 * deleteAll empties the table. getFirst reads every row sorted by uid and returns the first one. A
 * shared instance comes from getInstance, and a schema version change drops the table.
 */
package com.mirira.happysongs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mirira.happysongs.model.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class UserDataDao extends SQLiteOpenHelper {
    private final static String TABLE_NAME = "userdataTbl";
    /**
     * Column names, including nikename and avater as spelled here, must match the keys in
     * toContentValues and cursorToEntity. The table has no key, so repeated inserts add rows
     * instead of replacing one.
     */
    private final static String CREATE_SQL = "create table userdataTbl(uid int,mobile text," +
            "username text,nikename text,password text,email text,last_ip text," +
            "last_login text,create_ip text,create_time text,appname text,point text," +
            "vip text,vip_time text,vip_time2 text,baby_name text,baby_birth text," +
            "baby_sex text,baby_nikename text,avater text,sign_days text)";

    private static UserDataDao instance;

    public UserDataDao(Context context) {
        // Schema version 2: opening a database file created at a lower version runs onUpgrade.
        super(context, "guli_userdata.db", null, 2);
    }

    /**
     * Created on the first call and reused afterwards, keeping the context passed on that first
     * call.
     */
    public static UserDataDao getInstance(Context context) {
        if (instance == null) {
            instance = new UserDataDao(context);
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
            // Upgrading discards every stored user record before onCreate makes the table again.
            db.execSQL("drop table if exists userdataTbl");
        } catch (SQLException e) {
            Log.i("error", "drop table failed");
        }
        this.onCreate(db);
    }

    /**
     * Maps each UserEntity getter to its column. A new entity field is stored only once it is put
     * here, and it is read back only once cursorToEntity reads it too.
     */
    private ContentValues toContentValues(UserEntity entity) {
        ContentValues ret = new ContentValues();
        ret.put("uid", entity.getUid());
        ret.put("mobile", entity.getMobile());
        ret.put("username", entity.getUsername());
        ret.put("nikename", entity.getNikename());
        ret.put("password", entity.getPassword());
        ret.put("email", entity.getEmail());
        ret.put("last_ip", entity.getLast_ip());
        ret.put("last_login", entity.getLast_login());
        ret.put("create_ip", entity.getCreate_ip());
        ret.put("create_time", entity.getCreate_time());
        ret.put("appname", entity.getAppname());
        ret.put("point", entity.getPoint());
        ret.put("vip", entity.getVip());
        ret.put("vip_time", entity.getVip_time());
        ret.put("vip_time2", entity.getVip_time2());
        ret.put("baby_name", entity.getBaby_name());
        ret.put("baby_birth", entity.getBaby_birth());
        ret.put("baby_sex", entity.getBaby_sex());
        ret.put("baby_nikename", entity.getBaby_nikename());
        ret.put("avater", entity.getAvater());
        ret.put("sign_days", entity.getSign_days());
        return ret;
    }

    /**
     * Wraps one record in a list so that it shares bulkInsert's transaction handling.
     */
    public boolean insert(UserEntity entity) {
        List<ContentValues> valueList = new ArrayList<ContentValues>();
        valueList.add(toContentValues(entity));
        return bulkInsert(valueList);
    }

    /**
     * All rows go in one transaction. An SQLException leaves it unmarked, so endTransaction in
     * finally rolls it back and the method returns false. A result of true means the transaction
     * committed.
     */
    private boolean bulkInsert(List<ContentValues> valueList) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.beginTransaction();

            for (ContentValues values : valueList) {
                db.insert("userdataTbl", null, values);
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

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // A null where-clause with null arguments deletes every row of the table.
            db.delete("userdataTbl", null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every row with the highest uid first, loading the whole table even though getFirst
     * keeps only one entry.
     */
    private List<UserEntity> queryAll() {
        List<UserEntity> list = new ArrayList<UserEntity>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("userdataTbl", null, null, null, null, null, "uid Desc", null);
        while (cursor.moveToNext()) {
            list.add(this.cursorToEntity(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the row with the highest uid, or null when the table is empty. Example: rows with
     * uid 5 and 9 give the user with uid 9.
     */
    public UserEntity getFirst() {
        UserEntity ret = null;
        List<UserEntity> users = this.queryAll();
        if (users != null) {
            if (users.size() > 0) {
                ret = users.get(0);
            }
        }
        return ret;
    }

    /**
     * Expects a cursor positioned on a row that holds every column of userdataTbl; queryAll passes
     * a null projection, which selects them all. The locals are spelled nickname but read the
     * nikename columns.
     */
    private UserEntity cursorToEntity(Cursor cursor) {
        UserEntity ret = new UserEntity();
        int uid = cursor.getInt(cursor.getColumnIndex("uid"));
        String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
        String username = cursor.getString(cursor.getColumnIndex("username"));
        String nickname = cursor.getString(cursor.getColumnIndex("nikename"));
        String password = cursor.getString(cursor.getColumnIndex("password"));
        String email = cursor.getString(cursor.getColumnIndex("email"));
        String last_ip = cursor.getString(cursor.getColumnIndex("last_ip"));
        String last_login = cursor.getString(cursor.getColumnIndex("last_login"));
        String create_ip = cursor.getString(cursor.getColumnIndex("create_ip"));
        String create_time = cursor.getString(cursor.getColumnIndex("create_time"));
        String appname = cursor.getString(cursor.getColumnIndex("appname"));
        String point = cursor.getString(cursor.getColumnIndex("point"));
        String vip = cursor.getString(cursor.getColumnIndex("vip"));

        String vip_time = cursor.getString(cursor.getColumnIndex("vip_time"));
        String vip_time2 = cursor.getString(cursor.getColumnIndex("vip_time2"));
        String baby_name = cursor.getString(cursor.getColumnIndex("baby_name"));
        String baby_birth = cursor.getString(cursor.getColumnIndex("baby_birth"));
        String baby_sex = cursor.getString(cursor.getColumnIndex("baby_sex"));
        String baby_nickname = cursor.getString(cursor.getColumnIndex("baby_nikename"));
        String avater = cursor.getString(cursor.getColumnIndex("avater"));
        String sign_days = cursor.getString(cursor.getColumnIndex("sign_days"));

        // Each setter takes the value read from the column of the same name, so the read list and
        // this list must stay in step when a field is added.
        ret.setUid(uid);
        ret.setMobile(mobile);
        ret.setUsername(username);
        ret.setNikename(nickname);
        ret.setPassword(password);
        ret.setEmail(email);
        ret.setLast_ip(last_ip);
        ret.setLast_login(last_login);
        ret.setCreate_ip(create_ip);
        ret.setCreate_time(create_time);
        ret.setAppname(appname);
        ret.setPoint(point);
        ret.setVip(vip);

        ret.setVip_time(vip_time);
        ret.setVip_time2(vip_time2);
        ret.setBaby_name(baby_name);
        ret.setBaby_birth(baby_birth);
        ret.setBaby_sex(baby_sex);
        ret.setBaby_nikename(baby_nickname);
        ret.setAvater(avater);
        ret.setSign_days(sign_days);

        return ret;
    }

}
