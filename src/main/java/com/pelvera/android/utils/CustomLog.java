/*
 * Static logging front end that sends verbose, debug and error messages to android.util.Log or,
 * when bOverrideAndroidUtilLog is set, to System.out or System.err as ***tag*** message. Every
 * method logs only while nLogLevel is above zero, and a null tag becomes XoneAndroidFramework.
 */
package com.pelvera.android.utils;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import xone.utils.ByteArrayBuffer;

public class CustomLog {
	/**
	 * Only compared with zero: the default Log.ERROR (6) keeps every level on, 0 or less silences
	 * all methods, and no severity filtering is done.
	 */
	public static int nLogLevel=Log.ERROR;
	public static boolean bOverrideAndroidUtilLog=false;

	private CustomLog(){
	}

	public static void v(CharSequence szTag, ByteArrayBuffer buffer){
		if(buffer==null){
			return;
		}

		v(szTag, buffer.toByteArray());
	}
	
	public static void v(CharSequence szTag, byte[] aByteArray){
		if(aByteArray==null)return;
		if(aByteArray.length==0)return;
		
		// Bytes are decoded with the platform default charset.
		CustomLog.v(szTag, new String(aByteArray));
	}

	public static void v(CharSequence szTag, CharSequence message){
		if(szTag==null){
			szTag="XoneAndroidFramework";
		}
		if(message==null){
			message="";
		}
		
		if(nLogLevel>0){
			if(bOverrideAndroidUtilLog){
				System.out.println("***" + szTag +"*** " + message);
			}else{
				Log.v(szTag.toString(), message.toString());
			}
		}
	}
	
	public static void d(CharSequence szTag, CharSequence message){
		if(szTag==null){
			szTag="XoneAndroidFramework";
		}
		if(message==null){
			message="";
		}

		if(nLogLevel>0){
			if(bOverrideAndroidUtilLog){
				System.out.println("***" + szTag +"*** " + message);
			}else{
				Log.d(szTag.toString(), message.toString());
			}
		}
	}
	
	public static void e(@Nullable CharSequence szTag, @Nullable CharSequence message, @Nullable Throwable th){
		if(nLogLevel>0){
			if(szTag==null){
				szTag="XoneAndroidFramework";
			}
			
			if(TextUtils.isEmpty(message)){
				message="";
			}

			if(th!=null){
				th.printStackTrace();
				// A given throwable's text from Utils.getThrowableMessage replaces the passed
				// message entirely, after its stack trace is printed.
				message=Utils.getThrowableMessage(th);
			}

			if(bOverrideAndroidUtilLog){
				System.err.println("***" + szTag + "*** " + message);
			}else{
				Log.e(szTag.toString(), message.toString());
			}
		}
	}

	public static void e(@Nullable CharSequence szTag, @Nullable Throwable th){
		if(nLogLevel>0){
			if(th==null)return;
			th.printStackTrace();
			if(szTag==null){
				szTag="XoneAndroidFramework";
			}

			if(bOverrideAndroidUtilLog){
				System.err.println("***" + szTag + "*** " + Utils.getThrowableMessage(th));
			}else{
				Log.e(szTag.toString(), Utils.getThrowableMessage(th));
			}
		}
	}
		
	public static void e(CharSequence szTag, CharSequence message){
		if(nLogLevel>0){
			// Unlike the v and d methods, a null or empty message logs nothing here.
			if(TextUtils.isEmpty(message))return;
			if(szTag==null)szTag="XoneAndroidFramework";

			if(bOverrideAndroidUtilLog){
				System.err.println("***" + szTag + "*** " + message);
			}else{
				Log.e(szTag.toString(), message.toString());
			}
		}
	}
	
	public static void v(CharSequence szTag, CharSequence message, boolean bPrintToStdOut){
		if(szTag==null){
			szTag="XoneAndroidFramework";
		}
		
		if(message==null){
			message="";
		}
		
		if(nLogLevel>0){
			// bPrintToStdOut forces System.out even when bOverrideAndroidUtilLog is false.
			if(bPrintToStdOut){
				System.out.println("***" + szTag +"*** " + message);
			}else{
				if(bOverrideAndroidUtilLog){
					System.out.println("***" + szTag +"*** " + message);
				}else{
					Log.v(szTag.toString(), message.toString());
				}
			}
		}
	}
}
