/*
 * Hands out one process-wide writable SQLite connection, opened through DBHelper on first use or
 * after it was closed; synchronized so two callers cannot both open one.
 */
package com.welrarix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库的连接工具类
 */
public class DBTools {
	private static SQLiteDatabase mDatabase ;
	/**创建并且连接数据库；连接被关闭后重新打开*/
	 public synchronized static SQLiteDatabase getDatabase(Context context){
        if (mDatabase == null || !mDatabase.isOpen()) {  
        	DBHelper mHelper = new DBHelper(context);
        	mDatabase = mHelper.getWritableDatabase(); 
        }
        return mDatabase;
    }
}
