/*
 * Holds an RSS feed as an in-memory table. setData builds the feed URL, parses it with RssDocument
 * from a fresh cache file or the network, and stores each Message's field map as a row keyed by
 * its zero-based index. Column names come from the first message, plus a generated ID column when
 * that message has none. The cursor starts before the first row; next or moveTo moves it, and a
 * failed move records _lastPos so that EOF turns true. Values are read by 1-based column index or
 * by name.
 */
package com.jaltemex.db.impl.rss;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import xone.utils.StringUtils;

public class CGSRSSResultSet implements ResultSet{
	//Private components
	private int _lastPos = -1000;
	private Vector<String> _column_names;
	private String _current_sql;
	private int _currentOffseet;
	private int _currentPosition;
	private int _cacheSize;
	/**
	 * Keys run from 0 without gaps because setData stores each message under its list index.
	 */
	private Hashtable<Integer,Object[]> _rows;
	private CGSRSSStatement _stmt;
	
	public CGSRSSResultSet(CGSRSSStatement poStmt){
		_column_names = new Vector<String>();
		_current_sql = "";
		_currentOffseet = -1;
		_currentPosition = -1;
		_cacheSize = 50;
		_rows = new Hashtable<Integer,Object[]>();
		_stmt = poStmt;
	}
	
	@Override
	public boolean EOF() throws SQLException {
		// With two rows, next moves to 0 and then 1. A third next fails and sets _lastPos to 1,
		// and only then does this return true.
		return (_lastPos==_currentPosition);
	}

	@Override
	public void close() throws SQLException {
		try {
			_rows.clear();	
			_column_names.removeAllElements();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}		
	}

	@Override
	public int getColumnCount() {
		try {
			return _column_names.size();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}		
		return 0;
	}

	@Override
	public String getColumnName(int piIndex) {
		try {
			return _column_names.elementAt(piIndex);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}		
		return "";
	}
			
	@Override
	public int getInt(String poColumnName) throws SQLException {
		try {
			return Integer.parseInt(getString(poColumnName));
		} catch (Exception e) {
			throw SQLException.createException(e);
		}
	}

	@Override
	public String getString(int piColumnIndex) throws SQLException{
		try {
			// Indexes are 1-based; 0 or below returns "". So does any call before the first
			// successful next, since no row has key -1. A null cell returns null, and an index
			// past the row's end is rethrown as SQLException.
			if (piColumnIndex>0) {
				int idx = piColumnIndex-1;
				if (_rows.containsKey(_currentPosition)){
					Object[] arr = _rows.get(_currentPosition);
					if (arr[idx]==null) return null;
					return String.valueOf(arr[idx]);
				}
			}
		} catch (Exception e) {
			throw SQLException.createException(e);
		}
		return "";
	}

	@Override
	public String getString(String poColumnName) throws SQLException {
		try {
			// An unknown name gives indexOf -1, so index 0 is passed and "" comes back.
			return getString(_column_names.indexOf(poColumnName)+1);
		} catch (Exception e) {
			throw SQLException.createException(e);
		}		
	}
	
	public Object getValue(String poColumnName) throws SQLException {
		try {
			// An unknown name maps to index 0 here too, which returns null.
			return getValue(_column_names.indexOf(poColumnName)+1);
		} catch (Exception e) {
			throw SQLException.createException(e);
		}		
	}

	public Object getValue(int piColumnIndex) throws SQLException {
		if (piColumnIndex>0){
			int idx = piColumnIndex-1;
			try{
				if (_rows.containsKey(_currentPosition)){
					return _rows.get(_currentPosition)[idx];
				}
			} catch (Exception e) {
				throw SQLException.createException(e);
			}
		}
		return null;
	}

	@Override
	public boolean next() throws SQLException {

		try{
			// Moves only when the next key exists, so the cursor walks rows 0, 1, 2 in order.
			if (_rows.containsKey(_currentPosition+1)){
				_currentPosition++;
				return true;
			}
		}catch (Exception e) {
			throw SQLException.createException(e);
		}
		_lastPos = _currentPosition;
		return false;
	}
	
	/**
	 * Downloads the URL into a file under /cache/ named from the host, with dots turned into
	 * underscores, followed by the URL's file path. It writes in 16 KB chunks with 50 ms pauses
	 * between them. Both paths return null, and exceptions are only printed.
	 */
	private static String saveCacheFile(String appName, String exePath, String LinkUrl) {
		try{
	        URL url = new URL(LinkUrl);
	    	String sPath = Utils.getAbsolutePath(appName, exePath, StringUtils.TrimFirstString("/cache/" + 
	    			url.getAuthority().replace(".", "_") + Utils.getWellFormedFilePath(url.getFile()), "/"), false);
	    	File newFile = new File(sPath);
	    	if (!newFile.getParentFile().exists()) newFile.getParentFile().mkdirs();
	        URLConnection connection = url.openConnection();        
	        
	        InputStream in = connection.getInputStream();
	        FileOutputStream fOut = new FileOutputStream(newFile);
	        BufferedOutputStream bOut = new BufferedOutputStream(fOut);
	        int count=0;
	        byte[] buffer = new byte[16384];
	        while((count = in.read(buffer))>0){
            	bOut.write(buffer, 0, count);
                Thread.sleep(50);            	
            }
	    	in.close(); 
	    	bOut.close(); 
	    	fOut.close();	    	
	    	Thread.sleep(100);
	    	Thread.yield();
	    	return null;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
    }
	
	/**
	 * Returns the cache path only for a non-empty file modified within nCacheMinutes; with 30
	 * minutes the cutoff is now minus 1,800,000 ms. Expired or zero-length files are deleted and
	 * null is returned. Any exception also deletes the file.
	 */
	private static String getCacheFileIsExist(String appName, String exePath, String LinkUrl, int nCacheMinutes) {
		File newFile = null;
		try{
	        URL url = new URL(LinkUrl);
	    	String sPath = Utils.getAbsolutePath(appName, exePath, StringUtils.TrimFirstString("/cache/" + 
	    			url.getAuthority().replace(".", "_") + Utils.getWellFormedFilePath(url.getFile()), "/"), false);
	    	newFile = new File(sPath);
	    	if (newFile.exists()){
	    		if (newFile.length() > 0) {
	    			//Archivo cache existente, y cache dentro de timeout?
	    			Long lCache = Calendar.getInstance().getTimeInMillis() - (nCacheMinutes*60*1000);
	    			Long flLastModified = newFile.lastModified();
	    			if (flLastModified < lCache) {
	    				//El archivo cache supera el timeout => Borrarlo.
	    				newFile.delete();
	    				return null;
	    			}
	    			return sPath;
	    		}else{
	    			//0k fileSize, borrar porque puede haber saltado un Timeout anterior por falta de conexion.
	    			newFile.delete();
	    		}
	    	}
		} catch(Exception ex) {
			ex.printStackTrace();
			if (newFile != null) {
				if (newFile.exists()) newFile.delete();
			}
		}
		return null;
    }	

	@SuppressWarnings("unchecked")
	public void setData(final String appName, final String exePath, String LinkUrl, String sQuery, boolean bCache, final int nCacheMinutes) {
		RssDocument rssDoc;
		List<Message> msgList;

		try {	

			if (_column_names==null) {
				_column_names = new Vector<String>();
			}else{
				_column_names.clear();
			}

			int nAddedIdColumns = 0;
			StringBuilder sbUrl = new StringBuilder(LinkUrl);
			if (!TextUtils.isEmpty(sQuery)) {
				sbUrl.append("?");
				sbUrl.append(sQuery);
			}

			rssDoc = new RssDocument();

			//Consultar si existe en cache
			String sCacheFile = null;
			// The cache file is only consulted when caching is requested; otherwise sCacheFile
			// stays null and the feed is fetched from the network.
			if (bCache) sCacheFile = getCacheFileIsExist(appName, exePath, sbUrl.toString(), nCacheMinutes);

			if (TextUtils.isEmpty(sCacheFile)) {
				final String sUrl = sbUrl.toString();
				// A feed that parses to at least one message is downloaded again on a background
				// thread into the cache file. The file holds a separate download, not the messages
				// parsed here.
				msgList = rssDoc.parse(sUrl);
				if (msgList!=null) {
					if (msgList.size() > 0) {
						//Volver a cachear
						new Thread(new Runnable() {
							public void run() {
								try{
									saveCacheFile(appName, exePath, sUrl);
								} catch(Exception ex) {
									ex.printStackTrace();
								}
							}
						}).start();
					}
				}
			}else{
				//Existe en Cache
				msgList = rssDoc.parse(sCacheFile);
				// A cache file that yields no messages falls back to the network, and the file is
				// refreshed the same way.
				if (msgList ==null || msgList.size() == 0) {
					final String sUrl = sbUrl.toString();
					msgList = rssDoc.parse(sUrl);
					if (msgList!=null) {
						if (msgList.size() > 0) {
							//Volver a cachear
							new Thread(new Runnable() {
								public void run() {
									try{
										saveCacheFile(appName, exePath, sUrl);
									} catch(Exception ex) {
										ex.printStackTrace();
									}
								}
							}).start();
						}
					}
				}
			}

			// A null message list makes size() throw; the catch below prints it and the set keeps
			// no rows.
			for (int i = 0; i < msgList.size(); i++)
			{
				Vector oRowValues = new Vector();
				Message oMsg = msgList.get(i);
				HashMap<String,String> mapFields = oMsg.getHashMap();

				Set<String> oSet = mapFields.keySet();
				// The first message fixes the columns in its key-set iteration order. Later
				// messages are read by those names, so a missing key gives a null cell and extra
				// keys are dropped.
				if (i == 0)
				{
					Iterator<String> oKeys = oSet.iterator();
					while (oKeys.hasNext())
					{
						String sKey = oKeys.next();
						_column_names.addElement(sKey);
						String sValue = mapFields.get(sKey);
						// Line breaks are removed and surrounding spaces trimmed from every
						// non-empty value.
						if (!TextUtils.isEmpty(sValue)) sValue = sValue.replaceAll("\n", "").trim();
						oRowValues.add(sValue);
					}
				} else {
					// nAddedIdColumns excludes the generated ID column from the lookup, since feed
					// messages do not hold it.
					for (int n = 0; n < _column_names.size() - nAddedIdColumns; n++)
					{
						String sValue = mapFields.get(_column_names.get(n));
						if (!TextUtils.isEmpty(sValue)) sValue = sValue.replaceAll("\n", "").trim();
						oRowValues.add(sValue);
					}
				}

				if (i == 0)
				{
					// ID is added only when the first message lacks that field. After that, every
					// row gets its 1-based position, so the third message has ID "3".
					if (!_column_names.contains("ID"))
					{
						_column_names.addElement("ID");
						nAddedIdColumns = 1;
					}
				}

				if (nAddedIdColumns != 0)
				{
					oRowValues.addElement(String.valueOf(i + 1));
				}

				Object[] oRow = new Object[oRowValues.size()];
				oRowValues.copyInto(oRow);
				_rows.put(i, oRow);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public Object getValue(String columnName, int columnType) throws SQLException {
		// A non-zero type returns the string form through getString; zero returns the stored
		// object.
		if (columnType != 0) return getString(columnName);
		return getValue(columnName);
	}

	@Override
	public Object getValue(int columnIndex, int columnType)	throws SQLException {
		if (columnType != 0) return getString(columnIndex);
		return getValue(columnIndex);
	}

	@Override
	public boolean moveTo(int row) throws SQLException {
		try{
			// Jumps to any stored row. A missing row leaves the position unchanged and records it
			// in _lastPos, so EOF then reports true.
			if (_rows.containsKey(row)){
				_currentPosition = row;
				return true;
			}
		}catch (Exception e) {
			throw SQLException.createException(e);
		}
		_lastPos = _currentPosition;
		return false;
	}

	@Override
	public byte[] getBytes(String columnName) throws SQLException {
		//Unsupported
		return null;
	}

	@Override
	public Date getDate(String columnName) throws SQLException {
		//Unsupported
		return null;
	}

	@Override
	public int[] getColumnTypes() {
		return null; //Unsupported
	}
	
}
