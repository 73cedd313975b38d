/*
 * Join kinds a QueryTable renders; left join is its default.
 */
package com.pelvera.android.sqlparser;

enum eJoinType{
	eLeftJoin,
	eRightJoin,
	eInnerJoin
}
