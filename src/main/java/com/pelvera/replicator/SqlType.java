/*
 * Integer codes marking a SQL statement as insert, delete, update, or -1 for error.
 */
package com.pelvera.replicator;

public class SqlType {

	public static final int SQLTYPE_ERROR = -1;
	public static final int SQLTYPE_INSERT = 1;
	public static final int SQLTYPE_DELETE = 2;
	public static final int SQLTYPE_UPDATE = 3;

}
