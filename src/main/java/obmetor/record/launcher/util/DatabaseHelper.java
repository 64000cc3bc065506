/*
 * Opens or creates the SQLite file Metting.db at version 1 and defines its single Record table;
 * SQLiteOpenHelper calls onCreate only when the database does not exist yet.
 */
package obmetor.record.launcher.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static String dbName = "Metting.db";
    /**
     * A higher value makes SQLiteOpenHelper call onUpgrade, which is empty, so the Record schema
     * would stay as first created.
     */
    private static int dbVersion = 1;

    public DatabaseHelper(Context context) {
        super(context, dbName, null, dbVersion);
    }

    /** 创建表 */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("zzz","000");
        // Id is an autoincrement key and every other column is text.
        db.execSQL("create table if not exists Record(Id integer primary key autoincrement, type text, chinesetext text,englishtext text,title text,path text,time text,fileid text,isedit text,status text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
