/*
 * Static helpers that write debug records into the database opened by DatabaseDebugHelper. Each
 * call opens its own writable connection, runs one statement and closes it in finally through
 * closeSafely. Failures while logging queue records are written to error_log with code -1000 when
 * the exception has a message and -1001 when it does not. The LogError methods themselves only
 * print their own failures, so an error cannot recurse.
 */
package com.pelvera.android.debug;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReplicaDebug {

	public static void LogReplicaRecord(Context context, String appname, String sql){

		SQLiteDatabase db = null;

		try{
	       	db =  new DatabaseDebugHelper(context).getWritableDatabase();

	       	// Runs the caller's SQL exactly as given.
	       	db.execSQL(sql);

		}catch (Exception e){
			 e.printStackTrace();

			 if (e.getMessage() != null){
				 LogError(context,appname,"-1000", e.getMessage());
			 }else{
				 LogError(context,appname,"-1001","NullException");
			 }

		}finally{
            closeSafely(db);           
		}			
	}
	
	public static void LogNonReplicaRecord(Context context, String appname, String selectsql){

		SQLiteDatabase db = null;

		try{
	        	        
	       	db =  new DatabaseDebugHelper(context).getWritableDatabase();	       	

			// Single quotes are doubled to stay inside SQL string literals, so it's becomes
			// 'it''s'. String.valueOf turns a null appname into the text null. The timestamp uses
			// the default locale's date-time format, and TYPE is 1.
			String sql = "Insert Into master_replica_queue (APPNAME,TIMESTAMP,SQL,TYPE) Values('"+String.valueOf(appname).replace("'", "''")+"','"+SimpleDateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime())+"','"+selectsql.replace("'", "''")+"',1)";
			
	       	db.execSQL(sql);

		}catch (Exception e){
			 e.printStackTrace();
			 
			 if (e.getMessage() != null){
				 LogError(context,appname,"-1000", e.getMessage());
			 }else{
				 LogError(context,appname,"-1001","NullException");
			 }

		}finally{
            closeSafely(db);
		}			
	}

	public static void LogError(Context context, String appname, String errorcode, String errormsg){

		SQLiteDatabase db = null;

		try{
	        	        
	       	db =  new DatabaseDebugHelper(context).getWritableDatabase();	       	

			// A null errormsg makes replace throw, which is caught and only printed.
			String sql = "Insert Into error_log (APPNAME,CODE,MESSAGE) Values('"+String.valueOf(appname).replace("'", "''")+"','"+String.valueOf(errorcode).replace("'", "''")+"','"+errormsg.replace("'", "''")+"')";
			
	       	db.execSQL(sql);

		}catch (Exception e){
			 e.printStackTrace(); 
		}finally{
            closeSafely(db);
		}			
	}
	
	/**
	 * Builds the insert before opening the database and stores code -1003. A null exception or
	 * null message is stored as Null Exception.
	 */
	public static void LogError(Context context, String appname, Exception e){

		SQLiteDatabase db = null;

		try{
	        
			StringBuilder sEx = new StringBuilder();

			sEx.append("Insert Into error_log (APPNAME,CODE,MESSAGE)");
			sEx.append(" Values('");
			sEx.append(String.valueOf(appname).replace("'", "''"));
			sEx.append("','");
			sEx.append(-1003);
			sEx.append("','");

			if (e != null){
				if (e.getMessage() != null){
					sEx.append(e.getMessage().replace("'", "''"));
				}else{
					sEx.append("Null Exception");
				}
			}else{
				sEx.append("Null Exception");
			}
			
			sEx.append("')");  
                  	       	
	       	db =  new DatabaseDebugHelper(context).getWritableDatabase();	       	

			
	       	db.execSQL(sEx.toString());

		}catch (Exception excep){
			excep.printStackTrace(); 
		}finally{
            closeSafely(db);
		}			
	}

	/**
	 * Skips a null or already closed connection and only prints a failure to close.
	 */
	private static void closeSafely(SQLiteDatabase db){
        if (db == null){return;}
        if (!db.isOpen()){return;}
        try{
            db.close();
        }catch(Exception e){
            e.printStackTrace();
        }
	}



}
