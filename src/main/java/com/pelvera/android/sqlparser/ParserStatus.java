package com.pelvera.android.sqlparser;

/* In order to properly parse the query like SQL syntax, which
is context sensitive, there some states which the parser must
hold. Those states are declared below.
*/
public class ParserStatus
{
	/**
	 * Each value is a distinct parser state; the numbers only need to stay unique, since states
	 * are compared as plain ints.
	 */
	static final int 
	
	PARSER_KEYWORD							= 0,
	PARSER_COMPLETE							= 1,
	PARSER_DELETE_EXPECTING_FROM			= 2,
	PARSER_DELETE_EXPECTING_TABLE			= 3,
	PARSER_DELETE_EXPECTING_WHERE			= 4,
	PARSER_DELETE_WHERE						= 5,
	PARSER_INSERT_EXPECTING_INTO			= 6,
	PARSER_INSERT_EXPECTING_TABLE			= 7,
	PARSER_INSERT_EXPECTING_FIELDS_BEGIN	= 8,
	PARSER_INSERT_EXPECTING_FIELD_NAME		= 9,
	PARSER_INSERT_EXPECTING_FIELD_SEPARATOR = 10,
	PARSER_INSERT_EXPECTING_VALUES			= 11,
	PARSER_INSERT_EXPECTING_VALUES_BEGIN	= 12,
	PARSER_INSERT_EXPECTING_VALUE 			= 13,
	PARSER_INSERT_EXPECTING_VALUE_SEPARATOR = 14,
	PARSER_UPDATE_EXPECTING_TABLE			= 15,
	PARSER_UPDATE_EXPECTING_SET				= 16,
	PARSER_UPDATE_EXPECTING_FIELD_NAME 		= 17,
	PARSER_UPDATE_EXPECTING_EQUAL_SIGN		= 18,
	PARSER_UPDATE_EXPECTING_FIELD_VALUE		= 19,
	PARSER_UPDATE_EXPECTING_SEPARATOR		= 20,
	PARSER_UPDATE_EXPECTING_WHERE			= 21,
	PARSER_UPDATE_WHERE						= 22;
	
	
}
