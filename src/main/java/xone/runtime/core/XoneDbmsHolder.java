/*
 * Holds the SQL dialect settings for one database engine and reads them from an XML node when one
 * is given. The XML constructor first sets defaults, then overrides each setting from a child node
 * or attribute only when the value found is non-empty. The name-only constructor keeps just the
 * defaults. Callers read the settings through the getters and can change most of them through the
 * setters. EscapeString uses the substitution map built from the "escape-chars" children to
 * rewrite text before it goes into SQL.
 */
package xone.runtime.core;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneDbmsHolder
{
	private String m_strSqlFieldName = "SQL";//Campo para ejecutar SQL directa
	private String m_strName;//Nombre del DBMS
	private String m_strRowIdFieldName = "ROWID";
	private String m_strTimestampFieldName = "TIMESTAMP";
	private boolean m_bTransactions = true;
	private boolean m_bSubqueries;
	private boolean m_bProbe;
	private String m_strDatemask;
	private String m_strTableQuoteOpen;
	private String m_strTableQuoteClose;
	private String m_strFieldQuoteOpen;
	private String m_strFieldQuoteClose;
	/**
	 * Default row-id length; the XML constructor replaces it only with a parsed value greater than
	 * zero.
	 */
	private int m_nRowIdLength = 35;
	private Vector<String> m_lstInitStrings;//Lista de sentencias de inicializacion
	/**
	 * Maps each search substring to its replacement text; only EscapeString reads it.
	 */
	private Hashtable<String, String> m_lstEscapeChars = new Hashtable<String, String>();
	private IXmlNode m_xmlData;
	/**
	 * Set only at the end of the XML constructor, so it stays false for holders built from a name.
	 */
	private boolean m_bHasEscapeChars;

	public XoneDbmsHolder(IXmlNode xmlData)
	{
		m_lstInitStrings = new Vector<String>();
		m_strTimestampFieldName = "TIMESTAMP";
		m_bTransactions = true;
		m_strDatemask = GetSystemDatemask();
		m_strRowIdFieldName = "ROWID";
		m_nRowIdLength = 35;

		m_xmlData = xmlData;

		// With a null node the name becomes "JDB" and every other setting keeps its default, with
		// no quotes and no escape pairs.
		if (xmlData != null)
		{
			m_strName = XmlUtils.GetNodeAttr(m_xmlData, "name");

			String str = XmlUtils.GetNodeAttr(m_xmlData, "probe");

			// When the attribute is absent or empty, probe stays false.
			if (!StringUtils.IsEmptyString(str))
				m_bProbe = StringUtils.ParseBoolValue(str, false);

			IXmlNode xmlNode = m_xmlData.SelectSingleNode("tablequote");
			if (xmlNode != null)
			{
				str = XmlUtils.GetNodeAttr(xmlNode, "value");
				if (!StringUtils.IsEmptyString(str))
				{
					// A single character is used both to open and to close. A longer value gives
					// its first character to the opening quote and the rest to the closing quote,
					// so "[]" gives "[" and "]", and "<<>>" gives "<" and "<>>".
					if (str.length() == 1)
					{
						m_strTableQuoteClose = str;
						m_strTableQuoteOpen = str;
					}
					else
					{
						m_strTableQuoteOpen = str.substring(0, 1);
						m_strTableQuoteClose = str.substring(1, str.length());
					}
				}
			}

			xmlNode = m_xmlData.SelectSingleNode("fieldquote");

			if (xmlNode != null)
			{
				str = XmlUtils.GetNodeAttr(xmlNode, "value");

				if (!StringUtils.IsEmptyString(str))
				{
					if (str.length() == 1)
					{
						m_strFieldQuoteClose = str;
						m_strFieldQuoteOpen = str;
					}
					else
					{
						m_strFieldQuoteOpen = str.substring(0, 1);
						m_strFieldQuoteClose = str.substring(1, str.length());
					}
				}
			}

			xmlNode = m_xmlData.SelectSingleNode("rowid-field");
			if (xmlNode != null)
			{
				str = XmlUtils.GetNodeAttr(xmlNode, "name");

				if (!StringUtils.IsEmptyString(str)) m_strRowIdFieldName = str;

				str = XmlUtils.GetNodeAttr(xmlNode, "length");

				if (!StringUtils.IsEmptyString(str))
				{
					int nLength = NumberUtils.SafeToInt(str);
					// A length of zero or less keeps the default of 35.
					if (nLength > 0) m_nRowIdLength = nLength;
				}
			}

			xmlNode = m_xmlData.SelectSingleNode("timestamp-field");
			if (xmlNode != null)
			{
				str = XmlUtils.GetNodeAttr(xmlNode, "name");
				if (!StringUtils.IsEmptyString(str)) m_strTimestampFieldName = str;
			}

			xmlNode = m_xmlData.SelectSingleNode("sql-field");
			if (xmlNode != null)
			{
				str = XmlUtils.GetNodeAttr(xmlNode, "name");
				if (!StringUtils.IsEmptyString(str)) m_strSqlFieldName = str;
			}

			xmlNode = m_xmlData.SelectSingleNode("transactions");
			if (xmlNode != null)
			{
				str = XmlUtils.GetNodeAttr(xmlNode, "value");
				// A non-empty value is parsed with true as the fallback, which matches the field's
				// default.
				if (!StringUtils.IsEmptyString(str)) m_bTransactions = StringUtils.ParseBoolValue(str, true);
			}

			xmlNode = m_xmlData.SelectSingleNode("subqueries");
			if (xmlNode != null)
			{
				str = XmlUtils.GetNodeAttr(xmlNode, "value");
				if (!StringUtils.IsEmptyString(str)) m_bSubqueries = StringUtils.ParseBoolValue(str, false);
			}

			xmlNode = m_xmlData.SelectSingleNode("escape-chars");

			if (xmlNode != null)
			{
				IXmlNodeList xmlList = xmlNode.SelectNodes("char");

				for (int i = 0; i < xmlList.count(); i++)
				{
					IXmlNode xmlItem = xmlList.get(i);
					String strSearch = XmlUtils.GetNodeAttr(xmlItem, "value");
					String strReplace = XmlUtils.GetNodeAttr(xmlItem, "escape-to");

					// Pairs missing either attribute are skipped. A repeated "value" replaces the
					// earlier pair, because Hashtable.put overwrites.
					if (!StringUtils.IsEmptyString(strSearch) && !StringUtils.IsEmptyString(strReplace))
					m_lstEscapeChars.put(strSearch, strReplace);
				}
			}

			// Computed after the loop, so it is true exactly when at least one valid pair was
			// stored.
			m_bHasEscapeChars = m_lstEscapeChars.size() > 0;

			IXmlNodeList xmlInitStrings = m_xmlData.SelectNodes("initialize-string");
			for (int i = 0; i < xmlInitStrings.count(); i++)
			{
				str = XmlUtils.GetNodeAttr(xmlInitStrings.get(i), "value");
				// Statements are kept in document order, and empty ones are dropped.
				if (!StringUtils.IsEmptyString(str)) m_lstInitStrings.addElement(str);
			}

			xmlNode = m_xmlData.SelectSingleNode("date");
			if (xmlNode != null)
			{
				String strDatemaskType = XmlUtils.GetNodeAttr(xmlNode, "format");
				String strDatemaskSequence = XmlUtils.GetNodeAttr(xmlNode, "order");
				String strDatemaskSeparator = XmlUtils.GetNodeAttr(xmlNode, "normalize");
				// The "normalize" attribute is parsed with true as the fallback.
				boolean bUseSysSeparator = StringUtils.ParseBoolValue(strDatemaskSeparator, true);

				// An empty "order" becomes "dmy".
				if (StringUtils.IsEmptyString(strDatemaskSequence)) strDatemaskSequence = "dmy";
				if (StringUtils.IsEmptyString(strDatemaskSequence)) strDatemaskSequence = StringUtils.NormalizeDateMask(m_strDatemask);

				// With no format the mask resets to "dmy". With normalize on, it becomes "##",
				// then the first character of the format, then the order, so format "/" with order
				// "ymd" gives "##/ymd". Otherwise "__date__" in the format is replaced by the
				// order, so "(__date__)" gives "(ymd)".
				if (StringUtils.IsEmptyString(strDatemaskType))
					m_strDatemask = GetSystemDatemask();
				else if (bUseSysSeparator)
					m_strDatemask = "##" + strDatemaskType.substring(0, 1) + strDatemaskSequence;
				else
					m_strDatemask = StringUtils.Replace(strDatemaskType, "__date__", strDatemaskSequence);
			}
		}
		else
			m_strName = "JDB";
	}

	/**
	 * Defaults only. Quote strings stay null, getData returns null, and the escape map stays
	 * empty.
	 */
	public XoneDbmsHolder(String strName)
	{
		m_strName = strName;
		m_lstInitStrings = new Vector<String>();
		m_strTimestampFieldName = "TIMESTAMP";
		m_bTransactions = true;
		m_lstEscapeChars = new Hashtable<String, String>();
		m_strDatemask = GetSystemDatemask();
		m_strRowIdFieldName = "ROWID";
		m_nRowIdLength = 35;
	}

	public String getName()
	{
		return m_strName;
	}

	public String getDatemask()
	{
		return m_strDatemask;
	}

	public void setDatemask(String strDatemask)
	{
		m_strDatemask = strDatemask;
	}

	/**
	 * Returns the stored Vector itself, so changes made by the caller change this holder's list.
	 */
	public Vector<String> getInitStrings()
	{
		return m_lstInitStrings;
	}

	public boolean getProbe()
	{
		return m_bProbe;
	}

	public void setProbe(boolean bValue)
	{
		m_bProbe = bValue;
	}

	public String getTableQuoteOpen()
	{
		return m_strTableQuoteOpen;
	}

	public void setTableQuoteOpen(String strValue)
	{
		m_strTableQuoteOpen = strValue;
	}

	public String getTableQuoteClose()
	{
		return m_strTableQuoteClose;
	}

	public void setTableQuoteClose(String strValue)
	{
		m_strTableQuoteClose = strValue;
	}

	public String getFieldQuoteOpen()
	{
		return m_strFieldQuoteOpen;
	}

	public void setFieldQuoteOpen(String strValue)
	{
		m_strFieldQuoteOpen = strValue;
	}

	public String getFieldQuoteClose()
	{
		return m_strFieldQuoteClose;
	}

	public void setFieldQuoteClose(String strValue)
	{
		m_strFieldQuoteClose = strValue;
	}

	public String getRowIdFieldName()
	{
		return m_strRowIdFieldName;
	}

	public void setRowIdFieldName(String strName)
	{
		m_strRowIdFieldName = strName;
	}

	public int getRowIdLength()
	{
		return m_nRowIdLength;
	}

	public void setRowIdLength(int nLength)
	{
		m_nRowIdLength = nLength;
	}

	public String getTimestampFieldName()
	{
		return m_strTimestampFieldName;
	}

	public void setTimestampFieldName(String strName)
	{
		m_strTimestampFieldName = strName;
	}

	public boolean getTransactions()
	{
		return m_bTransactions;
	}

	public void setTransactions(boolean bValue)
	{
		m_bTransactions = bValue;
	}

	public boolean getSubqueries()
	{
		return m_bSubqueries;
	}

	public void setSubqueries(boolean bValue)
	{
		m_bSubqueries = bValue;
	}

	public boolean getHasEscapeChars()
	{
		return m_bHasEscapeChars;
	}

	public IXmlNode getData()
	{
		return m_xmlData;
	}

	public String getSqlFieldName()
	{
		return m_strSqlFieldName;
	}

	public void setSqlFieldName(String strName)
	{
		m_strSqlFieldName = strName;
	}

	/**
	 * Walks the keys in Hashtable enumeration order, which is unspecified, and replaces every
	 * occurrence of each key with its mapped value. The replacements run one after another, so a
	 * later key can match text that an earlier replacement produced. With an empty map the input
	 * comes back unchanged.
	 */
	public String EscapeString(String strSource)
	{
		if (m_lstEscapeChars.size() == 0)
		{
			return strSource;
		}
		else
		{
			Enumeration<String> enumList = m_lstEscapeChars.keys();
			while (enumList.hasMoreElements())
			{
				String strKey = enumList.nextElement();
				int nPos = strSource.indexOf(strKey);
				if (nPos != -1)
				{
					String strValue = m_lstEscapeChars.get(strKey);
					strSource = StringUtils.Replace(strSource, strKey, strValue);
				}
			}

			return strSource;
		}
	}

	/**
	 * Always returns the fixed mask "dmy".
	 */
	private String GetSystemDatemask()
	{
		return "dmy";
	}
}
