/*
 * Integer codes for statement kinds, with -1 marking an error.
 */
package com.pelvera.android.sqlparser;

public class SqlType
{
	public static final int
	SQLTYPE_UNKNOWN = 0,
	SQLTYPE_INSERT = 1,
	SQLTYPE_DELETE = 2,
	SQLTYPE_UPDATE = 3,
	SQLTYPE_SELECT = 4,
	SQLTYPE_ERROR = -1;
}
