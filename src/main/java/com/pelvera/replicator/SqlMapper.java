/*
 * Builds an in-memory map of field links between tables from the rows of the Rl table. Initialize
 * walks Rl one row at a time in ascending ID order and requires each row's T1, F1, T2 and F2 to be
 * non-empty. It optionally checks that both table.field pairs can be queried, then records the
 * link through MapField into a TableMapping keyed by the lowercased first table name. Callers then
 * fetch those mappings with GetTableMapping; mappings are only filled by Initialize, so it must
 * run on the same instance first.
 */
package com.pelvera.replicator;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.replicator.utils.DataUtils;

import java.util.Hashtable;

import xone.utils.StringUtils;

public class SqlMapper {

	/**
	 * Column used to filter the probe query in ValidateTableField.
	 */
	private String m_strRowIdField;
	/**
	 * Keyed by lowercased table name, so table lookups ignore case while field names inside each
	 * TableMapping do not.
	 */
	private Hashtable<String, TableMapping> m_lstMappings;

	public SqlMapper(String szRowIdField) {
		m_strRowIdField = szRowIdField;
		m_lstMappings = new Hashtable<String, TableMapping>();
	}

	public String getRowIdField() {
		return m_strRowIdField;
	}

	public void setRowIdField(String szRowIdField) {
		m_strRowIdField = szRowIdField;
	}

	/**
	 * Returns false only for a null connection. A malformed row or a failed validation throws, and
	 * a completed walk returns true.
	 */
	public boolean Initialize(Connection connection, boolean validate) throws Exception {
		ResultSet dbResults = null;

		if (null == connection)
			return false;

		long lLastId = 0;

		try {
			String szSQL;
			long lCurrentId;

			// Each pass asks for the smallest ID above the last one handled, so Rl is never loaded
			// whole. Example: for IDs 3 and 7 the passes find MIN>0 = 3, then MIN>3 = 7, then
			// nothing higher than 7, and the loop ends. IDs of 0 or below are never visited.
			while (true) {
				szSQL = String.format("SELECT MIN(ID) AS N FROM Rl WHERE ID >%d", lLastId);

				dbResults = connection.executeQuery(szSQL);
				if (dbResults == null)
					throw new Exception("Command Error. Select in RL failed.");

				lCurrentId = 0;
				if (dbResults.next()) {
					lCurrentId = DataUtils.RsReadLong(dbResults, "N");
					dbResults.close();
					dbResults = null;

					// A value not above the last ID, as when no higher row remains, ends the walk.
					if (lCurrentId <= lLastId)
						break;
				} else {
					dbResults.close();
					dbResults = null;
					break;
				}

				szSQL = String.format("SELECT * FROM Rl WHERE ID=%d", lCurrentId);
				dbResults = connection.executeQuery(szSQL);

				if (dbResults == null)
					throw new Exception("Command Error. Select row in RL failed.");

				// A row that is no longer there between the two queries is skipped, and the walk
				// moves on.
				if (dbResults.next()) {
					String szT1;
					String szF1;
					String szT2;
					String szF2;
					long lID;

					lID = DataUtils.RsReadLong(dbResults, "ID");
					szT1 = DataUtils.RsReadString(dbResults, "T1");
					if (!StringUtils.IsEmptyString(szT1)) {
						szF1 = DataUtils.RsReadString(dbResults, "F1");
						if (!StringUtils.IsEmptyString(szF1)) {
							szT2 = DataUtils.RsReadString(dbResults, "T2");
							if (!StringUtils.IsEmptyString(szT2)) {
								szF2 = DataUtils.RsReadString(dbResults, "F2");
								if (!StringUtils.IsEmptyString(szF2)) {
									// The result set is closed before validation runs further
									// queries on the same connection.
									dbResults.close();
									dbResults = null;

									if (validate) {
										if (!ValidateTableField(connection, szT1, szF1)) {
											szSQL = String.format("Registro %d del RL. La combinación %s.%s no es del todo correcta.", lID, szT1, szF1);
											throw new Exception(szSQL);
										}
										if (!ValidateTableField(connection, szT2, szF2)) {
											szSQL = String.format("Registro %d del RL. La combinación %s.%s no es del todo correcta.", lID, szT2, szF2);
											throw new Exception(szSQL);
										}
									}// if (validate) {

									// Creamos la relación
									MapField(szT1, szF1, szT2, szF2, "");
								} else {
									dbResults.close();
									dbResults = null;
									szSQL = String.format("Registro %d del RL. Falta F2.", lID);
									throw new Exception(szSQL);
								}
							} else {
								dbResults.close();
								dbResults = null;
								szSQL = String.format("Registro %d del RL. Falta T2.", lID);
								throw new Exception(szSQL);
							}
						} else {
							dbResults.close();
							dbResults = null;
							szSQL = String.format("Registro %d del RL. Falta F1.", lID);
							throw new Exception(szSQL);
						}
					} else {
						dbResults.close();
						dbResults = null;
						szSQL = String.format("Registro %d del RL. Falta T1.", lID);
						throw new Exception(szSQL);
					}
				}// if (dbResults.next()) {

				lLastId = lCurrentId;

			}// while (true) {
		}// try
		finally {
			// Closes a result set left open when an exception escaped mid-loop.
			if (null != dbResults) {
				try {
					dbResults.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Adds table1.field1 -> table2.field2 to table 1's TableMapping, creating that mapping on
	 * first use. Any failure is rethrown with the four names prepended to its message.
	 */
	private void MapField(String szTable1, String szField1, String szTable2, String szField2, String szConditionField) throws Exception {
		try {

			String szTable1L = szTable1.toLowerCase();

			TableMapping table1Mapping;

			if (!m_lstMappings.containsKey(szTable1L)) {
				table1Mapping = new TableMapping();
				m_lstMappings.put(szTable1L, table1Mapping);
			} else
				table1Mapping = m_lstMappings.get(szTable1L);

			table1Mapping.AddFieldMapping(szField1, szTable2, szField2, szConditionField);
		} catch (Exception exc) {
			String szError = String.format("Error creando el mapeo para %s.%s ->%s.%s", szTable1, szField1, szTable2, szField2);
			throw new Exception(szError + " " + exc.getMessage());
		}
	}

	private void MapField(String szTable1, String szField1, String szTable2, String szField2) throws Exception {
		MapField(szTable1, szField1, szTable2, szField2, null);
	}

	private boolean ValidateTableField(Connection connection, String szTable, String szField) {
		ResultSet dbResults = null;
		String szSQL;

		try {
			// Probes with a literal row id value. The rows returned do not matter, only whether
			// the database accepts the table and column names.
			szSQL = String.format("SELECT %s FROM %s WHERE %s='ROWID-PA-PROBAR'", szField, szTable, m_strRowIdField);
			dbResults = connection.executeQuery(szSQL);
			if (dbResults == null)
				return false;

			dbResults.close();
			dbResults = null;
		} catch (Exception exc) {
			exc.getMessage();
			return false;
		} finally {
			if (null != dbResults) {
				try {
					dbResults.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Returns null for a table with no recorded links; a null name throws from toLowerCase.
	 */
	public TableMapping GetTableMapping(String szTable) {
		String szTableKey = szTable.toLowerCase();
		if (!m_lstMappings.containsKey(szTableKey))
			return null;

		return m_lstMappings.get(szTableKey);
	}
}
