/*
 * An in-memory ResultSet filled by setData from an XML payload. Each element under the root
 * becomes a row, and its F children supply the values from attribute V and, on the first row only,
 * the column names from attribute N. Rows are stored by 0-based row number, and a cursor starting
 * at -1 moves with next or moveTo. Column indexes are 1-based, and name access maps a name to its
 * position. EOF becomes true only after a move has failed.
 */
package com.jaltemex.db.impl.gps;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xone.utils.ByteArrayBuffer;

public class CGSGPSResultSet implements ResultSet {
	
	/**
	 * Column order: the entry at index i is column i+1.
	 */
	private Vector<String> _column_names = new Vector<String>();
	private int _currentPosition = -1;
	private Hashtable<Integer, String[]> _rows = new Hashtable<Integer, String[]>();
	/**
	 * Starts at a value the cursor never takes through next, so EOF stays false until a move
	 * fails.
	 */
	private int _lastPos = -1000;

	@Override
	public boolean EOF() throws SQLException {
		// With rows 0 and 1, next reaches 0 and then 1, and the third call fails and records 1, so
		// EOF is true while the cursor still sits on row 1. A failed moveTo also sets EOF without
		// moving the cursor.
		return _lastPos == _currentPosition;
	}

	@Override
	public void close() throws SQLException {
		// Clears rows and names but keeps the containers, so setData can fill the object again.
		try {
			if (_rows != null)
				_rows.clear();
			
			if (_column_names != null)
				_column_names.removeAllElements();
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public int getColumnCount() {
		try {
			return _column_names.size();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	@Override
	public int[] getColumnTypes() {
		return null;
	}

	@Override
	public String getColumnName(int nColumnIndex) {
		try {
			return _column_names.elementAt(nColumnIndex);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	@Override
	public byte[] getBytes(String sColumnName) throws SQLException {
		return null;
	}

	@Override
	public Date getDate(String sColumnName) throws SQLException {
		return null;
	}

	@Override
	public int getInt(String sColumnName) throws SQLException {
		try {
			// A missing value reaches this method as the text "null" through getString, fails to
			// parse, and is rethrown as SQLException.
			return Integer.parseInt(getString(sColumnName));
		} catch(Exception e) {
			throw SQLException.createException(e);
		}	
	} 

	@Override
	public String getString(int nColumnIndex) throws SQLException {

		try {
			// Index 0 or a negative index returns "" instead of failing.
			if (nColumnIndex > 0) {
				return String.valueOf(getValue(nColumnIndex));
			} else {
				return "";
			}
		} catch (Exception e) {
			throw SQLException.createException(e);
		}
	
	}

	@Override
	public String getString(String sColumnName) throws SQLException {
		try {
			return String.valueOf(getValue(sColumnName));
		} catch (Exception e) {
			throw SQLException.createException(e);
		}
	}

	public String getValue(String sColumnName) throws SQLException {
		try {
			// Names compare with equals, so they are case-sensitive. An unknown name gives indexOf
			// -1, which becomes index 0, and getValue(0) returns null.
			int nColPosition = _column_names.indexOf(sColumnName);
			return getValue(nColPosition + 1);
		} catch (Exception e) {
			throw SQLException.createException(e);
		}
	}
	
	@Override
	public String getValue(String sColumnName, int nType) throws SQLException {
		if (nType != 0) {
			return getString(sColumnName);
		}
		return getValue(sColumnName);
	}
	
	public String getValue(int nColumnIndex) throws SQLException {
        if (nColumnIndex > 0) {
            int nColumnIndexValidated = nColumnIndex-1;

            try {
                // When no row exists at the cursor, for example before the first next, null is
                // returned. An index past the row's length throws and is wrapped.
                if (_rows.containsKey(_currentPosition)) {
                    String[] rowData = _rows.get(_currentPosition);
                    return rowData[nColumnIndexValidated];
                } else {
                    return null;
                }
            } catch(Exception e) {
                throw SQLException.createException(e);
            }
        } else {
            return null;
        }
	}
	
	@Override
	public String getValue(int nColumnIndex, int nType) throws SQLException {
		// A nonzero type returns the string form, in which null becomes "null"; type 0 returns the
		// raw value, which may be null.
		if (nType != 0) {
			return getString(nColumnIndex);
		}
		return getValue(nColumnIndex);
	}
	
	@Override
	public boolean moveTo(int nIndex) throws SQLException {
		try {
			// Jumps to an absolute 0-based row number; on failure the cursor stays where it is.
			if (_rows.containsKey(nIndex)) {	
				_currentPosition = nIndex;
				return true;
			} else {
				_lastPos = _currentPosition;
				return false;
			}
		} catch(Exception e) {
			throw SQLException.createException(e);
		}
	}

	@Override
	public boolean next() throws SQLException{
		try {
			// setData numbers rows from 0 without gaps, so next walks every row in order.
			if (_rows.containsKey(_currentPosition + 1)) {	
				_currentPosition++;
				
				return true;
			} else{
				_lastPos = _currentPosition;
				return false;
			}
		} catch(Exception e) {
			throw SQLException.createException(e);
		}
	}
	
	public void setData(ByteArrayBuffer babResponse){
		try{
			String columnName = "";
			
			// Old data is cleared first, so a null buffer leaves an empty result.
			if (_rows != null)
				_rows.clear();
			
			if (_column_names != null)
				_column_names.clear();
			
			if (babResponse==null)
				return;
			
			// A declaration is prepended, so the payload must not carry its own: a second
			// declaration after the first makes the parse fail.
			String startAnd = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
			String xmlData = startAnd + new String(babResponse.toByteArray(),"ISO-8859-1");
			xmlData = xmlData.trim();
			
		    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		    InputStream input = new ByteArrayInputStream(xmlData.getBytes("ISO-8859-1"));
		    Document doc = null;
		    try {
		    	doc = docBuilder.parse(input);
		    } finally {
		    	Utils.closeSafely(input);
		    }
		    
		    // Merges adjacent text nodes before the tree is walked.
		    doc.getDocumentElement().normalize();
		    Node rootNode = doc.getFirstChild();
		    
		    NodeList listElements = rootNode.getChildNodes();

		    // Set on the first row when no "ID" column exists; then every row gets its index appended
		    boolean bAddId = false;
		    int nRow = 0;

		    for (int i=0; i<listElements.getLength();i++) {
		    	Node modifiedNode = listElements.item(i);
		    	// Skips text such as whitespace between row elements.
		    	if (modifiedNode.getNodeType() != Node.ELEMENT_NODE)
		    		continue;
		    	
		    	NodeList rowNodes = modifiedNode.getChildNodes();
		    			    	
		    	ArrayList<String> indexes = new ArrayList<String>();
		    	
		    	for (int j=0;j<rowNodes.getLength();j++){
		    		String nodeName = rowNodes.item(j).getNodeName();
		    		
		    		if (!"F".equals(nodeName))
		    			continue;
		    		
		    		// An F without a V attribute throws before anything is added and is silently
		    		// dropped.
		    		try {
		    			Node attNameCol = rowNodes.item(j).getAttributes().getNamedItem("N");
		    			Node attValueCol = rowNodes.item(j).getAttributes().getNamedItem("V");
		    			
		    			indexes.add(attValueCol.getNodeValue());

		    			// Names come only from the first row; later rows are read by position
		    			// against them.
		    			if (nRow == 0) {
		    				columnName = attNameCol.getNodeValue();

		    				_column_names.addElement(columnName);
		    			}
		    	    } catch (Exception ex) {
		    	    	
		    	    }
		    	} 
		    	
		    	// If the first row has no "ID" column, a synthetic one is appended and every row
		    	// gets its row number as the value: rows 0, 1 and 2 get "0", "1" and "2".
		    	if (nRow == 0 && !_column_names.contains("ID")) {
		    		_column_names.addElement("ID");
		    		bAddId = true;
		    	}
		    	
		    	if (bAddId)	
		    		indexes.add(String.valueOf(nRow));
	    	
		    	String[] values = indexes.toArray(new String[indexes.size()]);
		    	// The post-increment stores this row under the current number and then moves to
		    	// the next one.
		    	_rows.put(nRow++, values);
		    }
			
		} catch(Exception e) {
			// A parse failure is printed, and the rows stored before the failure remain.
			e.printStackTrace();
		}
	}
	
}
