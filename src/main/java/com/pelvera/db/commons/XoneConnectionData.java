/*
 * Holds the settings of one named database connection and turns SQL text containing ## tokens into
 * final SQL, leaving connecting, executing, escaping and row id generation to subclasses.
 * setNodeData reads attributes from an XML node, preferring a platform child chosen by
 * SetPlatform, and routes most of them through the setters, which record each explicit change as a
 * bit in m_nFlags. PrepareSqlString fills tokens from the owning app, from GenerateRowId and from
 * the current clock, and the short overloads forward to the abstract methods with a null
 * connection. SetPlatform has to run before setNodeData for the platform child to be looked up.
 */
package com.pelvera.db.commons;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import xone.utils.ObjUtils;
import xone.utils.ObjectDeveloper;
import xone.utils.StringUtils;

public abstract class XoneConnectionData
{
	protected String m_strName;
	/**
	 * Bit set of XoneConnDataFlags values marking which settings were set explicitly; the setters
	 * only OR bits in and nothing in this class clears them.
	 */
	protected int m_nFlags;
	protected int m_nMid;
	protected int m_nDbId;
	protected IMessageHolder m_messages;
	protected IXmlNode m_xmlNodeData;
	protected IXoneApp m_owner;
	protected boolean m_bIsReplicating;
	protected String m_strConnString;
	protected boolean m_bSubqueries;
	protected boolean m_bHasTblField;
	protected boolean m_bSupportsTransactions;
	protected String m_strPlatform;
	protected IXmlNode m_platform;
	/**
	 * Prefix and quotes default to empty, so FixObjectName neither prefixes nor wraps names until
	 * they are set.
	 */
	protected String m_strPrefix = "";
	protected String m_strTableQuoteOpen = "";
	protected String m_strTableQuoteClose = "";
	protected String m_strFieldQuoteOpen = "";
	protected String m_strFieldQuoteClose = "";
	
	/**
	 * Name given to the connection when the constructor receives an empty name.
	 */
	public static String MAIN_CONNECTION = "##MAIN_CONNECTION##";
	
	/**
	 * owner must not be null, because its message holder is read here. The defaults below are
	 * assigned directly, so none of them sets a flag in m_nFlags.
	 */
	public XoneConnectionData(String strConnName, IXoneApp owner)
	{
		if (StringUtils.IsEmptyString(strConnName))
			m_strName = MAIN_CONNECTION;		
		else
			m_strName = strConnName;
		
		m_owner = owner;
		
		m_developer = new ObjectDeveloper();
		m_strRowIdFieldName = "ROWID";
		m_strSqlFieldName = "SQL";
		m_nOperIdLength=100;
		m_nRowIdLength=35;
		m_lstInitStrings = new Vector<String>();
		m_messages = owner.getMessageHolder();
		m_extendedProperties = new Hashtable<String, Object>();		
	}

	protected Hashtable<String,Object> m_extendedProperties;
	protected ObjectDeveloper m_developer;
	protected String m_strRowIdFieldName;
	protected String m_strSqlFieldName;
	protected int m_nOperIdLength;
	protected int m_nRowIdLength;
	protected Vector<String> m_lstInitStrings;
	protected String m_strDatemask;	
	
	/**
	 * The table is created lazily if it is missing; an existing key is overwritten.
	 */
	public void addExtendedProperty(String strKey, Object value)
	{
		if (m_extendedProperties == null)
			m_extendedProperties = new Hashtable<String, Object>();
		
		m_extendedProperties.put(strKey, value);
	}
	
	public void removeExtendedProperty(String strKey)
	{
		if (m_extendedProperties != null)
		{
			if (m_extendedProperties.containsKey(strKey))
				m_extendedProperties.remove(strKey);
		}
	}
	
	public Object getExtendedProperty(String strKey)
	{
		if (m_extendedProperties == null)
			return null;
		
		if (!m_extendedProperties.containsKey(strKey))
			return null;
		
		return m_extendedProperties.get(strKey);
	}
	
	/**
	 * Returns the live table, so changes made through it affect this connection.
	 */
	public Hashtable<String,Object> getExtendedList()
	{
		return m_extendedProperties;
	}
	
	public String getName()
	{
		return m_strName;
	}
	
	public String getPrefix()
	{
		return m_strPrefix;
	}
	
	public void setPrefix(String strPrefix)
	{
		m_strPrefix = strPrefix;
		// The flag is set even when the new prefix is empty.
		m_nFlags |= XoneConnDataFlags.PREFIX_MODIFIED;
	}
	
	public IXmlNode getNodeData()
	{
		return m_xmlNodeData;
	}
	
	public boolean supportsTransactions()
	{
		return m_bSupportsTransactions;
	}
	
	public void setNodeData(IXmlNode newData)
	{
		m_xmlNodeData = newData;
		
		if (m_xmlNodeData != null)
		{
			// If SetPlatform has not been called yet, no platform child is looked up here.
			if (!StringUtils.IsEmptyString(m_strPlatform))
				m_platform = m_xmlNodeData.SelectSingleNode("platform", "name", m_strPlatform);
			
			// Every attribute below goes through GetNodeValue, so a non-empty value on the
			// platform child wins over the same attribute on the base node.
			String strPrefix = GetNodeValue("prefix");
			if (!StringUtils.IsEmptyString(strPrefix))
				setPrefix(strPrefix);
			
			String strTableQuote = GetNodeValue("tablequote");
			if (!StringUtils.IsEmptyString(strTableQuote))
			{
				// A single character both opens and closes the name; otherwise the first character
				// opens and the rest closes, e.g. "[]" gives "[" and "]".
				if (strTableQuote.length() == 1)
				{
					setTableQuoteOpen(strTableQuote);
					setTableQuoteClose(strTableQuote);
				}
				else
				{
					setTableQuoteOpen(strTableQuote.substring(0, 1));
					setTableQuoteClose(strTableQuote.substring(1, strTableQuote.length()));
				}				
			}	
			
			String strFieldQuote = GetNodeValue("fieldquote");
			if (!StringUtils.IsEmptyString(strFieldQuote))
			{
				if (strFieldQuote.length() == 1)
				{
					setFieldQuoteOpen(strFieldQuote);
					setFieldQuoteClose(strFieldQuote);
				}
				else
				{
					setFieldQuoteOpen(strFieldQuote.substring(0, 1));
					setFieldQuoteClose(strFieldQuote.substring(1, strFieldQuote.length()));					
				}
			}
			
			// Unlike the other attributes, this one is always reassigned, so a node without it
			// turns transaction support off.
			m_bSupportsTransactions = StringUtils.ParseBoolValue(GetNodeValue("transactions"), false);
			
			String strConnString = GetNodeValue("connstring");
			// An empty value keeps the current string; the field is set directly, so
			// CONNSTRING_MODIFIED is not raised as setConnString would raise it.
			if (!StringUtils.IsEmptyString(strConnString))
				m_strConnString = strConnString;
			
			String strDatemask = GetNodeValue("datemask");
			if (!StringUtils.IsEmptyString(strDatemask))
				this.setDatemask(strDatemask);			
		}
	}
	
	public String getConnString()
	{
		return m_strConnString;
	}
	
	public void setConnString(String strConnString)
	{
		m_strConnString = strConnString;
		m_nFlags |= XoneConnDataFlags.CONNSTRING_MODIFIED;
	}
	
	public boolean getIsReplicating()
	{
		return m_bIsReplicating;
	}
	
	public void setIsReplicating(boolean bReplicating)
	{
		m_bIsReplicating = bReplicating;
	}
		
	public int getMID()
	{
		return m_nMid;
	}
	
	public void setMID(int nmid)
	{
		m_nMid = nmid;
	}
	
	public int getDBID()
	{
		return m_nDbId;
	}
	
	public void setDBID(int DBid)
	{
		m_nDbId = DBid;
	}
	
	public String getRowIdFieldName()
	{
		return m_strRowIdFieldName;
	}
	
	public void setRowIdFieldName(String strRowIdFieldName)
	{
		m_strRowIdFieldName = strRowIdFieldName;
		// An empty name falls back to "ROWID" and does not count as a modification.
		if (StringUtils.IsEmptyString(m_strRowIdFieldName))
			m_strRowIdFieldName = "ROWID";
		else
			m_nFlags |= XoneConnDataFlags.ROWIDFIELD_MODIFIED;
	}	
	
	public String getSqlFieldName()
	{
		return m_strSqlFieldName;
	}
	
	public void setSqlFieldName(String strSqlFieldName)
	{
		m_strSqlFieldName = strSqlFieldName;
		m_nFlags |= XoneConnDataFlags.SQLFIELD_MODIFIED;
	}
	
	public abstract boolean retrievesAutonumericKeys();
	
	public abstract boolean acceptsParsedSentences();
	
	public abstract boolean LimitAllowed();
	
	public abstract boolean TopAllowed();
	
	
	public int getRowIdLength()
	{
		return m_nRowIdLength;
	}
	
	public void setRowIdLength(int nLen)
	{
		// Lengths below 35 are raised to 35 without setting the flag, e.g. 20 gives 35 unflagged,
		// while 40 is kept and flagged.
		m_nRowIdLength = nLen;
		if (m_nRowIdLength<35) m_nRowIdLength = 35;
		else
			m_nFlags |= XoneConnDataFlags.ROWIDLEN_MODIFIED;
	}
	
	public int getOperIdLength()
	{
		return m_nOperIdLength;
	}
	
	public void setOperIdLength(int nLen)
	{
		// Same clamping as the row id length but with a floor of 50, e.g. 30 gives 50 unflagged;
		// the constructor default is 100.
		m_nOperIdLength = nLen;
		if (m_nOperIdLength<50) m_nOperIdLength = 50;
		else
			m_nFlags |= XoneConnDataFlags.OPERIDLEN_MODIFIED;
	}	
	
	public Vector<String> getInitStrings()
	{
		return m_lstInitStrings;
	}
	
	public String getDatemask()
	{
		return m_strDatemask;
	}
	
	public void setDatemask(String strDatemask)
	{
		// An empty mask is still stored, but it does not raise DATEMASK_MODIFIED.
		m_strDatemask = strDatemask;
		
		if (!StringUtils.IsEmptyString(m_strDatemask))
			m_nFlags |= XoneConnDataFlags.DATEMASK_MODIFIED;
	}
	
	public int getFlags()
	{
		return m_nFlags;
	}
	
	public String getTableQuoteOpen()
	{
		return m_strTableQuoteOpen;
	}
	
	/**
	 * Open and close quotes share one flag, so either setter with a non-empty value raises it.
	 */
	public void setTableQuoteOpen (String strQuote)
	{
		m_strTableQuoteOpen = strQuote;
		if (!StringUtils.IsEmptyString(strQuote))
			m_nFlags |= XoneConnDataFlags.TABLEQUOTE_MODIFIED;
	}
	
	public String getTableQuoteClose()
	{
		return m_strTableQuoteClose;
	}
	
	public void setTableQuoteClose (String strQuote)
	{
		m_strTableQuoteClose = strQuote;
		if (!StringUtils.IsEmptyString(strQuote))
			m_nFlags |= XoneConnDataFlags.TABLEQUOTE_MODIFIED;
	}
	
	public String getFieldQuoteOpen()
	{
		return m_strFieldQuoteOpen;
	}
	
	public void setFieldQuoteOpen (String strQuote)
	{
		m_strFieldQuoteOpen = strQuote;
		if (!StringUtils.IsEmptyString(strQuote))
			m_nFlags |= XoneConnDataFlags.FIELDQUOTE_MODIFIED;		
	}
	
	public String getFieldQuoteClose()
	{
		return m_strFieldQuoteClose;
	}
	
	public void setFieldQuoteClose (String strQuote)
	{
		m_strFieldQuoteClose = strQuote;
		if (!StringUtils.IsEmptyString(strQuote))
			m_nFlags |= XoneConnDataFlags.FIELDQUOTE_MODIFIED;		
	}
	
	public boolean getSubqueries()
	{
		return m_bSubqueries;
	}
	
	public void setSubqueries(boolean b)
	{
		m_bSubqueries = b;
		m_nFlags |= XoneConnDataFlags.SUBQUERIES_MODIFIED;
	}	
	
	/**
	 * A prefix "XP" gives "XP_", and an empty prefix gives "", ready to be joined directly to a
	 * name.
	 */
	public String getDevelopedPrefix()
	{
		if (StringUtils.IsEmptyString(m_strPrefix))
			return "";
		else
			return m_strPrefix + "_";
	}
	
	/**
	 * Makes up to nRetries attempts and waits 200 ms after each null result, including the last.
	 * nRetries of zero or less returns null without trying, and an exception from an attempt
	 * propagates at once without further retries.
	 */
	public Connection GetNewConnection (int nRetries, boolean bNoPool) throws Exception
	{
		Connection conn;
		
		for (int lp=0; lp<nRetries; lp++)
		{
			conn = GetNewConnection(bNoPool);
			
			if (conn != null)
			{
				return conn;
			}
			
			Thread.sleep(200);
		}
		
		return null;		
	}	
	
	public String PrepareSqlString(String strSource) throws Exception
	{
		return PrepareSqlString(strSource, false, false);
	}
	
	/**
	 * Replaces tokens in three stages: owner-dependent ids (only if "##" appears), then row id,
	 * prefix and quotes, then date tokens (only if "##" still appears). Tokens whose value is
	 * missing usually become NULL. bStringQuotes and bForPreprocessSql play no part in the result.
	 */
	public String PrepareSqlString(String strSource, boolean bStringQuotes, boolean bForPreprocessSql) throws Exception
	{
		IXoneObject oCurrent;
		String strCurrent;
		
		if (strSource.contains("##"))
		{
			oCurrent = m_owner.getCompany();
			if (strSource.contains("##ENTID##"))
			{
				if (oCurrent != null)
					strSource = StringUtils.Replace(strSource, "##ENTID##", oCurrent.GetObjectIdString());
				else
					strSource = StringUtils.Replace(strSource, "##ENTID##", "NULL");
			}
			
			if (strSource.contains("##MID##"))
			{
				// When not replicating, ##MID## is left in the text unchanged.
				if (this.m_bIsReplicating)
					strSource = StringUtils.Replace(strSource, "##MID##", "'" + String.valueOf(m_nMid) +"'");
			}		

			if (strSource.contains("##ENTIDCOLL##"))
			{
				strCurrent = m_owner.getEntIdColl();
				if (StringUtils.IsEmptyString(strCurrent))
					strCurrent = "NULL";
				
				// Only the form "=##ENTIDCOLL##" is replaced. A list such as "1,2" turns
				// "ENTID=##ENTIDCOLL##" into "ENTID IN (1,2)", a single id "5" gives "ENTID=5",
				// and an empty value gives "=NULL".
				if (strCurrent.contains(",") || strCurrent.contains(" "))
					strSource = StringUtils.Replace(strSource, "=##ENTIDCOLL##", " IN (" + strCurrent + ")");
				else
					strSource = StringUtils.Replace(strSource, "=##ENTIDCOLL##", "=" + strCurrent );						
			}
			
			if (strSource.contains("##ENTIDLEVEL##"))
			{
				strCurrent = m_owner.getEntIdLevel();
				if (StringUtils.IsEmptyString(strCurrent))
					strCurrent = "NULL";
				
				if (strCurrent.contains(",") || strCurrent.contains(" "))
					strSource = StringUtils.Replace(strSource, "=##ENTIDLEVEL##", " IN (" + strCurrent + ")");
				else
					strSource = StringUtils.Replace(strSource, "=##ENTIDLEVEL##", "=" + strCurrent );						
			}	
			
			if (strSource.contains("##ENTIDOWNER##"))
			{
				strCurrent = m_owner.getEntIdOwner();
				if (StringUtils.IsEmptyString(strCurrent))
					strCurrent = "NULL";

				strSource = StringUtils.Replace(strSource, "=##ENTIDOWNER##", "=" + strCurrent );						
			}					
			
			if (strSource.contains("##CURRID##"))
			{
				oCurrent = (IXoneObject)m_owner.getCurrency();
				if (oCurrent != null)
					strSource = StringUtils.Replace(strSource, "##CURRID##",  oCurrent.GetObjectIdString());
				else
					strSource = StringUtils.Replace(strSource, "##CURRID##", "NULL");
			}	
			
			if (strSource.contains("##USERID##"))
			{
				oCurrent = m_owner.getUser();
				if (oCurrent != null)
					strSource = StringUtils.Replace(strSource, "##USERID##",  oCurrent.GetObjectIdString());
				else
					strSource = StringUtils.Replace(strSource, "##USERID##", "NULL");				
			}
			
			if (strSource.contains("##USERIDCOLL##"))
			{
				strCurrent = m_owner.getUserIdColl();
				// With no user collection the condition becomes " IS NOT NULL". Unlike the entity
				// collections, only a comma, not a space, switches to IN.
				if (StringUtils.IsEmptyString(strCurrent))
					strSource = StringUtils.Replace(strSource, "=##USERIDCOLL##", " IS NOT NULL");
				else
				{
					if (strCurrent.contains(","))
						strSource = StringUtils.Replace(strSource, "=##USERIDCOLL##", " IN (" + strCurrent + ")");
					else
						strSource = StringUtils.Replace(strSource, "=##USERIDCOLL##","=" +strCurrent);
				}				
			}
		}
		
		if (strSource.contains("##ROWID##"))
			strSource = strSource.replace("##ROWID##", GenerateRowId(""));
		
		if (strSource.contains("##PREF##"))
			strSource = StringUtils.Replace(strSource, "##PREF##",  this.getDevelopedPrefix()); 
		
		if (strSource.contains("##QUOTES##"))
			strSource = StringUtils.Replace(strSource, "##QUOTES##", "\"");
		
		if (strSource.contains("##"))
		{
			// One Calendar instance feeds every date token, so day, month, year and time all come
			// from the same moment.
			Calendar now = Calendar.getInstance();
			
			if (strSource.contains("##NOW_TIME##"))
				strSource = StringUtils.Replace(strSource, "##NOW_TIME##", DevelopObjectValue(now));
			
			if (strSource.contains("##DAY##"))
				strSource = StringUtils.Replace(strSource, "##DAY##", String.format("%d", now.get(Calendar.DAY_OF_MONTH)));			
			
			// Calendar.MONTH is zero-based, so one is added to make January 1.
			if (strSource.contains("##MONTH##"))
				strSource = StringUtils.Replace(strSource, "##MONTH##", String.format("%d", now.get(Calendar.MONTH) + 1));
			
			if (strSource.contains("##YEAR##"))
				strSource = StringUtils.Replace(strSource, "##YEAR##", String.format("%d", now.get(Calendar.YEAR)));
			
			// ##NOW## is handled after the other date tokens because ZeroCalendarTime changes now
			// in place; handled earlier, ##NOW_TIME## would come out as midnight.
			if (strSource.contains("##NOW##"))
			{
				ObjUtils.ZeroCalendarTime(now);
				// Removes the zeroed time text so only the date part is left, as long as the
				// developed value writes midnight as "00:00:00".
				strSource = StringUtils.Replace(strSource, "##NOW##", DevelopObjectValue(now).replace("00:00:00", ""));
			}
			
			if (strSource.contains("##NBSP##"))
				strSource = StringUtils.Replace(strSource, "##NBSP##", " ");		
		}
		
		return strSource;
	}	
	
	public abstract Connection GetNewConnection (boolean bNoPool) throws Exception;
	
	public abstract String QuoteFieldName(String strFieldName);
	
	public abstract boolean HasEscapeChars();
	
	public abstract String EscapeString(String strCadena);
	
	public abstract String getDbmsTag();
	
	/**
	 * These overloads pass null as the connection. The Local variants pass false for
	 * bForPreprocess and the others pass true.
	 */
	public ResultSet CreateRecordset (String strQuery) throws Exception
	{
		return CreateRecordset (null, strQuery);
	}
	
	public ResultSet CreateRecordset (SqlParser s) throws Exception
	{
		return CreateRecordset (null, s);
	}
	
	public Object ExecuteSqlString (String strSentence) throws Exception
	{
		return ExecuteSqlString(null, strSentence, true);
	}
	
	public Object ExecuteParsedSql (SqlParser sql) throws Exception
	{
		return ExecuteParsedSql(null, sql, true);
	}
	
	public Object ExecuteLocalSqlString (String strSentence) throws Exception
	{
		return ExecuteSqlString(null, strSentence, false);
	}
	
	public Object ExecuteLocalParsedSql (SqlParser sql) throws Exception
	{
		return ExecuteParsedSql(null, sql, false);
	}		
	
	public String FixObjectName (String strObjectName)
	{
		return FixObjectName (strObjectName, null);
	}
	
	/**
	 * An explicit prefix overrides the connection prefix, and "##NONE##" turns prefixing off.
	 * Names starting with '.' are left without a prefix. Example: prefix "XP", name "CUSTOMERS"
	 * and quotes "[" and "]" give "[XP_CUSTOMERS]". An empty name is returned as it is, without
	 * quotes.
	 */
	public String FixObjectName (String strInputObjectName, String strInputObjectPrefix)
	{
		String strResult = strInputObjectName;
		
		if (StringUtils.IsEmptyString(strResult))
			return strResult;
		
		String strObjectPrefix = this.m_strPrefix;
		
		if (!StringUtils.IsEmptyString(strInputObjectPrefix)) strObjectPrefix = strInputObjectPrefix;
		
		if (!StringUtils.IsEmptyString(strInputObjectName))
		{
			if (!StringUtils.IsEmptyString(strObjectPrefix) && !strObjectPrefix.equals("##NONE##"))
			{
				if (strInputObjectName.charAt(0) != '.') strResult = strObjectPrefix + "_" + strInputObjectName;
			}
		}
			
		
		// Whether the name is wrapped depends only on the open quote, and the close quote is added
		// as it is.
		if (!StringUtils.IsEmptyString(m_strTableQuoteOpen))
			return String.format("%s%s%s", m_strTableQuoteOpen, strResult, m_strTableQuoteClose);
		else
			return strResult;
	}
	
	public String DevelopObjectValue (Object objInput)
	{
		return DevelopObjectValue (objInput, true);
	}
	
	/**
	 * Uses this connection's datemask; the next overload uses the mask the caller supplies.
	 */
	public String DevelopObjectValue (Object objInput, boolean bUseDatemask)
	{
		return m_developer.DevelopObjectValue(objInput, m_strDatemask, bUseDatemask);
	}
	
	public String DevelopObjectValue (Object objInput, String strSpecific, boolean bUseDatemask)
	{
		return m_developer.DevelopObjectValue(objInput, strSpecific, bUseDatemask);
	}	
	
	public abstract String GenerateRowId(String strPrefix);
	
	public abstract boolean isUniqueRowID(String strTableName, String strRowID) throws Exception;
	
	public abstract Object ExecuteSqlString (Connection conn, String sql, boolean bForPreprocess) throws Exception;

	public abstract Object ExecuteParsedSql (Connection conn, SqlParser sql, boolean bForPreprocess) throws Exception;	
	
	public abstract long RetrieveNumericKey (String strTableName, String strKey, String strSeries, String strBranch) throws Exception;
	
	public abstract ResultSet CreateRecordset (Connection conn, String sql) throws Exception;
	
	public abstract ResultSet CreateRecordset (Connection conn, String sql, int nCaller) throws Exception;
	
	public abstract ResultSet CreateRecordset (Connection conn, CallParameter cal, int nCaller) throws Exception;
	
	public abstract ResultSet CreateRecordset (Connection conn, SqlParser s) throws Exception;
	
	public abstract ResultSet CreateRecordset (Connection conn, SqlParser s, int nCaller) throws Exception;
	
	public abstract String InsertTop (String strSource, int nCount);
	
	public abstract boolean IsOuterJoinSupported();
	
	public abstract void Terminate ();
	
	public abstract String ReplaceCustomOper (IFieldProperties objectParameterInfo, String oper, String value) throws Exception;
	
	public void SetPlatform(String plat)
	{
		m_strPlatform = plat;
	}
	
	/**
	 * Returns null when no node is set. A non-empty attribute on the platform child takes
	 * precedence; otherwise the base node's value, possibly empty or null, is returned.
	 */
	protected String GetNodeValue(String strAttrName)
	{
		String strAttrValue = null;
		
		if (m_xmlNodeData == null) return null;
		
		if (m_platform != null)
		{
			strAttrValue = m_platform.getAttrValue(strAttrName);
			if (!StringUtils.IsEmptyString(strAttrValue)) return strAttrValue;
		}
		
		return m_xmlNodeData.getAttrValue(strAttrName);
	}
	
	/**
	 * The base class returns -1 for any table; subclasses may override this.
	 */
	public long LastAffectedRecords(String strTableName)
	{
		return -1;
	}
	
	public abstract boolean acceptsEmptyQueries();
	
	public String getTokenFromAuth(String strURL, String strStyle) throws Exception
	{
		return "";
	}
	
	/**
	 * The base transaction methods do nothing, and commit returns null.
	 */
	public void beginTrans() throws Exception
	{
		;
	}
	
	public Object commit() throws Exception
	{
		return null;
	}
	
	public void rollBack() throws Exception
	{
		;
	}	
	
	public int cancelProcesses(int PID)
	{
		return 0;
	}
}
