package com.jaltemex.db.impl.rss;

import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;

import java.net.URLEncoder;
import xone.utils.StringUtils;

public class CGSRSSStatement implements Statement {

	private CGSRSSConnection _cnn;
	
	public CGSRSSStatement(CGSRSSConnection cnn){
		_cnn = cnn;
	}

	@Override
	public Object execute(String sentence)  {
		return true;
	}

	@Override
	public Object execute(SqlParser sqlParser)  {
		return execute(sqlParser.RegenerateSql());
	}

	@Override
	public int cancelProcess(int processId) {
		return 0;
	}

	@Override
	public int executeUpdate(String query) {
		return 0;
	}

	@Override
	public ResultSet executeQuery(String query, int timeout) {
		// Turns the WHERE clause into a URL query string: each "column = 'value'" pair becomes
		// "column=value", joined by "&". For example, "a.x = '1' AND y = '2' " gives "x=1&y=2".
		boolean _bInString = false;
		String sColumn = "";
		StringBuilder sbResult = new StringBuilder();
		StringBuffer sbBuffer = new StringBuffer();
		SqlParser sp = new SqlParser("ROWID");
		
		sp.ParseSqlString(query);
		String sWhere = sp.GetWhereSentence();
		
		if (!TextUtils.isEmpty(sWhere)) {
			// A space or a bracket ends a value, and a pair still pending at the very end of the
			// clause is emitted after the loop.
			for (int i = 0; i < sWhere.length(); i++) {
				char c = sWhere.charAt(i);
				
				switch(c) {
				// Outside quotes, a space closes the current token. AND and OR are dropped, and
				// the token becomes the value only when a column name is waiting in sColumn.
				case ' ':
					if (_bInString) {
						sbBuffer.append(c);
					} else if ("".equals(sColumn) ? StringUtils.IsOperatorNext(sWhere, i)
							: sbBuffer.length() == 0 && sWhere.charAt(i - 1) != '\'') {
						// A column waiting for its operator, or the gap between the operator and
						// its value, is kept.
						break;
					} else {
						if (!"AND".equalsIgnoreCase(sbBuffer.toString()) &&
							!"OR".equalsIgnoreCase(sbBuffer.toString())) {
								String sValor = sbBuffer.toString();
								
								sbBuffer = new StringBuffer();
								
								if (!"".equals(sColumn)) {
									if (sColumn.indexOf('.') != -1) {
										// Keeps only the text after the first dot, so a qualified
										// name like "t.col" is sent as "col".
										sColumn = sColumn.substring(sColumn.indexOf('.')+1);
									}
									// Turns comparison signs into spaces so that "<=" and ">="
									// still leave a bare column name once trimmed.
									sColumn = sColumn.replace('>', ' ').replace('<', ' ');;
									
									if (sbResult.length()>0) {
										sbResult.append("&");
									}
									sbResult.append(URLEncoder.encode(sColumn.trim())).append("=").append
										(URLEncoder.encode(sValor));
								}
						} else {
							sbBuffer = new StringBuffer();
						}
					}
					if (!_bInString) {
						sColumn = "";
					}
					break;
				case '=':
					if (_bInString) {
						sbBuffer.append(c);
					} else{
						// Whatever was buffered before '=' is taken as the column name, and the
						// buffer starts over for the value.
						sColumn = sbBuffer.toString();
    					sbBuffer=new StringBuffer();
					}
					break;
				case '\'':
					// Quote characters are never copied into the value. Each quote just switches
					// string mode on or off.
					_bInString=!_bInString;
					break;
				case '(':
				case ')':
					if (!_bInString) {
						// A bracket with no pending column, such as an opening group bracket, is
						// skipped.
						if ("".equals(sColumn)) {
							break;
						}
	
						String sValor=sbBuffer.toString();
						sbBuffer=new StringBuffer();
						
						if (!"".equals(sColumn)) {
							appendPair(sbResult, sColumn, sValor);
						}
						sColumn = "";
					} else
						sbBuffer.append(c);
					break;
				default:
					sbBuffer.append(c);
				}
			}
			
			if (!"".equals(sColumn)) {
				appendPair(sbResult, sColumn, sbBuffer.toString());
			}
		}
		
		// The result set gets only the query string and the connection settings.
		CGSRSSResultSet rrsResultSet = new CGSRSSResultSet(this);
		
		rrsResultSet.setData(_cnn.getAppName(), _cnn.getExecutionPath(), 
				_cnn.getUrlAddress(), sbResult.toString(), 
				_cnn.getUseCache(), _cnn.getCacheTimeout());
		
		return rrsResultSet;
	}

	// Appends field=value to the query string, the field without its table prefix.
	private static void appendPair(StringBuilder sbResult, String sField, String sValor) {
		if (sField.indexOf('.') != -1) {
			sField = sField.substring(sField.indexOf('.')+1);
		}
		sField = sField.replace('>', ' ').replace('<', ' ');
		
		if (sbResult.length()>0) {
			sbResult.append("&");
		}
		sbResult.append(URLEncoder.encode(sField.trim())).append("=").append
			(URLEncoder.encode(sValor));
	}

	@Override
	public void close() {
		_cnn.close();
	}

	@Override
	public Object executeInsert(String sentence_p) {
		return execute(sentence_p);
	}

	@Override
	public void setRecordListener(RecordListener recordListener) {
		
	}
	
}
