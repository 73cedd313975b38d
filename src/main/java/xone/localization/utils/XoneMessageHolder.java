/*
 * Holds localized messages for one language, loaded from a stream of key=value lines into a hash
 * table and looked up by key with a fallback supplied by the caller. LoadMessageFile adds to
 * whatever is already stored, so several files can be merged and Clear is needed to start over. A
 * later line with the same key overwrites the earlier value.
 */
package xone.localization.utils;

import android.text.TextUtils;

import com.pelvera.interfaces.IMessageHolder;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class XoneMessageHolder
implements IMessageHolder {
    /**
     * Hashtable rejects null keys, so a lookup with a null key throws NullPointerException instead
     * of returning the default.
     */
    private Hashtable<String, String> m_lstMessages;
    private String m_strLangName;

    public XoneMessageHolder(String langName) {
        this.m_strLangName = langName;
        this.m_lstMessages = new Hashtable<>();
    }

    @Override
    public String getLanguage() {
        return this.m_strLangName;
    }

    @Override
    public String GetMessage(String key, String defaultValue) {
        // Missing keys fall back to the caller's default, including keys whose line had an empty
        // value and so was never stored.
        if (!this.m_lstMessages.containsKey(key)) {
            return defaultValue;
        }
        return this.m_lstMessages.get(key);
    }

    @Override
    public boolean LoadMessageFile(InputStream inputStream) {
        boolean loaded = false;
        InputStreamReader inputStreamReader = null;
        try {
            // Each byte is decoded as one ISO-8859-1 character.
            inputStreamReader = new InputStreamReader(inputStream, "ISO8859_1");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // A line without '=' stops loading and counts as a failure
                if (!this.ProcessLine(line)) {
                    return loaded;
                }
            }
            loaded = true;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        finally {
            // Runs on the early return and on the exception path too, so the reader and the stream
            // it wraps are closed in every case. Entries read before a failure stay in the map.
            closeSafely(inputStreamReader);
        }
        return loaded;
    }

    public void Clear() {
        this.m_lstMessages.clear();
    }

    private boolean ProcessLine(String line) {
        // 61 is the code of '='. Only the first '=' splits the line, so any later '=' stays in the
        // value.
        int separator = line.indexOf(61);
        if (separator < 0) {
            return false;
        }
        String rawKey = line.substring(0, separator);
        String value = separator + 1 < line.length() ? line.substring(separator + 1, -1 + line.length()) : "";
        // Only the key is trimmed; spaces after the '=' are kept in the value.
        String key = rawKey.trim();
        // An empty value is skipped rather than stored, so an earlier value for the same key
        // survives. For example, "a=" leaves any existing entry for "a" unchanged.
        if (!TextUtils.isEmpty(value)) {
            this.m_lstMessages.put(key, value);
        }
        return true;
    }

    /**
     * Close errors are printed and swallowed, so they never change the load result.
     */
    private void closeSafely(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
}
