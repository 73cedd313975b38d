/*
 * Each flag is a distinct power of two, so flags can be OR-ed together. For example,
 * CONNSTRING_MODIFIED | PREFIX_MODIFIED gives 3.
 */
package com.pelvera.db.commons;

public class XoneConnDataFlags {
    public static int CONNSTRING_MODIFIED = 2, ROWIDFIELD_MODIFIED = 4, SQLFIELD_MODIFIED = 8,
            OPERIDLEN_MODIFIED = 32, ROWIDLEN_MODIFIED = 16, DATEMASK_MODIFIED = 64, TABLEQUOTE_MODIFIED = 128,
            FIELDQUOTE_MODIFIED = 256, SUBQUERIES_MODIFIED = 512, PREFIX_MODIFIED = 1;
}
