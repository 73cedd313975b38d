/*
 * Turns a server response into an in-memory table: _rows maps a zero-based row number to an
 * Object[] of values in column order, and _column_names names those positions. setData parses the
 * bytes as XML and picks the first element as root. It raises the root's text when the root is an
 * error element, and otherwise hands the row nodes to loadRows; a response that is not XML becomes
 * a single ID/VALUE row. A field typed Z becomes a nested result set kept in _childrs so that
 * close can release it. The cursor starts before the first row, next and moveTo move it, and value
 * lookups use 1-based column indexes.
 */
package com.jaltemex.db.impl.http;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import xone.utils.ByteArrayBuffer;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class CGSProxyResultSet implements com.pelvera.db.commons.ResultSet
{
	/**
	 * Holds the position where the last next or moveTo failed, and -1000 never equals a real
	 * position, so EOF stays false until a move fails. With two rows: next goes to 0, then to 1,
	 * and the third next fails and stores 1, so EOF becomes true.
	 */
	private int _lastPos = -1000;

	public boolean EOF() throws com.pelvera.db.commons.SQLException
	{
		return (_lastPos == _currentPosition);
	}

	private Vector<String> _column_names = new Vector<String>();
	private String _current_sql = "";
	private int _currentOffseet = -1;
	private int _currentPosition = -1;

	public void close() throws com.pelvera.db.commons.SQLException
	{
		try
		{
			// Children are closed before the rows are cleared, and any exception is only printed,
			// so close does not throw.
			for(int i =0;i< _childrs.size();i++)
				_childrs.elementAt(i).close();
			_rows.clear();
			_column_names.removeAllElements();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int getColumnCount()
	{
		try
		{
			return _column_names.size();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}

	public int[] getColumnTypes()
	{
		return null;
	}

	public String getColumnName(int nCol)
	{
		try
		{
			return _column_names.elementAt(nCol);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	public int getInt(String columnName) throws com.pelvera.db.commons.SQLException
	{
		try
		{
			// A null value becomes the text "null" in getString, so the parse fails and the error
			// comes back wrapped as the library's SQLException.
			return Integer.parseInt(getString(columnName));
		}
		catch (Exception e)
		{
			throw com.pelvera.db.commons.SQLException.createException(e);
		}
	}

	public byte[] getBytes(String columnName)
	{
		return null;
	}

	public Date getDate(String columnName)
	{
		return null;
	}

	public String getString(int columnIndex) throws com.pelvera.db.commons.SQLException
	{
		try
		{
			return (columnIndex > 0) ? String.valueOf(getValue(columnIndex)) : "";
		}
		catch (Exception e)
		{
			throw com.pelvera.db.commons.SQLException.createException(e);
		}
	}

	public String getString(String columnName) throws com.pelvera.db.commons.SQLException
	{
		try
		{
			return String.valueOf(getValue(columnName));
		}
		catch (Exception e)
		{
			throw com.pelvera.db.commons.SQLException.createException(e);
		}
	}

	public Object getValue(String Column) throws com.pelvera.db.commons.SQLException
	{
		try
		{
			// indexOf is case-sensitive and gives -1 for an unknown name, so the lookup becomes
			// index 0 and getValue(int) returns null.
			return getValue(_column_names.indexOf(Column) + 1);
		}
		catch (Exception e)
		{
			throw com.pelvera.db.commons.SQLException.createException(e);
		}
	}

	public Object getValue(int columnIndex) throws com.pelvera.db.commons.SQLException
	{
		//Fix para las columnas. Tenian que empezar en 1.
		columnIndex = columnIndex - 1;
		// Returns null when no row is current (the cursor starts at -1) or when the index is below
		// 1. An index past the row's length throws ArrayIndexOutOfBoundsException.
		if ((columnIndex >= 0) && _rows.containsKey(_currentPosition))
			return _rows.get(_currentPosition)[columnIndex];
		return null;
	}

	public boolean next() throws com.pelvera.db.commons.SQLException
	{
		try
		{
			// loadRows stores rows under consecutive keys from 0, so a missing next key means the
			// end, and the cursor then stays where it was.
			if (_rows.containsKey(_currentPosition + 1) == false)
			{
				_lastPos = _currentPosition;
				return false;
			}
			_currentPosition++;
			return true;
		}
		catch (Exception e)
		{
			throw com.pelvera.db.commons.SQLException.createException(e);
		}
	}

	public void setData(ByteArrayBuffer byteArrayBuffer) throws ParserConfigurationException, java.sql.SQLException, com.pelvera.db.commons.SQLException
	{
		if (byteArrayBuffer == null)
			return;
		// Decoded as ISO-8859-1, then re-encoded the same way so the parser sees the original bytes.
		String data_response = new String(byteArrayBuffer.buffer(), Charset.forName("ISO-8859-1")).trim();

		try
		{
			String xml_response = data_response;
			// Adding the prolog makes the parser decode the bytes as ISO-8859-1, matching how they
			// were turned into text above.
			if (data_response.startsWith("<?xml ") == false)
			{
				xml_response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
						+ data_response;
			}
			ByteArrayInputStream fileInputStream = new ByteArrayInputStream(xml_response.getBytes(Charset.forName("ISO-8859-1")));

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse external entities where the parser supports it
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// parse using builder to get DOM representation of the XML file
			db.isValidating();
			Document doc = db.parse(fileInputStream);
			fileInputStream.close();
			doc.getDocumentElement().normalize();

			org.w3c.dom.Node rootNode = null;
			NodeList groot = doc.getChildNodes();
			// Comments or processing instructions may come before the root, so the first element
			// node is chosen rather than the first child.
			for (int i = 0; i < groot.getLength(); i += 1)
			{
				if (groot.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
				{
					rootNode = groot.item(i);
					break;
				}
			}
			if (rootNode == null)
				throw new java.sql.SQLException("No data return.");

			if (rootNode.getNodeName().toLowerCase().equals("error"))
			{
				if (doc.getFirstChild().getFirstChild() != null)
					throw new java.sql.SQLException(
						doc.getFirstChild().getFirstChild().getNodeValue());
				else
					throw new java.sql.SQLException("Error desconocido.");
			}
			else
				loadRows( "R".compareToIgnoreCase(rootNode.getNodeName()) != 0 ? rootNode.getChildNodes(): groot);
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			//Si no es un XML, vemos si es esperado. Ya que puede ser un
			//valor directo que queremos usar en una operacion.
			addSingleValue(data_response);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds one row at key 0 with ID 1 and the raw text as VALUE. The column names are added only
	 * if absent, so a repeat call does not duplicate them.
	 */
	private void addSingleValue(String data_response)
	{
		String col = "ID";
		if ((_column_names.contains(col) == false))
		{	_column_names.addElement(col);
		}

		col = "VALUE";
		if ((_column_names.contains(col) == false))
		{	_column_names.addElement(col);
		}

		_rows.put(0, new Object[] { 1, data_response });
	}


	/**
	 * Each element child must be named R. A nak element (in any letter case) is turned into an
	 * SQLException carrying its dsc text, and any other name fails with "Connection error". Text
	 * nodes, such as whitespace between rows, are skipped.
	 */
	public void loadRows(NodeList rows) throws java.sql.SQLException, com.pelvera.db.commons.SQLException
	{
		if (rows == null)
			throw new java.sql.SQLException("No se devolvieron resultados.");
		boolean bFirstLoop = true;
		int nRow = 0;

		boolean bNeedVirtualID = false;
		for (int nRows = 0; nRows < rows.getLength(); nRows++)
		{
			org.w3c.dom.Node currentRow = rows.item(nRows);
			if (currentRow.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
			{
				if ("R".equals(currentRow.getNodeName()) == false)
				{
					//Error en el nodo.
					if ("nak".compareToIgnoreCase(currentRow.getNodeName()) != 0)
					{
						throw com.pelvera.db.commons.SQLException.createException(
								"Connection error");
					}
					else
					{
						NodeList childs = currentRow.getChildNodes();
						int nDes = 0;
						for (nDes = 0; nDes < childs.getLength(); nDes++)
						{
							if (childs.item(nDes).getNodeName()
									.compareToIgnoreCase("dsc") == 0)
								break;
						}
						// Sin nodo "dsc" se usa el segundo hijo
						if (nDes >= childs.getLength())
							nDes = 1;

						String description = (childs.item(nDes).getFirstChild() != null) ?
								StringUtils
									.SafeToString(childs.item(nDes).getFirstChild().getNodeValue()) :
									"Data Error.";
						throw new java.sql.SQLException(description);
					}
				}
				NodeList ncolumns = currentRow.getChildNodes();
				Vector<Object> _row = new Vector<Object>();
				// Only F elements become columns, and names are taken from the first row alone, so
				// every later row must list its fields in the same order.
				for (int n = 0; n < ncolumns.getLength(); n++)
				{
					if ((ncolumns.item(n).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) &&
							"F".equals(ncolumns.item(n).getNodeName()))
					{
						Object value = null;
						try
						{
							org.w3c.dom.Node nColumnName = ncolumns.item(n)
									.getAttributes().getNamedItem("N");
							org.w3c.dom.Node nColumnValue = ncolumns.item(n)
									.getAttributes().getNamedItem("V");
							org.w3c.dom.Node nColumnValueType = ncolumns.item(
									n).getAttributes().getNamedItem("T");
							// Value by T: a missing T leaves null and an empty T keeps the V text.
							// NC gives a Boolean, N gives an Integer, and N followed by more
							// characters gives a Double, so T="N",V="42" gives 42 and
							// T="N2",V="3.5" gives 3.5. Any other type keeps the text.
							if (nColumnValueType != null)
							{
								String sType = nColumnValueType.getNodeValue();
								if (TextUtils.isEmpty(sType))
									value = nColumnValue.getNodeValue();
								else if ("Z".equals(sType))
								{
									NodeList children = ncolumns.item(n).getChildNodes();
									// The child gets this set as its parent and reads the field's
									// own child nodes as its rows.
									CGSProxyResultSet cRS = new CGSProxyResultSet(this);
									this._childrs.add(cRS);
									cRS.loadRows(children);
									value = cRS;
								}
								else
								{
									if ("NC".equals(sType))
										value = Boolean.valueOf(StringUtils.ParseBoolValue(
												nColumnValue.getNodeValue(), false));
									else if (sType.startsWith("N"))
									{
										if (sType.length() > 1)
											value = Double.valueOf(NumberUtils
													.SafeToDouble(nColumnValue.getNodeValue()));
										else
											value = Integer.valueOf(NumberUtils
													.SafeToInt(nColumnValue.getNodeValue()));
									}
									else
										value = nColumnValue.getNodeValue();
								}
							}
							_row.addElement(value);

							if (bFirstLoop)
								_column_names.addElement(nColumnName.getNodeValue());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				// When the first row has no ID column, one is added at the end, and every row then
				// gets its row number as that value, so rows 0 and 1 get IDs 0 and 1.
				if ((bFirstLoop) && (_column_names.contains("ID") == false))
				{
					_column_names.addElement("ID");
					bNeedVirtualID = true;
				}
				if (bNeedVirtualID)
					_row.addElement(nRow);

				Object[] oRow = new Object[_row.size()];
				_row.copyInto(oRow);
				// nRow counts only R rows, so keys run 0, 1, 2 without gaps, as next and moveTo
				// expect.
				_rows.put(nRow, oRow);
				nRow++;
				bFirstLoop = false;
			}
		}
	}

	public boolean moveTo(int n) throws com.pelvera.db.commons.SQLException
	{
		try
		{
			// Positions are absolute and zero-based. A missing key leaves the cursor in place and
			// marks EOF.
			if (_rows.containsKey(n) == false)
			{
				_lastPos = _currentPosition;
				return false;
			}
			_currentPosition = n;
			return true;
		}
		catch (Exception e)
		{
			throw com.pelvera.db.commons.SQLException.createException(e);
		}
	}

	private int _cacheSize = 50;

	public Object getValue(String columnName, int ret_json) throws com.pelvera.db.commons.SQLException
	{
		// With a non-zero ret_json, nested result sets are returned as they are and other non-null
		// values as strings, so Integer 42 becomes "42".
		if (ret_json != 0)
		{
			Object val = getValue(columnName);
			if (val instanceof com.pelvera.db.commons.ResultSet)
				return val;
			else if (val != null)
			{
				return String.valueOf(val);
			}
			return null;
		}
		else
			return getValue(columnName);
	}

	public Object getValue(int columnIndex, int ret_json) throws com.pelvera.db.commons.SQLException
	{
		try
		{
			if (ret_json != 0)
			{
				Object val = getValue(columnIndex);
				if (val instanceof com.pelvera.db.commons.ResultSet)
					return val;
				else if (val != null)
				{
					return String.valueOf(val);
				}
				return null;
			}
			else
				return getValue(columnIndex);
		}
		catch (Exception e)
		{
			throw com.pelvera.db.commons.SQLException.createException(e);
		}
	}

	public CGSProxyResultSet(CGSProxyResultSet parent)
	{
		_parent = parent;
		_childrs = new Vector<com.pelvera.db.commons.ResultSet>();
	}
	/**
	 * Unlike the nested constructor, this one does not store the statement passed in, so _parent
	 * stays null for top-level sets.
	 */
	public CGSProxyResultSet(CGSProxyStatement parent)
	{
		_childrs = new Vector<com.pelvera.db.commons.ResultSet>();
	}
	private CGSProxyResultSet _parent;
	private Vector<com.pelvera.db.commons.ResultSet> _childrs;
	private Hashtable<Integer, Object[]> _rows = new Hashtable<Integer, Object[]>();
}
