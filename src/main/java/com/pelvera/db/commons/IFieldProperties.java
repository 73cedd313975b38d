/*
 * Looks up a property value by table and field name, and qualifies a field argument, optionally
 * against a parsed SqlParser.
 */
package com.pelvera.db.commons;

import com.pelvera.android.sqlparser.SqlParser;

public interface IFieldProperties {
    String FieldPropertyValue(String sTabla, String sCampo) throws Exception;
    String QualifyField(String sArgument) throws Exception;
    String QualifyField(String sArgument, SqlParser sqlp) throws Exception;
}
