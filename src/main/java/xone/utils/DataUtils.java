package xone.utils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

public class DataUtils {


    /**
     * Reads the column as a long, so values outside the int range are kept; any SQLException
     * yields 0.
     */
    public static long RsReadLong(ResultSet rs, String sKey) {

        long result = 0;

        try {
            result = NumberUtils.SafeToLong(rs.getValue(sKey, 0));
        } catch (SQLException e) {
            result = 0;
        }

        return result;
    }

    /**
     * Never returns the raw driver value: it is passed through SafeToString, and an SQLException
     * yields the empty string.
     */
    public static String RsReadString(ResultSet rs, String sKey) {

        String result = "";

        try {
            result = rs.getString(sKey);
            result = StringUtils.SafeToString(result);
        } catch (SQLException e) {
            result = "";
        }

        return result;

    }
}
