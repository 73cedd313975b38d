/*
 * Turns the WHERE clause of a query into a key=value request string, sends it to the connection's
 * URL through downloadData, and wraps the returned bytes in a CGSProxyResultSet. When the
 * connection enables the offline cache, each successful download is written to a file on external
 * storage. If a download returns null, that file is read instead. When the connection asks to
 * always use the offline cache, the file is tried before any request is made. The static helpers
 * copy byte buffers to and from those files.
 */
package com.jaltemex.db.impl.http;

import android.os.Environment;
import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import xone.utils.ByteArrayBuffer;
import xone.utils.StringUtils;

public class CGSProxyStatement implements Statement {
	// Private components
	private CGSProxyConnection cgsProxyConnection;

	public CGSProxyStatement(CGSProxyConnection eConnection) {
		this.cgsProxyConnection = eConnection;
	}

	@Override
	public void close() {
		cgsProxyConnection.close();
	}

	@Override
	public int cancelProcess(int procId) {
		return 0;
	}

	@Override
	public Object execute(String sSql) {
		return true;
	}

	@Override
	public int executeUpdate(String sSql) {
		return 0;
	}

	@Override
	public ResultSet executeQuery(String sal, int nLimit) throws SQLException, ParserConfigurationException,
			com.pelvera.db.commons.SQLException, IOException {
        // The cached copy is served without touching the network; only when no cache file exists
        // does the query go through parsing and download.
        if (cgsProxyConnection.isAlwaysUseOfflineCache()){
            CGSProxyResultSet rs = getCachedResult(sal);
            if (rs != null) {
                return rs;
            }
        }
		StringBuilder sb = new StringBuilder();
		SqlParser sc = new SqlParser("ROWID");
		sc.ParseSqlString(sal);
		String column = "";
		String value = "";
		boolean inside = false;
		// A trailing space closes a condition that ends the clause.
		String sql = sc.GetWhereSentence() + " ";
		StringBuffer buffer = new StringBuffer();
		// Scans the WHERE text one character at a time: buffer collects the current token, column
		// holds a name once '=' is seen, and inside marks text between single quotes. Inside
		// quotes, spaces, '=' and parentheses are kept as literal text. Example with "A='x y' AND
		// B=2 ": A=x+y&B=2 for GET, or A=x y&B=2 for other methods.
		for (int i = 0; i < sql.length(); i++) {
			char character = sql.charAt(i);
			switch (character) {
			case ' ':
				if (inside) {
					buffer.append(character);
					break;
				} else {
					String aux = buffer.toString();
					// AND and OR only separate conditions; they reset the token and any pending
					// column and add nothing to the request.
					if ("AND".equalsIgnoreCase(aux) || "OR".equalsIgnoreCase(aux)) {
						buffer = new StringBuffer();
						column = "";
						continue;
					}
					// A column waiting for its operator, or the gap between the operator and its
					// value, is kept.
					if ("".equals(column) ? StringUtils.IsOperatorNext(sql, i)
							: buffer.length() == 0 && sql.charAt(i - 1) != '\'') {
						break;
					}
					value = buffer.toString();
					buffer = new StringBuffer();
				}
				if (!"".equals(column)) {
					int posicion;
					// A qualified name keeps only the part after its first dot, so T.COL is sent
					// as COL.
					if ((posicion = column.indexOf('.')) != -1) {
						column = column.substring(posicion + 1);
					}

					// Comparison signs stay glued to the column because '>' and '<' fall into the
					// default branch. They are blanked and trimmed here, so "A>=5 " is sent as A=5
					// and the operator itself is dropped.
					String param = column.replace('>', ' ').replace('<', ' ');
					// An unquoted NULL literal is sent as an empty value.
					if ("NULL".equals(value)) {
						value = "";
					}

					if (sb.length() > 0) {
						sb.append("&");
					}

                    // Only the GET method URL-encodes names and values; other methods append them
                    // raw.
                    if("GET".equals(cgsProxyConnection.getMethod().toUpperCase())) {
                        sb.append(URLEncoder.encode(param.trim()));
                        sb.append("=");
                        sb.append(URLEncoder.encode(value));
                    }else{
                        sb.append(param.trim());
                        sb.append("=");
                        sb.append(value);
                    }
				}
				column = "";
				break;
			case '=':
				if (inside) {
					buffer.append(character);
				} else {
					column = buffer.toString();
					buffer = new StringBuffer();
				}
				break;
			// A parenthesis outside quotes closes a pending condition, with the buffer as its
			// value, so "(A=1)" yields A=1. Unlike the space branch, this path URL-encodes
			// whatever the method, and it also clears value.
			case ')':
			case '(':
				if (inside) {
					buffer.append(character);
					break;
				} else {
					if (!"".equals(column)) {
						value = buffer.toString();
						buffer = new StringBuffer();
					} else {
						break;
					}
				}

				if (!"".equals(column)) {
					int posicion;
					if ((posicion = column.indexOf('.')) != -1) {
						column = column.substring(posicion + 1);
					}

					String param = column.replace('>', ' ').replace('<', ' ');
					if ("NULL".equals(value)) {
						value = "";
					}

					if (sb.length() > 0) {
						sb.append("&");
					}

					sb.append(URLEncoder.encode(param.trim()));
					sb.append("=");
					sb.append(URLEncoder.encode(value));
				}
				column = "";
				value = "";
				break;
			// Quote characters only toggle the inside state and never reach the buffer.
			case '\'':
				inside = (!inside);
				break;
			default:
				buffer.append(character);
				break;
			}
		}
		CGSProxyResultSet resultSet = new CGSProxyResultSet(this);
		// The request string built above is passed along with the connection's URL; downloadData
		// decides how it is sent.
		ByteArrayBuffer downloadedData = cgsProxyConnection.downloadData(cgsProxyConnection.getUrlAddress(), sb.toString());
		resultSet.setData(downloadedData);
        // With the cache enabled, a null download falls back to the cache file, or to the result
        // set already holding the null data when no file exists. A non-null download overwrites
        // the cache file.
        if (cgsProxyConnection.isOfflineCacheEnabled()) {
            if (downloadedData == null) {
                CGSProxyResultSet rs = getCachedResult(sal);
                if (rs == null) {
                    return resultSet;
                }
                return rs;
            } else {
                byteArrayBufferToFile(downloadedData, getCacheFilePath(sal));
            }
        }
		return resultSet;
	}

	@Override
	public Object executeInsert(String sSql) {
		return execute(sSql);
	}

	@Override
	public Object execute(SqlParser parser) {
		return execute(parser.RegenerateSql());
	}

	@Override
	public void setRecordListener(RecordListener listener) {
		// No soportado
	}

    /**
     * The file name is the absolute value of the hash of URL plus ":" plus SQL, so the same query
     * to the same URL maps to the same file under xone/cache.
     */
    private String getCacheFilePath(String sal){
        int hash = (cgsProxyConnection.getUrlAddress() + ":" + sal).hashCode();
        String id = String.valueOf(hash < 0 ? hash * -1 : hash);
        return Environment.getExternalStorageDirectory() + "/xone/cache/" + id;
    }

    /**
     * Returns null when no readable cache file exists, which callers treat as a cache miss.
     */
    private CGSProxyResultSet getCachedResult(String sal) throws com.pelvera.db.commons.SQLException,
            ParserConfigurationException, SQLException {
        ByteArrayBuffer buffer = fileToByteArrayBuffer(getCacheFilePath(sal));
        CGSProxyResultSet rs;
        if (buffer != null) {
            rs = new CGSProxyResultSet(this);
            rs.setData(buffer);
            return rs;
        }else{
            return null;
        }
    }

    /**
     * A null buffer writes nothing and leaves any existing file untouched.
     */
    public static void byteArrayBufferToFile(ByteArrayBuffer buffer, String strFilePath) throws IOException{
        if (buffer == null)
            return;

        byte[] dataBuffer = buffer.toByteArray();
        byteArrayToFile(dataBuffer, strFilePath);
    }

    /**
     * An empty path writes nothing. Otherwise parent folders and the file are created and the
     * contents replaced; streams are closed in the finally block even when writing throws.
     */
    public static void byteArrayToFile(byte[] buffer, String strFilePath) throws IOException {
        if (TextUtils.isEmpty(strFilePath))
            return;

        File file = new File(strFilePath);
        file.getParentFile().mkdirs();
        file.createNewFile();

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(strFilePath);
            bos = new BufferedOutputStream(fos);
            bos.write(buffer);
            bos.flush();
        } finally {
            Utils.closeSafely(bos, fos);
        }
    }

    /**
     * Returns null for an empty path, a missing file, a directory, or any exception, which is
     * printed. The size comes from the file channel, and the bytes are taken from a single read
     * call.
     */
    private static ByteArrayBuffer fileToByteArrayBuffer(String strFilePath) {
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try {
            if (TextUtils.isEmpty(strFilePath))
                return null;

            File file = new File(strFilePath);
            if (!file.exists() || !file.isFile())
                return null;

            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            int nFileSize = (int) fis.getChannel().size();
            byte [] byteFile = new byte[nFileSize];

            bis.read(byteFile);
            ByteArrayBuffer baf = new ByteArrayBuffer(nFileSize);
            baf.append(byteFile, 0, nFileSize);
            return baf;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeSafely(bis, fis);
        }
        return null;
    }

}
