/*
 * Records which car ids the logged-in user has bid on, in the bid table of the shared database
 * from DBTools. Each row pairs a car id with Constant.TEMP_ID, so the current user id must be set
 * before inserting or checking. closeDB closes the shared connection, and DBTools opens a new one
 * on the next request.
 */
package com.welrarix.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarix.db.DBHelper;
import com.welrarix.db.DBTools;
import com.welrarix.utils.Constant;

/**
 * 数据库操作类，包含数据库的增、删、查等操作
 */
public class BidDao {
	private SQLiteDatabase mDatabase ;
	
	public BidDao(Context context){
		mDatabase = DBTools.getDatabase(context) ;
	}
	public void closeDB(){
		if(mDatabase != null){
			if(mDatabase.isOpen()){
				mDatabase.close() ;
			}
		}
	}
	
	public void insertBidData(String id){
		System.out.println("id :" + id + " temp_id" + Constant.TEMP_ID);
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.BID_CARID, id);
		cv.put(DBHelper.BID_USER, Constant.TEMP_ID);
		mDatabase.insert(DBHelper.TB_BID, null, cv) ;
	}
	
	public void deleteBidData(String id){
		// Removes the rows for this car id, whichever user they belong to.
		mDatabase.delete(DBHelper.TB_BID, DBHelper.BID_CARID + "=?", new String[]{String.valueOf(id)});
	}
	
	public void deleteAllBidData(){
		// Keeps the current user's rows and deletes the rows of every other user id.
		mDatabase.delete(DBHelper.TB_BID, DBHelper.BID_USER + "!=?", new String[]{String.valueOf(Constant.TEMP_ID)} );
	}
	
	public boolean isHaveBidData(String id){
		System.out.println("id :" + id + " temp_id" + Constant.TEMP_ID);
		// Matches on both the car id and the current user, so a bid stored under another user id
		// returns false.
		Cursor mCursor = mDatabase.query(DBHelper.TB_BID, new String[]{DBHelper.BID_CARID}, 
										DBHelper.BID_CARID + "=? AND " + 
										DBHelper.BID_USER + "=?",
										new String[]{String.valueOf(id), String.valueOf(Constant.TEMP_ID)}, null, null, null) ;
		boolean result = false ;
		if(mCursor != null && mCursor.getCount() != 0){
			result = true ;
			mCursor.close() ;
		}else
			mCursor.close() ;
		return result ;
	}
}
