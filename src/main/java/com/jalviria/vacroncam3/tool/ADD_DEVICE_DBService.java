/*
 * Owns the SQLite file add_datas.db, which holds added devices in the single table
 * add_devices_data. Callers get raw SQL access: executeQuery for reads, returning a Cursor, and
 * executeUpdate for writes with bound arguments.
 */
package com.jalviria.vacroncam3.tool;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ADD_DEVICE_DBService extends SQLiteOpenHelper
{	
	private static final String  DATABASE_NAME = "add_datas.db";
    /**
     * onUpgrade is empty, so raising this number alone changes no table.
     */
    private static final int  DATABASE_VERSION = 1;
	Context cont = null;
	public ADD_DEVICE_DBService(Context cont) {
        super(cont, DATABASE_NAME, null, DATABASE_VERSION);
        this.cont = cont;
    }
	 //建立表
	@Override
	public void onCreate(SQLiteDatabase db)
	{   
		// Runs only when the database file does not exist yet. id is the primary key, so inserting
		// a duplicate id fails.
		String devices_data = " CREATE TABLE [add_devices_data] (  [id] VARCHAR2(50) PRIMARY KEY NOT NULL ,  [num] INT,  [email] VARCHAR2(50),  [pwd] VARCHAR2(50),  [app_type] VARCHAR2(1),  [name] VARCHAR2(50),  [type] VARCHAR2(10),  [address] VARCHAR2(30),  [sport] VARCHAR2(30),  [is_p2p] VARCHAR2(1),  [uid] VARCHAR2(30),  [d_acc] VARCHAR2(30),  [d_pwd] VARCHAR2(30),  [tot_ch] VARCHAR2(3),  [is_audio] VARCHAR2(1),  [is_main] VARCHAR2(1),  [mac] VARCHAR2(20),  [is_conn_wifi] VARCHAR2(1),  [wifi_name] VARCHAR2(30),  [wifi_pwd] VARCHAR2(30))";
		db.execSQL(devices_data);
    }
	
	/*建立查询指令*/
	public Cursor executeQuery(String sql,String[] selectionArgs)
    {
        // selectionArgs fill the ? placeholders in order. The caller owns the returned Cursor and
        // must close it.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, selectionArgs);
        return c;
    }
	
	/*建立执行语句*/
    public void executeUpdate(String sql,Object[] bindArgs)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql, bindArgs);
    }
	
	/*更新表结构*/
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
}
