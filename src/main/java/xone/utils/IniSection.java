/*
 * Holds one section's entries in insertion order, with case-insensitive keys. findRealKey maps any
 * spelling of a key to the spelling first stored and caches that mapping in mapRealKeys. Comment
 * lines are stored as ordinary entries under generated keys, and save writes them back as bare
 * text.
 */
package xone.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IniSection {

    /**
     * The prefix plus nCommentCount gives each comment a distinct key: the tag followed by 0, then
     * 1, and so on.
     */
    private static final String COMMENT_TAG = "##comment##";

    private final LinkedHashMap<String, String> mapFields = new LinkedHashMap<String, String>();
    /**
     * Cache from lower-cased key to stored spelling. It is never cleared, so after removing
     * "Name", setting "NAME" stores the key as "Name" again.
     */
    private final LinkedHashMap<String, String> mapRealKeys = new LinkedHashMap<String, String>();
    private int nCommentCount;

    public boolean containsKey(@NonNull String sKey) {
        String sRealKey = findRealKey(sKey);
        return mapFields.containsKey(sRealKey);
    }

    public @NonNull String getValue(@NonNull String sKey) {
        String sRealKey = findRealKey(sKey);
        if (!mapFields.containsKey(sRealKey)) {
            return "";
        }

        return mapFields.get(sRealKey);
    }

    public boolean hasValue(@NonNull String sKey) {
        String sRealKey = findRealKey(sKey);
        return mapFields.containsKey(sRealKey);
    }

    public void setValue(@NonNull String sKey, String sValue) {
        String sRealKey = findRealKey(sKey);
        // When StringUtils.IsEmptyString reports the value empty, the entry is removed instead of
        // stored.
        if (StringUtils.IsEmptyString(sValue)) {
            mapFields.remove(sRealKey);
        } else {
            mapFields.put(sRealKey, sValue);
        }
    }

    public void removeValue(@NonNull String sKey) {
        String sRealKey = findRealKey(sKey);
        if (TextUtils.isEmpty(sRealKey))
            return;

        if (!containsKey(sRealKey))
            return;

        mapFields.remove(sRealKey);
    }

    /**
     * Returns the live map, so a caller's changes alter this section.
     */
    public @NonNull LinkedHashMap<String, String> getFields() {
        return mapFields;
    }

    public @NonNull ArrayList<String> getKeys() {
        if (mapFields.size() == 0)
            return new ArrayList<String>();

        ArrayList<String> listKeys = new ArrayList<String>();
        Iterator<Map.Entry<String, String>> mapKeyPairsIterator = mapFields.entrySet().iterator();
        while (mapKeyPairsIterator.hasNext()) {
            Map.Entry<String, String> pairs = mapKeyPairsIterator.next();
            listKeys.add(pairs.getKey());
        }

        return listKeys;
    }

    public boolean save(@NonNull BufferedWriter writer) throws IOException {
        for (String key : mapFields.keySet()) {
            String sValue = mapFields.get(key);
            // Comment entries are written as their text alone; every other entry is written as
            // key=value, each line ending in CRLF.
            if (key.startsWith(COMMENT_TAG)) {
                writer.write(sValue + "\r\n");
            } else {
                writer.write(key + "=" + sValue + "\r\n");
            }
        }

        return true;
    }

    public void addComment(@NonNull String comment) {
        setValue(COMMENT_TAG + nCommentCount, comment);
        nCommentCount++;
    }

    /**
     * Removing through the iterator avoids ConcurrentModificationException. nCommentCount is not
     * reset, so later comments keep getting new keys.
     */
    public boolean removeAllComments() {
        Iterator<String> keysIterator = mapFields.keySet().iterator();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            if (key.startsWith(COMMENT_TAG)) {
                keysIterator.remove();
            }
        }

        return true;
    }

    /**
     * Checks the cache first; otherwise it scans the stored keys, where the last case-insensitive
     * match wins, and falls back to the key as given. Example: after storing "Name", a lookup of
     * "NAME" returns "Name".
     */
    private @NonNull String findRealKey(String sKey) {
        String sKeyLowerCase = sKey.toLowerCase();
        String sOutputKey = mapRealKeys.get(sKeyLowerCase);
        if (sOutputKey != null)
            return sOutputKey;

        for (String sField : mapFields.keySet()) {
            if (sKeyLowerCase.equals(sField.toLowerCase())) {
                sOutputKey = sField;
            }
        }

        if (sOutputKey != null) {
            sKey = sOutputKey;
        }

        mapRealKeys.put(sKeyLowerCase, sKey);
        return sKey;
    }
}
