/*
 * Gives scripts file operations: copy, move, delete, length, modification time, directory listing,
 * and making or removing directories. Invoke matches a procedure name case-insensitively and sends
 * it to a private helper; some names share a helper (copyfile/filecopy, deletefile/kill). The
 * annotated public methods call the same helpers directly. Dir keeps a listing and a cursor
 * between calls, so a call without a path returns the next entry of the last listed directory.
 * GetTypeInfo describes the parameters of five procedures.
 */
package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

import java.io.File;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneFileSystemObject implements IRuntimeObject {
	/**
	 * Used only to attach the current script line to thrown XoneScriptExceptions.
	 */
	private IScriptRuntime scriptRuntime;
	/**
	 * Index in sFileList of the entry Dir returned last; set to 0 each time a directory is listed.
	 */
	private int nCurrentFile;
	/**
	 * Entry names from the last directory Dir listed; set to null when Dir is given a plain file.
	 */
	private String[] sFileList;

	public XoneFileSystemObject(IScriptRuntime scriptRuntime) {
		this.scriptRuntime = scriptRuntime;
	}
	
	/**
	 * movefile, filedatetime, rmdir, mkdir and filecopy are reachable only through this dispatch,
	 * not through the annotated methods below.
	 */
	public Object Invoke(String Procedure, int callFlags, Object[] param) throws Exception
	{
		if("copyfile".compareToIgnoreCase(Procedure) == 0)
		{
			return InternalCopyFile(param);
		}
		else if("filecopy".compareToIgnoreCase(Procedure) == 0)
		{
			return InternalCopyFile(param);
		}
		else if("movefile".compareToIgnoreCase(Procedure) == 0)
		{
			return InternalMoveFile(param);						
		}		
		else if("deletefile".compareToIgnoreCase(Procedure) == 0)
		{
			return InternalDeleteFile(param);									
		}
		else if("kill".compareToIgnoreCase(Procedure) == 0)
		{
			return InternalDeleteFile(param);									
		}
		else if("dir".compareToIgnoreCase(Procedure) == 0)
		{
			return InternalDir(param);				 
		}
		else if("filelen".compareToIgnoreCase(Procedure) == 0)
		{				
			return InternalFileLen(param);				
		}
		else if("filedatetime".compareToIgnoreCase(Procedure) == 0)
		{				
			return InternalFileDateTime(param);				
		}
		else if ("rmdir".compareToIgnoreCase(Procedure) == 0)
		{
			return InternalRemoveDirectory(param);
		}		
		else if ("mkdir".compareToIgnoreCase(Procedure) == 0)
		{
			return InternalMakeDirectory(param);
		}
		
		// Unknown procedure names return null instead of raising an error.
		return null;
	}

	/**
	 * mkdirs also creates missing parent directories; an existing path, file or directory, is left
	 * alone, and the mkdirs result is not checked.
	 */
	private static Object InternalMakeDirectory(Object[] param) throws Exception {
		Utils.CheckNullParameters("MkDir", param);
		
		String strFile = StringUtils.SafeToString(param[0]);
		
		File f = new File(strFile);
		if (!f.exists())
			f.mkdirs();
		
		return null;
	}

	/**
	 * File.delete removes a directory only when it is empty; its boolean result is ignored, so a
	 * failed removal raises no script error.
	 */
	private static Object InternalRemoveDirectory(Object[] param) throws Exception {
		Utils.CheckNullParameters("RmDir", param);
	
	    String strFile = StringUtils.SafeToString(param[0]);
	    
	    File f = new File(strFile);
	    
	    if (f.exists())
	    	f.delete();
	    
	    return null;
	}

	private static Object InternalFileDateTime(Object[] param) throws Exception {
		Utils.CheckNullParameters("FileDateTime", param);
		
		String strFile = StringUtils.SafeToString(param[0]);
		File f = new File(strFile);
		
		if (f.exists())
		{
			// Milliseconds since the epoch, boxed as a Long; a missing file yields null instead.
			return f.lastModified();
		}
		
		return null;
	}

	/**
	 * Only a two-argument call does anything; moving is copy then delete, so if Utils.copyFile
	 * throws, the delete is skipped and the source remains.
	 */
	private static Object InternalMoveFile(Object[] param) throws Exception {
		Utils.CheckNullParameters("CopyFile", param);
				
	    if (param.length == 2)
	    {
	        String strSrc = StringUtils.SafeToString(param[0]);
	        String strDest = StringUtils.SafeToString(param[1]);
	        
	        File f = new File(strSrc);
	        if (f.exists()) 
	        {
	        	Utils.copyFile(f, new File(strDest));
	        	f.delete();
	        }
	    }
	    
	    return null;		
	}

	/**
	 * Instance method because the not-found error needs scriptRuntime; a missing file raises error
	 * code -1.
	 */
	private long InternalFileLen(Object[] param) throws Exception {
		Utils.CheckNullParameters("FileLen", param);
	    Utils.CheckIncorrectParamCount("FileLen", param, 1);
	    
	    String strSrc = StringUtils.SafeToString(param[0]);
	    
	    File f = new File(strSrc);
	    
	    if (f.exists() == false)
	    {
	    	throw new XoneScriptException("File not found.", -1, scriptRuntime.getCurrentCodeLine());
	    }
	    
	    return f.length();
	}

	private static Object InternalCopyFile(Object[] param) throws Exception {
		Utils.CheckNullParameters("CopyFile", param);
		
		// Any other argument count returns null without copying.
		if (param.length == 2 || param.length == 3)
	    {
	        String strSrc = StringUtils.SafeToString(param[0]);
	        String strDest = StringUtils.SafeToString(param[1]);
	        
	        File f = new File(strSrc);
	        // With overwrite false, an existing destination is left as it is.
	        boolean bOverwrite = param.length < 3 || StringUtils.ParseBoolValue(StringUtils.SafeToString(param[2]), true);
	        // A missing source is skipped silently. Example: CopyFile("a", "b", false) with "b"
	        // already present copies nothing, while CopyFile("a", "b") overwrites it.
	        if (f.exists() && (bOverwrite || !new File(strDest).exists()))
	        	Utils.copyFile(f, new File(strDest));
	    }
		
		return null;
	}

	/**
	 * Instance method because the not-found error needs scriptRuntime; a missing file raises code
	 * -2 and the delete result is not checked.
	 */
	private Object InternalDeleteFile(Object[] param) throws Exception {

		Utils.CheckNullParameters("DeleteFile", param);
		
	    if (param.length == 1 || param.length == 2)	
	    {
	        String strSrc = StringUtils.SafeToString(param[0]);
	        
	        File f = new File(strSrc);
	        
	        if (!f.exists())
	        {
	        	 throw new XoneScriptException("File Not Found", -2, scriptRuntime.getCurrentCodeLine());
	        }
	        else 
	        	f.delete();
	    }
	    
	    return null;
	}

	/**
	 * Example with a directory holding a and b: Dir(path) returns "a" with the cursor at 0,
	 * Dir("") returns "b" with the cursor at 1, and a further Dir("") returns "" because 1 >= 2 -
	 * 1.
	 */
	private String InternalDir(Object[] param) throws Exception{
		// A null argument array behaves like an empty path: it advances the existing listing.
		if(param == null)
		{
			if((sFileList == null) || (sFileList.length == 0))
				return "";			
			else
			{																								
				if(nCurrentFile >= (sFileList.length - 1))
					return "";
				else					
				{
					nCurrentFile++;
					return sFileList[nCurrentFile];
				}	
			}			
		}
		
		// A wrong argument count returns "" and leaves the cursor and listing unchanged.
		if(param.length != 1)
			return "";
								
		// A non-String argument throws ClassCastException here.
		String strPath = (String)param[0];
		
		if(TextUtils.isEmpty(strPath))
		{
			if((sFileList == null) || 
				(sFileList.length == 0))
			{
				return "";				
			}
			else
			{
				if(nCurrentFile >= (sFileList.length - 1))
				{
					return "";
				}
				else					
				{
					nCurrentFile++;
					return sFileList[nCurrentFile];
				}
			}
		}
		else
		{
			File checkFile = new File(strPath);
			
			if(!checkFile.exists())
				throw new XoneScriptException("Directory Not Found", -2, scriptRuntime.getCurrentCodeLine());
			
			if(!checkFile.isDirectory())
			{
				// Clearing the listing makes the next pathless Dir call return "".
				sFileList = null;
				return checkFile.getAbsolutePath();
			}
			else
			{
				nCurrentFile  = 0;
				// File.list gives no ordering guarantee and returns null on I/O error; both null
				// and an empty directory fall through to "".
				sFileList = checkFile.list();		
				
				if(sFileList != null && sFileList.length > 0)				
					return sFileList[nCurrentFile];
			}
		}
	
		return "";
	}

	/**
	 * No property managers exist; every request returns null.
	 */
	public Object GetPropertyManager(String manager, Object Vals[]) throws XoneScriptException {
		return null;
	}

	/**
	 * Only copyfile, deletefile, kill, dir and filelen are described; other names, filecopy and
	 * movefile included, return null. The last AddParam argument is true for overwrite, force and
	 * Dir's filespec, which the helpers can run without.
	 */
	public IRuntimeTypeInfo GetTypeInfo(String Procedure) {
		XoneVBSTypeInfoHolder typeHolder = null;

		// Parameter types: 1 = string, 6 = boolean
		if ("copyfile".compareToIgnoreCase(Procedure) == 0) {
			typeHolder = new XoneVBSTypeInfoHolder("CopyFile",
					RuntimeTypeInfoType.RTTI_FUNCTION);
			typeHolder.AddParam("source", RuntimeParameterType.RTTI_PARAM_STRING, false);
			typeHolder.AddParam("destination", RuntimeParameterType.RTTI_PARAM_STRING, false);
			typeHolder.AddParam("overwrite", RuntimeParameterType.RTTI_PARAM_BOOLEAN, true);
		} else if ("deletefile".compareToIgnoreCase(Procedure) == 0) {
			typeHolder = new XoneVBSTypeInfoHolder("DeleteFile",
					RuntimeTypeInfoType.RTTI_FUNCTION);
			typeHolder.AddParam("filespec", RuntimeParameterType.RTTI_PARAM_STRING, false);
			typeHolder.AddParam("force", RuntimeParameterType.RTTI_PARAM_BOOLEAN, true);

		} else if ("kill".compareToIgnoreCase(Procedure) == 0) {
			typeHolder = new XoneVBSTypeInfoHolder("Kill",
					RuntimeTypeInfoType.RTTI_FUNCTION);
			typeHolder.AddParam("filespec", RuntimeParameterType.RTTI_PARAM_STRING, false);

		} else if ("dir".compareToIgnoreCase(Procedure) == 0) {
			typeHolder = new XoneVBSTypeInfoHolder("Dir",
					RuntimeTypeInfoType.RTTI_FUNCTION);
			typeHolder.AddParam("filespec", RuntimeParameterType.RTTI_PARAM_STRING, true);

		} else if ("filelen".compareToIgnoreCase(Procedure) == 0) {
			typeHolder = new XoneVBSTypeInfoHolder("FileLen",
					RuntimeTypeInfoType.RTTI_FUNCTION);
			typeHolder.AddParam("filespec", RuntimeParameterType.RTTI_PARAM_STRING, false);
		}

		return typeHolder;
	}

	@Override
	public IRuntimeScope getScope() {
		return null;
	}
	
	@Override
	public String getName() {
		return "FileSystemObject";
	}
	
	@Override
	public String getDefaultMethod() {
		return null;
	}
	
	/**
	 * Varargs entry points that scripts call directly; each forwards its arguments array to the
	 * same helper as Invoke.
	 */
	@ScriptAllowed
	public Object copyFile(Object... param) throws Exception{
		return InternalCopyFile(param);
	}
	
	@ScriptAllowed
	public Object deleteFile(Object... param) throws Exception{
		return InternalDeleteFile(param);
	}
	
	@ScriptAllowed
	public Object kill(Object... param) throws Exception{
		return InternalDeleteFile(param);
	}
	
	@ScriptAllowed
	public Object dir(Object... param) throws Exception{
		return InternalDir(param);
	}
	
	@ScriptAllowed
	public Object fileLen(Object... param) throws Exception{
		return InternalFileLen(param);
	}	
}
