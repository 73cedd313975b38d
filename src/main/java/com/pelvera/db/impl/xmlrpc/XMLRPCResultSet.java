/*
 * Turns a decoded XML-RPC response (a map, a string or nested object arrays) into a cursor-style
 * ResultSet. The constructor hands the response to createResultsetFromResult, which throws an
 * SQLException for a non-empty "error" entry and otherwise picks a builder by shape: a single
 * string, an array of maps, a plain map, or nested arrays laid out by the connection's level list
 * and FLAG_DATA_* bits. The array builders fill the shared _dataRows scratch list through
 * addValueToResultSet, and createRowContent then copies it into _rows with a 1-based ID column
 * appended. Nested arrays become child XMLRPCResultSet cells, usually one level deeper. Callers
 * step with next() or moveTo() and read cells by 1-based index or by column name.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class XMLRPCResultSet implements ResultSet {
	/**
	 * Bit set of XMLRPCConnection.FLAG_DATA_* values that chooses how arrays are laid out; it is
	 * passed on to child result sets, except where a child is forced to FLAG_DATA_COLUMN.
	 */
	private int _flags;
	/**
	 * Nesting depth: 0 for the top result and one more for each array-derived child; it is
	 * compared against the connection's level settings.
	 */
	private int _level;
	/**
	 * Position of this result set within its parent's array, set only by the five-argument
	 * constructor; a non-zero value together with FLAG_DATA_ROWARRAY selects the row-array layout.
	 */
	private int _ResultSetIndex;
	
	/**
	 * Rows are built right away; a null or unrecognised result leaves an empty set whose first
	 * next() returns false.
	 */
	public XMLRPCResultSet(XMLRPCStatement stmt, Object result, int flags, int level) throws SQLException {
		this._ResultSetIndex = 0;
		this._lastPos = -1000;
		this._column_names = new Vector<String>();
		this._currentPosition = -1;
		this._rows = new Hashtable<Integer, Object[]>();
		this._stmt = stmt;
		this._flags = flags;
		this._level = level;
		createResultsetFromResult(result);
	}
	
	/**
	 * ResultSetIndex is stored before the rows are built because createRowContent reads it to pick
	 * a layout.
	 */
	public XMLRPCResultSet(XMLRPCStatement stmt, Object result, int flags, int level, int ResultSetIndex) throws SQLException {
		this._ResultSetIndex = 0;
		this._lastPos = -1000;
		this._column_names = new Vector<String>();
		this._currentPosition = -1;
		this._rows = new Hashtable<Integer, Object[]>();
		this._ResultSetIndex = ResultSetIndex;
		this._stmt = stmt;
		this._flags = flags;
		this._level = level;
		createResultsetFromResult(result);
	}
	
	
	private XMLRPCStatement _stmt;
	/**
	 * Cursor value at which the last failed next() or moveTo() happened; the initial -1000 never
	 * equals a cursor value, so EOF() stays false until a move fails.
	 */
	private int _lastPos;
	private Vector<String> _column_names;
	/**
	 * Key of the current row in _rows; -1 means before the first row.
	 */
	private int _currentPosition; 
	/**
	 * Rows keyed by 0-based position; next() tries keys one at a time and stops at the first gap,
	 * so the builders keep the keys contiguous.
	 */
	private Hashtable<Integer,Object[]> _rows;
		 
	
	/**
	 * True only while the cursor has not moved since a failed next() or moveTo(); an empty set
	 * reports false until next() has been called once.
	 */
	public boolean EOF(){
		return (_lastPos == _currentPosition);
	} 
	
	/**
	 * After this, reads at any position return "" or null because no row key remains.
	 */
	public void close() throws SQLException {
		try{			
			_rows.clear();
			_column_names.removeAllElements();
		}catch (Exception ex){
			throw SQLException.createException(ex);
		} 
		
	}

	@Override
	public int getColumnCount(){
		return _column_names.size();
	}

	@Override
	public String getColumnName(int index){
		return _column_names.elementAt(index);
	}
	
	@Override
	public int getInt(String columnName) throws SQLException {
		try {
			return Integer.parseInt(getString(columnName));
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public String getString (int index) throws SQLException {
		try {
			if (index > 0) {
				index -=1;
				if (_rows.containsKey(_currentPosition)){
					Object[] _row = _rows.get(_currentPosition);
					Object _v = _row[index];
					 if (_v != null){
						 return String.valueOf(_row[index]);
					 }else{
						 return null;
					 }					 
				}
			}
			return "";
		} catch (Exception ex) {			
			throw SQLException.createException(ex);
		}
		
	}

	@Override
	public String getString (String columnName) throws SQLException{
		try{
			// indexOf returns -1 for an unknown name, which becomes index 0 and so yields "".
			int index = _column_names.indexOf(columnName);
			return getString(index+1);
		}catch (Exception ex){
			try {
				throw SQLException.createException(ex);
			} catch (Exception ex2) {
				throw SQLException.createException(ex2);
			}
		}
		
		
	}

	public Object getValue(String columnName) throws SQLException{
		try{
			// An unknown name maps to index 0, so the result is null.
			int index = _column_names.indexOf(columnName);
			return getValue(index+1);
		}catch (Exception ex){
			throw SQLException.createException(ex);
		}
	}


	public Object getValue(int index) throws SQLException  {
		// An index of 0 or less, or no current row, gives null; an index past the row's end
		// throws, wrapped as SQLException.
		if (index > 0){
			index -=1;
			 try{
				if (_rows.containsKey(_currentPosition)){
					return _rows.get(_currentPosition)[index];
				}
			} catch (Exception ex) {			
				throw SQLException.createException(ex);
			}
		}
		return null;
	}
	
	@Override
	public boolean next() throws SQLException{
		try{
			if (_rows.containsKey(_currentPosition+1)){
				_currentPosition++;
				return true;
			}else{
				// Records where the failure happened so that EOF() becomes true; the cursor stays
				// on the last row.
				_lastPos = _currentPosition;
				return false;
			}
		}catch (Exception ex){
			throw SQLException.createException(ex);
		}	
	}
	
	@Override
	public byte[] getBytes(String columnName){
		return null;
	}
	
	@Override
	public Date getDate(String columnName){
		return null;
	}

	@Override
	public int[] getColumnTypes() {
		return null;
	}

	@Override
	public Object getValue(String columnName, int columnType)  throws SQLException {
		// Types 0 and 3 return the raw cell, which may be a child XMLRPCResultSet; type 1 and
		// every other type return its string form.
		switch (columnType)
		{
			default:
				return getString(columnName);
			case 0:
				return getValue(columnName);
			case 1:
				return getString(columnName);
			case 3:
				return getValue(columnName);
		}
		
	}

	@Override
	public Object getValue(int index, int columnType)  throws SQLException  {
		switch (columnType)
		{
			default:
				return getString(index);
			case 0:
				return getValue(index);
			case 1:
				return getString(index);
			case 3:
				return getValue(index);
		}
	}

	//Metodos auxiliares para creacion del ResultSet
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createResultFromString(int index, String result, Hashtable rows, Vector column_names){		
		// Builds a one-row, two-column set: the text under "##0" and its 1-based ID stored as a
		// String. Column names are added only for index 0; for example, "ok" gives names [##0, ID]
		// and row ["ok", "1"].
		if (index == 0)
		{
			column_names.addElement("##0");
			column_names.add("ID");
		}
		Vector _result = new Vector();
		_result.add(result);
		_result.add(String.valueOf(index+1));
		Object[] _row = new Object[_result.size()];
		_result.copyInto(_row);
		rows.put(index, _row);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int addColumnNames(int cellIndex, Vector column_names){
		if (cellIndex >= column_names.size()){
			int addAt = column_names.size();
			if (column_names.size() > 0)
			{
				if (TextUtils.equals("ID", (String)column_names.get(column_names.size()-1)))
				{
					addAt = column_names.size()-1;
				}
			}
			column_names.add(addAt, "##" + cellIndex);
			cellIndex++;
		}
		return cellIndex;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void addValueToResultSet(List _dataRows, Vector column_names, Object value, int cellIndex, int rowIndex) throws SQLException{
		if (_dataRows == null) _dataRows = new ArrayList<Vector<Object>>();
		if (column_names == null) column_names = new Vector();
		Vector _result;
		// An existing row vector is reused so that builders can fill a row column by column;
		// otherwise a new vector is appended to the end of the list.
		if (rowIndex < _dataRows.size()){
			_result = (Vector) _dataRows.get(rowIndex);
		}else{
			_result = new Vector<Object>();
			_dataRows.add(_result);
		}
		addColumnNames(cellIndex, column_names);

		Object val = value;
		// Array values become a child result set one level deeper, so a cell holds that result set
		// instead of the raw array.
		if (val instanceof Object[]){
			val = new XMLRPCResultSet( _stmt, value, _flags, _level + 1);
		}

		// A cell that already exists is overwritten; otherwise the value is appended at the end of
		// the row vector.
		if ( cellIndex < _result.size()){
			_result.set(cellIndex, val);
		}else{
			_result.add(val);
		}
	}

	private boolean checkIfisInLevel(int currentLevel, String[] levels, int idx){
		// Returns true only when levels[idx] parses as an integer equal to currentLevel; a null
		// list, a short list or an unparsable entry all give false.
		if (levels == null) return false;
		if (levels.length <= idx) return false;
		try
		{
			Integer currLevel = Integer.valueOf(levels[idx]);
			return currLevel.equals(currentLevel);
		}
		catch (Exception ignore){ return false; }
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createContentFromDescription(Object[] _datos, Vector column_names) throws SQLException{
		for (int column=0; column < _datos.length; column++){
			if (_datos[column] instanceof Object[]){
				if (checkIfisInLevel(_level, _stmt._cnn._levelList, column) == true)
				{
					Object[] _columna = (Object[]) _datos[column];
					for (int row=0; row < _columna.length; row++)
					{
						if (_columna[row] instanceof Object[])
						{
							Object [] _rows = (Object[]) _columna[row];
							for (int cell=0; cell < _rows.length; cell++)
							{
								// Each cell of the inner array goes into its own position in the row.
								addValueToResultSet(_dataRows, column_names, _rows[cell], cell, row);
							}
						}else
						{
							addValueToResultSet(_dataRows, column_names, _columna[row], column, row);
						}
					}
				}else{
					Object[] _columna = (Object[]) _datos[column];
					for (int row=0; row < _columna.length; row++)
					{
						if (_columna[row] instanceof Object[]){
							XMLRPCResultSet _rsInt = new XMLRPCResultSet( _stmt, (Object[])_columna[row], _flags, _level + 1);
							addValueToResultSet(_dataRows, column_names, _rsInt, column, row);
						}else
						{
							addValueToResultSet(_dataRows, column_names, _columna[row], column, row);
						}
					}
				}
			}else{
				addValueToResultSet(_dataRows, column_names, _datos[column], column, 0);
			}

		}
	}

	/**
	 * Scratch list of row vectors, indexed by row number, filled by the layout builders;
	 * createRowContent clears it before each build and then copies it into _rows.
	 */
	private ArrayList<Vector<Object>> _dataRows;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createRowContentFromColumnArray(Integer index, Object[] _datos, Hashtable _rows, Vector column_names) throws SQLException{
		int currentDataIndex = 0;
		boolean lastIsEmpty = false;

		for (int column=0; column < _datos.length; column++){
			if (_datos[column] instanceof Object[]){
				// This branch covers a flat array (one with no nested arrays) when
				// FLAG_DATA_ONELEVEL is not set.
				if ((checkIfLastLevel((Object[])_datos[column]) == true) && ((_flags & XMLRPCConnection.FLAG_DATA_ONELEVEL) <= 0)){
					Object[] _columna = (Object[]) _datos[column];


					// String.valueOf turns a null element into "null", which counts as non-empty,
					// so only an empty-string element produces an empty child.
					if (_columna.length == 1 && _level == 0)
					{
						Object _currentValue = _columna[0];
						String _cellValue = String.valueOf(_currentValue);
						if ((_currentValue instanceof Object[]) || !(TextUtils.isEmpty(_cellValue)))
						{
							XMLRPCResultSet _rsInt = new XMLRPCResultSet( _stmt, _datos[column], _flags, _level + 1);
							addValueToResultSet(_dataRows, column_names, _rsInt, currentDataIndex, 0);
						}else
						{
							XMLRPCResultSet _rsInt = new XMLRPCResultSet( _stmt, null, _flags, _level + 1);
							addValueToResultSet(_dataRows, column_names, _rsInt, currentDataIndex, 0);
						}
						currentDataIndex++;
						lastIsEmpty = true;
					}else{
						// After an earlier stored column, a flat top-level array becomes a child
						// with FLAG_DATA_COLUMN, so the child is built by the row-array builders.
						if ((_level == 0) && (lastIsEmpty)){
							XMLRPCResultSet _rsInt = new XMLRPCResultSet( _stmt, _columna, XMLRPCConnection.FLAG_DATA_COLUMN, _level + 1);
							addValueToResultSet(_dataRows, column_names, _rsInt, currentDataIndex, 0);
							currentDataIndex++;
						}else{
							// Otherwise the array is written as row number column, with element
							// row going into cell row; for example, element 2 = [a,b] fills row 2
							// as [a,b].
							for (int row=0; row < _columna.length; row++){
								addValueToResultSet(_dataRows, column_names,_columna[row], row, column);
							}
						}
					}
				} else
				{
					// Arrays that contain nested arrays, or any array when FLAG_DATA_ONELEVEL is
					// set, become one child in the next column of row 0.
					Object[] _columna = (Object[]) _datos[column];

					// True only for a top-level one-element array holding an empty string, which
					// becomes an empty child.
					if (_columna.length == 1 && _level == 0 && (!((_columna[0] instanceof Object[]) || !(TextUtils.isEmpty(String.valueOf(_columna[0])))))){
						XMLRPCResultSet _rsInt = new XMLRPCResultSet(_stmt, null,_flags, _level + 1);
						addValueToResultSet(_dataRows, column_names, _rsInt, currentDataIndex, 0);
						currentDataIndex++;
					}else{
						// The child gets its position as ResultSetIndex, which can switch it to
						// the row-array layout.
						XMLRPCResultSet _rsInt = new XMLRPCResultSet(_stmt, _datos[column], _flags, _level + 1, column);
						addValueToResultSet(_dataRows, column_names, _rsInt, currentDataIndex, 0);
						currentDataIndex++;
						lastIsEmpty = true;
					}
				}
			}
			else{
				addValueToResultSet(_dataRows, column_names, _datos[column], currentDataIndex, 0);
				currentDataIndex++;
				lastIsEmpty = true;
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createRowContentFromRowArray(Object[] _datos, Hashtable _rows, Vector column_names) throws SQLException{
		int currentDataIndex = 0;

		for (int row=0; row < _datos.length; row++){
			if (_datos[row] instanceof Object[]){
				Object[] _filas = (Object[]) _datos[row];
				for (int cell=0; cell < _filas.length; cell++)
				{
					if (_filas[cell] instanceof Object[])
					{
						Object [] _cols = (Object[]) _filas[cell];
						for (int rCell=0; rCell < _cols.length; rCell++)
						{
							addValueToResultSet(_dataRows, column_names, _cols[rCell], currentDataIndex+rCell, cell);
						}
						if (cell == _filas.length-1) currentDataIndex = currentDataIndex + _cols.length;
					}else
					{
						addValueToResultSet(_dataRows, column_names, _filas[cell], currentDataIndex, cell);
						if (cell == _filas.length-1) currentDataIndex++;
					}
				}
			}else
			{
				// When _data_row_in_level is at most _level, each top-level scalar is its own row
				// in column 0; otherwise scalars line up as columns of row 0.
				if (_stmt._cnn._data_row_in_level <= _level)
				{
					addValueToResultSet(_dataRows, column_names, _datos[row], 0, row);
				}else
				{
					addValueToResultSet(_dataRows, column_names, _datos[row], currentDataIndex, 0);
					currentDataIndex++;
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createRowContentLevelRowArray(Integer index, Object[] _datos, Hashtable _rows, Vector column_names) throws SQLException{
		int currentDataIndex = 0;

		for (Object _data: _datos){
			if (_data instanceof Object[]){
				XMLRPCResultSet _rsInt = new XMLRPCResultSet( _stmt, _data, _flags, _level + 1);
				addValueToResultSet(_dataRows, column_names, _rsInt, currentDataIndex, 0);
				currentDataIndex++;
			}else{
				addValueToResultSet(_dataRows, column_names, _data, currentDataIndex, 0);
				currentDataIndex++;
			}
		}

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createRowContent(Integer index, Object[] _datos, Hashtable _rows, Vector column_names) throws SQLException{
		if (_datos == null) return;
		if (_rows == null) _rows = new Hashtable<Integer, Object[]>();
		if (column_names == null) column_names = new Vector<String>();
		if (_dataRows == null) {
			_dataRows = new ArrayList<Vector<Object>>();
		}else
		{
			_dataRows.clear();
		}

		// Dispatch order: a level list wins over the flags, then FLAG_DATA_COLUMN, then
		// FLAG_DATA_ROWARRAY, which is used only for a child with a non-zero ResultSetIndex; the
		// column-array builder is the fallback.
		if(_stmt._cnn._levelList != null)
		{
			createContentFromDescription(_datos, column_names);
		} else {
			if ((_flags & XMLRPCConnection.FLAG_DATA_COLUMN) > 0)
			{
				// A FLAG_DATA_COLUMN set below the connection's _data_in_level keeps every element
				// in one row.
				if (_level < _stmt._cnn._data_in_level)
				{
					createRowContentLevelRowArray(index, _datos, _rows, column_names);
				}
				else
				{
					createRowContentFromRowArray(_datos, _rows, column_names);
				}
			}else{
				if ((_ResultSetIndex !=0) && ((_flags & XMLRPCConnection.FLAG_DATA_ROWARRAY) != 0))
				{
					createRowContentFromRowArray(_datos, _rows, column_names);
				}else{
					createRowContentFromColumnArray(index, _datos, _rows, column_names);
				}
			}
		}

		for (int current = 0; current < _dataRows.size(); current++)
		{
			Vector _result = _dataRows.get(current);
			// Each non-empty row gets its 1-based ID as an Integer at its end, and "ID" is added
			// to the names once; empty rows are stored as empty arrays with no ID.
			if (_result.size() > 0)
			{
				if( (column_names.size() > 0) && (!column_names.contains("ID"))){
					column_names.add("ID");
				}
				_result.add(current+1);
			}
			Object[] _row = new Object[_result.size()];
			_result.copyInto(_row);
			_rows.put(current, _row);
		}

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createContentFromMap(Map map) throws SQLException{
		Iterator _iterator = map.entrySet().iterator();
		if(_rows == null)_rows = new Hashtable<Integer, Object[]>();
		if(_column_names == null)_column_names = new Vector<String>();

		String _name;
		Object _value;
		List _rows_list = new ArrayList();

		while (_iterator.hasNext()) {
			Map.Entry _item = (Map.Entry) _iterator.next();
			_name = (String)_item.getKey();
			_value = _item.getValue();
			if (_value != null){
				// An Object[] becomes a child result set at the same level (no +1), unlike the
				// nested arrays elsewhere.
				if (_value instanceof Object[]) {
					_value = new XMLRPCResultSet(_stmt,  _value, _flags, _level);
				}
			}
			_column_names.add(_name);
			_rows_list.add(_value);
		}
		_rows.put(0, _rows_list.toArray());
	}



	private boolean checkIfLastLevel(Object[] _obj){
		// A null array, or one with no array elements, counts as the last level.
		if (_obj == null) return true;
		for (Object _item : _obj){
			if (_item instanceof Object[]) return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private void createResultFromArray(Object result, Hashtable _rows, Vector column_names) throws SQLException{
		if (result == null) return;
		if (_rows == null) _rows = new Hashtable<Integer, Object[]>();
		if (column_names == null) column_names = new Vector<String>();

		if (result instanceof Object[] ) {
			Object[] _datos = (Object[]) result;
			if (isMapArray(_datos)){
				createContentRowsFromMap(_datos);
			}else{
				createRowContent(0, _datos, _rows, column_names);
			}
		}
		else {
			createResultFromString(0, String.valueOf(result), _rows, column_names);
		}
	}

	private boolean isMapArray(Object[] _datos){
		// An empty array passes this test, so it produces a result with no rows and no columns.
		for (Object _row : _datos){
			if ((_row != null) && (!(_row instanceof Map<?,?>))){
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createContentRowsFromMap(Object[] result) throws SQLException{
		if (_column_names == null){
			_column_names = new Vector<String>();
		}else	{
			_column_names.clear();
		}

		if(_rows == null){
			_rows = new Hashtable<Integer, Object[]>();
		}else{
			_rows.clear();
		}
		int current = 0;
		for (Object _row : result){
			Map map =  (Map) _row;
			Iterator _iterator =  map.entrySet().iterator();
			String _name;
			Object _value;
			List _rows_list = new ArrayList();

			while (_iterator.hasNext()) {
				Map.Entry _entry = (Map.Entry) _iterator.next();
				_name = (String)_entry.getKey();
				_value = _entry.getValue();
				if (_value instanceof java.lang.Object[]) {
					java.lang.Object[] _obj = (java.lang.Object[]) _value;
					_value = new XMLRPCResultSet(_stmt,  _obj, _flags, _level);
				}
				if (!(_column_names.contains(_name))) {
					_column_names.add(_name);
				}
				_rows_list.add(_value);

			}
			_rows.put(current, _rows_list.toArray());
			current++;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void processErrorStruct(Object _error) throws SQLException{

		if (_error != null){

			StringBuilder _errorSQL = new StringBuilder();
			if (_error instanceof Object[]){
				Object [] _objs = (Object[]) _error;
				for (int x=0; x<_objs.length; x++){
					if (x > 0) _errorSQL.append("\n");
					_errorSQL.append(_objs[x]);
				}
			}else{
				_errorSQL.append(_error);
			}

			String _strError;
			_strError = _errorSQL.toString().trim();
			if (!TextUtils.isEmpty(_strError)){
				throw SQLException.createException(_strError);
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void createResultsetFromResult(Object result) throws SQLException{
		if (result == null) return;
		if (result instanceof Map<?,?>){
			Map _response = (Map)result;
			// The error check comes first, so a failing call throws before any data is built.
			if (_response.containsKey("error")){
				Object _errorValue = _response.get("error");

				if (_errorValue != null){
					processErrorStruct(_errorValue);
				}
			}

			// With a "datos" key only that entry is read; without it the whole map, including any
			// blank "error" entry, becomes one row.
			if (_response.containsKey("datos")){
				Object _resultValue = _response.get("datos");
				if (_resultValue instanceof String) createResultFromString(0, (String)_resultValue, _rows, _column_names);
				else createResultFromArray(_resultValue, _rows, _column_names);
			}else{
				createContentFromMap(_response);
			}

		}		
		else if (result instanceof String) {
			createResultFromString(0, (String)result, _rows, _column_names);
		}
		else if (result instanceof Object[]) {
			createResultFromArray(result, _rows, _column_names);
		}
	}

	@Override
	public boolean moveTo(int pos) throws SQLException {
		try{
			if (_rows.containsKey(pos)){
				_currentPosition = pos;
				return true;
			}else{
				_lastPos = _currentPosition;
				return false;
			}
		}catch (Exception ex){
			throw SQLException.createException(ex);
		}	
	}


}
