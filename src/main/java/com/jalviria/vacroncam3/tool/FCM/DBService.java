package com.jalviria.vacroncam3.tool.FCM;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Push database: the device id sent to the cloud (imei_data) and the received alarms
 * (alarm_data), with the flags for "shown in the popup" and "synced to the server".
 */
public class DBService extends SQLiteOpenHelper
{	
	private static final String  DATABASE_NAME = "push_datas.db";
    private static final int  DATABASE_VERSION = 1;
	Context cont = null;
	public DBService(Context cont) {
        super(cont, DATABASE_NAME, null, DATABASE_VERSION);
        this.cont = cont;
    }
	 //建立表
	@Override
	public void onCreate(SQLiteDatabase db)
	{   
		String imei_data = " CREATE TABLE [imei_data] (  [imei] VARCHAR2(50))";
		db.execSQL(imei_data);
		// The insert of a new alarm leaves out is_display and is_send_to_server, so both start
		// as 'N' (not shown in the popup, not synced to the server).
		String alarm_data = " CREATE TABLE [alarm_data] (  [ip_address] VARCHAR2(50),  [event_time] VARCHAR2(30),  [device_type] VARCHAR2(10),  [channel] VARCHAR2(10),  [event_num] VARCHAR2(10),  [reason] VARCHAR2(100),  [stream_port] VARCHAR2(10),  [account] VARCHAR2(50),  [password] VARCHAR2(50),  [is_read] VARCHAR2(1),  [device_id] VARCHAR2(50),  [location] VARCHAR2(100),  [device_name] VARCHAR2(50),  [is_display] VARCHAR2(1) DEFAULT 'N',  [is_send_to_server] VARCHAR2(1) DEFAULT 'N')";
		db.execSQL(alarm_data);
    }
	
	/*建立查询指令*/
	public Cursor executeQuery(String sql,String[] selectionArgs)
    {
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
