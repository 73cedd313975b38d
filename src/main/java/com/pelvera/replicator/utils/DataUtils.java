/*
 * Static helpers that read one named column from a ResultSet and return a default of 0 or the
 * empty string instead of throwing.
 */
package com.pelvera.replicator.utils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class DataUtils {

  /**
   * Reads the column as a long, so values outside the int range are kept; a SQLException yields 0.
   */
  public static long RsReadLong(ResultSet rs, String sField) {
    long lRet = 0;
    try {
      lRet = NumberUtils.SafeToLong(rs.getValue(sField, 0));
    } catch (SQLException ex) {

    }
    return lRet;
  }

  /**
   * A SQLException yields 0, so a genuine 0 and a failed read look the same.
   */
  public static int RsReadInt(ResultSet rs, String sField) {
    int lRet = 0;
    try {
      lRet = rs.getInt(sField);
    } catch (SQLException ex) {

    }
    return lRet;
  }

  public static String RsReadString(ResultSet rs, String sField) {
    // Kept as the result when getString or the conversion throws; any exception is caught, not
    // only SQLException.
    String sRet = "";
    try {
      sRet = rs.getString(sField);
      sRet = StringUtils.SafeToString(sRet);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return sRet;
  }

}
