/*
 * Keeps a local SQLite database under the app's databases directory with three tables: a session
 * id, a contact name/phone list and name/value app settings, of which only contact_version is used
 * here. init opens the database into MyApplication.db and must run before every other method,
 * since they all use that shared handle. Lookups return a fallback (the phone, or an empty string)
 * when no row matches, and read only the first row when several match.
 */
package cn.lannorex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

// 本地数据库帮助类，仅用于存取sessionID等
public class DBHelper
{
    /**
     * Builds the path as the parent of getFilesDir plus /databases and creates that directory when
     * local.db is missing, so the open call has a folder to create the file in; the "if not
     * exists" clauses make repeated calls harmless.
     */
    public static void init(Context mContext)
    {
        String strPath = mContext.getFilesDir().getParentFile().getPath() + "/databases";
        File f = new File(strPath + "/local.db");
        if (!f.exists())
        {
            File destDir = new File(strPath);
            destDir.mkdirs();
        }
        MyApplication.db = SQLiteDatabase.openOrCreateDatabase(strPath + "/local.db", null);
        String sql = "CREATE TABLE if not exists [session](session_id text)";
        MyApplication.db.execSQL(sql);
        sql = "create table if not exists [contact](name text,phone text)";
        MyApplication.db.execSQL(sql);
        sql = "create table if not exists [app_cfg](name text,value text)";
        MyApplication.db.execSQL(sql);
    }
    public static boolean tableExist(String tabName)
    {
        boolean result = false;
        // Counts sqlite_master entries of type table with the bound name, so "contact" yields 1
        // when that table is present and 0 otherwise.
        Cursor cursor = MyApplication.db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?" , new String[]{tabName});
        if (cursor.moveToNext())
        {
            int count = cursor.getInt(0);
            if(count > 0)
            {
                result = true;
            }
        }
        cursor.close();
        return result;
    }
    public static void tableCreate(String tabName)
    {
        // Runs fixed SQL for the contact table; without "if not exists", SQLite raises an error
        // when contact already exists.
        String sql = "create table contact(name text,phone text)" ;
        MyApplication.db.execSQL(sql);
    }
    public static void clearContact()
    {
        MyApplication.db.execSQL("delete from contact");
    }
    public static void insert(ContentValues cValue)
    {
        // The caller's ContentValues keys must match the contact columns name and phone.
        MyApplication.db.insert("contact", null, cValue);
    }

    public static String getNick(String phone)
    {
        // Defaults to the phone itself, so an unknown number is returned as-is.
        String nick = phone;
        Cursor cursor = MyApplication.db.rawQuery("select * from contact where phone=?"  ,  new String[]{phone});
        if (cursor.moveToFirst())
        {
            nick = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        return nick;
    }
    public static String getSession()
    {
        // Stays empty when the session table has no rows.
        String session = "";
        Cursor cursor = MyApplication.db.rawQuery("select * from session", null);
        if (cursor.moveToFirst())
        {
            session = cursor.getString(cursor.getColumnIndex("session_id"));
        }
        cursor.close();

        return session;
    }
    public static String getContactVersion()
    {
        String version = "";
        Cursor cursor = MyApplication.db.rawQuery("select * from app_cfg where name=?", new String[]{"contact_version"});
        if (cursor.moveToFirst())
        {
            version = cursor.getString(cursor.getColumnIndex("value"));
        }
        cursor.close();

        return version;
    }
    public static long setContactVersion(String ver, boolean isNew)
    {
        ContentValues cValue = new ContentValues();
        // isNew picks insert or update. Insert returns the new row id or -1 on failure; update
        // returns the number of rows changed, so updating before any row exists returns 0 and
        // stores nothing, while inserting when a row exists adds a duplicate.
        if(isNew)
        {
            cValue.put("name", "contact_version");
            cValue.put("value", ver);
            return MyApplication.db.insert("app_cfg", null, cValue);
        }
        else
        {
            cValue.put("value", ver);
            return MyApplication.db.update("app_cfg", cValue, "name=?",new String[]{"contact_version"});
        }
    }
    public static void setSession(String session)
    {
        ContentValues cValue = new ContentValues();
        cValue.put("session_id", session);
        // Appends rather than replaces; getSession reads only the first row with no ordering, so
        // call clearSession first for the new value to be the one read back.
        MyApplication.db.insert("session", null, cValue);
    }
    public static void clearSession()
    {
        MyApplication.db.execSQL("delete from session");
    }
}
