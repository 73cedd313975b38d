package com.pelvera.db.soa;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import xone.utils.StringUtils;

/**
 * Statement over an SOAConnection; reads go through downloadData, while writes are queued as SQL
 * text.
 */
public class SOAStatement implements Statement {

	SOAConnection _cnn = null;
	private ArrayList<String> _sqls;
	private boolean _startTrans = false;

	public SOAStatement(SOAConnection cnn) {
		_cnn = cnn;
		_sqls = new ArrayList<String>();
	}

	@Override
	public void close() {
		// Closing the statement closes the shared connection too.
		_cnn.close();
	}

	@Override
	public Object execute(String sSQL) throws Exception {
		Object ret = null;
		try {
			// Inside a transaction statements are only queued until commit; outside one the single
			// statement is run and the queue cleared at once.
			if(_startTrans) {
				_sqls.add(sSQL);
				ret = true;
			}else {
				_sqls.add(sSQL);
				// executeSqlsList always returns 0, so execute returns 0 outside a transaction and
				// true inside one.
				ret = executeSqlsList(_cnn._urlAddress, null, _sqls);
				cleanAllData();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return ret;
	}

	@Override
	public Object execute(SqlParser objSqlParser) throws Exception {
		if(objSqlParser == null) {
			return null;
		}else {
			String sSQL = objSqlParser.RegenerateSql();
			return execute(sSQL);
		}
	}

	@Override
	public Object executeInsert(String sSQL) throws Exception {
		return execute(sSQL);
	}

	@Override
	public int executeUpdate(String sSQL) throws Exception {
		return 0;
	}

	// Executing SQL lists is not supported by the SOA connection
	private int executeSqlsList(String URL_ADDRESS, String sNamespace, List<String> mListOfSql) throws Exception
	{
		return 0;
	}

	@Override
	public ResultSet executeQuery(String sSQL, int flags) throws Exception {
		if(TextUtils.isEmpty(sSQL)) {
			return null;
		}

		// The parser is created with "ROWID" before parsing; only the FROM table and WHERE text
		// are used afterwards.
		SqlParser objSqlParser = new SqlParser("ROWID");
		objSqlParser.ParseSqlString(sSQL);
		return executeQuery(objSqlParser, flags);
	}

	public ResultSet executeQuery(SqlParser objSqlParser, int flags) throws Exception {
		ResultSet res = null;
		if(objSqlParser == null) {
			return null;
		}

		String tableName = objSqlParser.getTableFrom().getTableName();
		// The WHERE clause is sent as field/value pairs, so only simple equality filters reach the
		// service.
		Object objectData = _cnn.downloadData(tableName, getWhereList(objSqlParser.GetWhereSentence()));
		res = new SOAResultSet(this, objectData, _cnn._flags) ;
		return res;
	}

	@Override
	public void setRecordListener(RecordListener listener) {

	}

	/**
	 * Sends the serialized object itself as the query; if serialization fails a null query is
	 * passed on.
	 */
	public ResultSet executeQuery(IXoneObject object, int flags) throws Exception {
		ResultSet res = null;
		if (object == null) {
			return null;
		} else {
			SoapObject query = com.pelvera.db.soa.SOASerializer.getSOAObject(object, _cnn._SOANameSpace);
			Object objectData = _cnn.downloadData(query);
			res = new SOAResultSet(this, objectData, _cnn._flags);
		}
		return res;
	}

	@Override
	public int cancelProcess(int processId) {
		return 0;
	}

	/**
	 * Splits a WHERE clause into (field, value) pairs. Example: "T.A='x y' AND B=2" gives (A, "x
	 * y") and (B, "2"). Quotes are dropped, AND and OR are both treated as separators, and other
	 * operators are not parsed.
	 */
	private ArrayList<Pair<String, Object>> getWhereList(String WhereSentence) throws Exception
	{
		ArrayList<Pair<String, Object>> mWhereStones = new ArrayList<Pair<String, Object>>();

		if(!TextUtils.isEmpty(WhereSentence))
		{
			int nLength = (WhereSentence == null || WhereSentence.compareTo("") == 0 ?-1:WhereSentence.length());
			int nCurrPos = 0;
			StringBuffer sSingleTag = new StringBuffer();
			String sFieldTag = "";
			boolean bIsString = false;

			char c;
			String sTemp = "";
			while(nCurrPos < nLength)
			{
				c = WhereSentence.charAt(nCurrPos);
				nCurrPos++;

				switch(c)
				{
				case '\'':
					// Quotes only toggle string mode; an escaped quote ('') ends and restarts the
					// string, so the value loses it.
					bIsString = !bIsString;
					break;
				case '=':
					if(bIsString)
					{
						sSingleTag.append(c);
					}
					else
					{
						sFieldTag = sSingleTag.toString(); // Inicializamos y recogemos el TAG que previamente hubiese
						sSingleTag = new StringBuffer();
					}
					break;
				// A space ends a token, so values and field names must not contain unquoted
				// spaces.
				case ' ':
					if(bIsString)
	        		{
						sSingleTag.append(c);
	        		}

					else if("AND".equalsIgnoreCase(sSingleTag.toString()) || "OR".equalsIgnoreCase(sSingleTag.toString()))
					{
						//--- AND
						sSingleTag = new StringBuffer();
						sFieldTag = "";
					}
					else
					{
						// A field name waiting for its operator, or the gap between an operator and
						// its value, is kept.
						if(sFieldTag.compareTo("") == 0 ? StringUtils.IsOperatorNext(WhereSentence, nCurrPos)
								: sSingleTag.length() == 0 && WhereSentence.charAt(nCurrPos - 2) != '\'')
						{
							break;
						}

						//--- Añadimos el filtro en la bolsa de WHERE
						sTemp = sSingleTag.toString();
						sSingleTag = new StringBuffer();

						if(sFieldTag.compareTo("") != 0)	// Si tenemos una sentencia con filtro incompleto no nos interesa
						{
							if(sFieldTag.indexOf('.') != -1)	// El nombre de Campo tiene delante el nombre de tabla, te lo cargas, que no lo usamos
							{
								sFieldTag = sFieldTag.substring(sFieldTag.indexOf('.') + 1);
							}
							mWhereStones.add(new Pair<String, Object>(sFieldTag, sTemp));	// El nombre de la propiedad se pasa generalmente con el nombre de tabla por delante
						}
						sFieldTag = "";
					}
					break;
				case '(':
				case ')':
					if(bIsString)
					{
						sSingleTag.append(c);
					}
					else
					{
						if(sFieldTag.compareTo("") != 0)
						{
							sTemp = sSingleTag.toString();
							sSingleTag = new StringBuffer();

							if(sFieldTag.compareTo("") != 0)
							{
								if(sFieldTag.indexOf('.') != -1)	// El nombre de Campo tiene delante el nombre de tabla, te lo cargas, que no lo usamos
								{
									sFieldTag = sFieldTag.substring(sFieldTag.indexOf('.') + 1);
								}
								// Stray '<' and '>' become spaces in field names, so A>=1 inside
								// parentheses gives field "A " with the comparison lost.
								sFieldTag = sFieldTag.replace('>', ' ');
								sFieldTag = sFieldTag.replace('<', ' ');
								mWhereStones.add(new Pair<String, Object>(sFieldTag, sTemp));	// El nombre de la propiedad se pasa generalmente con el nombre de tabla por delante
							}

							sFieldTag = "";
						}
					}
    				break;
				default:
					sSingleTag.append(c);
				}
			}

			// The last pair usually has no trailing space, so it is flushed here; its table prefix
			// is stripped as well.
			if(!TextUtils.isEmpty(sFieldTag))
			{
				if(sFieldTag.indexOf('.') != -1)
				{
					sFieldTag = sFieldTag.substring(sFieldTag.indexOf('.') + 1);
				}
				mWhereStones.add(new Pair<String, Object>(sFieldTag, sSingleTag.toString()));
			}
		}
		return mWhereStones;
	}

	/**
	 * Clears queued SQL so a transaction starts empty.
	 */
	public void beginTrans() throws Exception {
		cleanAllData();
		_startTrans  = true;
	}

	/**
	 * Leaves transaction mode before running the queue, so a failure in execution still ends the
	 * transaction.
	 */
	public Object commit() throws Exception {
		_startTrans = false;
		Object result = 0;
		if(_sqls.size() == 0) {
			return result;
		}

		result = executeSqlsList(_cnn._urlAddress, null, _sqls);
		cleanAllData();
		return  result;
	}

	public void rollback() throws Exception{
		cleanAllData();
		_startTrans = false;
	}

	private void cleanAllData(){
		try {
			if(_sqls == null) {
				_sqls = new ArrayList<String>();
			}else {
				_sqls.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
