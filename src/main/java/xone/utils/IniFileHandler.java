/*
 * Parses INI-style text into a map from section name to IniSection, and writes it back out. Each
 * load clears the map and passes every line to parseLine, which keeps the current section name in
 * a shared StringBuilder. Lines before the first [header] go to GLOBAL_SECTION, which is also used
 * whenever a caller passes an empty section name. Loads from a File record it in fSource, so
 * save() can write back to the same path. The LoadFile variants print the stack trace and return
 * false, while the constructor and the LoadFileUnsafe variants throw.
 */
package xone.utils;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.regex.Pattern;

public class IniFileHandler {

    /**
     * Key for entries that appear before any header; a [global_section] header in the input maps
     * to this same entry.
     */
    private static final String GLOBAL_SECTION = "global_section";

    /**
     * Splits a key/value line on every '='; parseLine rejoins every piece after the first into the
     * value.
     */
    private static final Pattern keyValuePattern = Pattern.compile("=");
    /**
     * This is a HashMap, so named sections are not necessarily saved in the order they were read;
     * each section keeps its own key order.
     */
    private final HashMap<String, IniSection> mapSections = new HashMap<String, IniSection>();
    /**
     * Set by file-based loads before parsing and used by save(). It keeps its last value when a
     * later load reads a stream or Reader, and stays null if no file was ever loaded.
     */
    private File fSource;

    public IniFileHandler() {
    }

    /**
     * The checks run in order (null, exists, is a file, readable), so the first one that fails
     * decides the exception; a directory, for example, gives IOException rather than
     * FileNotFoundException.
     */
    public IniFileHandler(@NonNull File fFile) throws IOException {
        if (fFile == null) {
            throw new IllegalArgumentException("Null file parameter");
        }

        if (!fFile.exists()) {
            throw new FileNotFoundException("File " + fFile.getAbsolutePath() + " not found");
        }

        if (!fFile.isFile()) {
            throw new IOException("Path " + fFile.getAbsolutePath() + " is not a file");
        }

        if (!fFile.canRead()) {
            throw new IOException("Cannot read file " + fFile.getAbsolutePath() + ", insufficient file system permissions");
        }

        FileReader fileReader = new FileReader(fFile);
        try {
            fSource = fFile;
            LoadFileUnsafe(fileReader);
        } finally {
            // The reader is closed here whether parsing succeeds or throws.
            Utils.closeSafely(fileReader);
        }
    }

    /**
     * Runs the same checks as LoadFileUnsafe(File), but each failure returns false instead of
     * throwing. FileReader decodes the file with the platform default charset.
     */
    public boolean LoadFile(@NonNull File fFile) {
        if (!fFile.exists()) {
            return false;
        }

        if (!fFile.isFile()) {
            return false;
        }

        if (!fFile.canRead()) {
            return false;
        }

        FileReader fileReader = null;
        try {
            fileReader = new FileReader(fFile);
            // fSource is set before parsing, so it points at this file even when the load then
            // returns false.
            fSource = fFile;

            // LoadFile(Reader) catches its own parse errors, so this catch only sees failures from
            // opening the file.
            return LoadFile(fileReader);

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;

        } finally {
            Utils.closeSafely(fileReader);
        }
    }

    /**
     * Loads the INI from the specified file, throws exception if unsuccessful.
     *
     * @param fFile location of .ini file
     * @throws FileNotFoundException if the file could not be found
     * @throws IOException if the file could not be opened due to file systems reasons
     */
    public void LoadFileUnsafe(File fFile) throws IOException {
        if (!fFile.exists()) {
            throw new FileNotFoundException("File " + fFile.getAbsolutePath() + " does not exist");
        }

        if (!fFile.isFile()) {
            throw new IOException("Path " + fFile.getAbsolutePath() + " is not a file");
        }

        if (!fFile.canRead()) {
            throw new FileNotFoundException("Cannot read file " + fFile.getAbsolutePath());
        }

        FileReader fileReader = new FileReader(fFile);
        try {
            fSource = fFile;
            LoadFileUnsafe(fileReader);
        } finally {
            Utils.closeSafely(fileReader);
        }
    }

    public boolean LoadFile(InputStream inputStream) {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        try {
            return LoadFile(inputStreamReader);

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;

        } finally {
            Utils.closeSafely(inputStreamReader);
        }
    }

    /**
     * The map is cleared before reading, so a failure partway through leaves only the sections
     * parsed so far. The passed reader is closed afterwards through the BufferedReader that wraps
     * it.
     */
    public boolean LoadFile(Reader buffer) {
        BufferedReader bufferedStream = null;
        try {
            mapSections.clear();
            bufferedStream = new BufferedReader(buffer);
            String line = null;

            // Held in a StringBuilder so parseLine can switch the current section for all later
            // lines.
            StringBuilder sCurrentSection = new StringBuilder(GLOBAL_SECTION);
            while ((line = bufferedStream.readLine()) != null) {
                parseLine(sCurrentSection, line);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;

        } finally {
            Utils.closeSafely(bufferedStream);
        }
        return true;
    }

    public void LoadFileUnsafe(Reader buffer) throws IOException {
        BufferedReader bufferedStream = null;

        try {
            mapSections.clear();
            bufferedStream = new BufferedReader(buffer);
            String line = null;

            StringBuilder sCurrentSection = new StringBuilder(GLOBAL_SECTION);
            while ((line = bufferedStream.readLine()) != null) {
                parseLine(sCurrentSection, line);
            }

        } finally {
            if (bufferedStream != null) {
                Utils.closeSafely(bufferedStream);
            }
        }
    }

    private void parseLine(StringBuilder sCurrentSection, String line) {
        // Trimming first lets indented headers, comments and keys be recognised; blank lines add
        // nothing.
        line = line.trim();
        if (StringUtils.IsEmptyString(line))
            return;

        // The global section is created on the first non-blank line, so input with only blank
        // lines leaves no sections at all.
        if (mapSections.get(GLOBAL_SECTION) == null) {
            mapSections.put(GLOBAL_SECTION, new IniSection());
        }

        // For "[Net]", the text between the first '[' and the last ']' becomes the current
        // section, untrimmed. A repeated header replaces the earlier section with a new empty one,
        // dropping its keys.
        if (line.startsWith("[") && line.endsWith("]")) {
            int beginIndex = line.indexOf('[');
            int endIndex = line.lastIndexOf(']');
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                sCurrentSection.setLength(0);
            } else {
                sCurrentSection.delete(0, sCurrentSection.length());
            }
            sCurrentSection.append(line.substring(beginIndex + 1, endIndex));
            IniSection ini = new IniSection();
            mapSections.put(sCurrentSection.toString(), ini);

            return;
        }

        // Lines starting with ';' are kept as comments of the current section, so save() writes
        // them back.
        if (line.startsWith(";")) {
            IniSection ini = mapSections.get(sCurrentSection.toString());
            if (ini == null) {
                throw new NullPointerException("Cannot find .INI file section " + sCurrentSection);
            }
            ini.addComment(line);
            return;
        }

        String sValue;
        String sKey;
        // Example: "url = a=b=c" splits into "url ", " a", "b" and "c". The key becomes "url", and
        // the pieces after the first are rejoined with '=' into "a=b=c".
        Scanner sc = new Scanner(line);

        sc.useDelimiter(keyValuePattern);
        sKey = sc.hasNext() ? sc.next() : "";
        StringBuilder value = new StringBuilder();
        if (sc.hasNext()) {
            value.append(sc.next());
        }

        if (sc.hasNext()) {
            while (sc.hasNext()) {
                value.append("=");
                value.append(sc.next());
            }
            // The Scanner yields no token after a trailing '=', so one is added back: "k=1=2="
            // gives the value "1=2=".
            if (line.endsWith("=")) {
                value.append("=");
            }
        }
        sValue = value.toString();
        sKey = sKey.trim();
        // A key that is empty after trimming ends processing here, so nothing is stored for the
        // line.
        if (TextUtils.isEmpty(sKey))
            return;

        sValue = sValue.trim();

        // Going through setValue means an existing key that matches case-insensitively is
        // overwritten under its stored spelling.
        setValue(sCurrentSection.toString(), sKey, sValue);

    }

    public boolean existValue(String sKey) {
        return existValue(null, sKey);
    }

    /**
     * Unlike getValue and hasValue, a missing section here throws NullPointerException instead of
     * returning a default.
     */
    public boolean existValue(String sSection, String sKey) {
        if (TextUtils.isEmpty(sSection))
            sSection = GLOBAL_SECTION;

        IniSection ini = mapSections.get(sSection);
        if (ini == null) {
            throw new NullPointerException("Cannot find .INI file section " + sSection);
        }

        return ini.containsKey(sKey);
    }

    public boolean getBooleanValue(String sKey, boolean bDefault) {
        return NumberUtils.SafeToBool(getValue(GLOBAL_SECTION, sKey), bDefault);
    }

    public @NonNull String getValue(String sKey) {
        return getValue(GLOBAL_SECTION, sKey);
    }

    public @NonNull String getValue(String sSection, String sKey) {
        if (TextUtils.isEmpty(sSection))
            sSection = GLOBAL_SECTION;

        // A missing section yields "", the same result IniSection.getValue gives for a missing
        // key.
        IniSection ini = mapSections.get(sSection);
        if (ini == null)
            return "";

        return ini.getValue(sKey);
    }

    public boolean hasValue(String sKey) {
        return hasValue(GLOBAL_SECTION, sKey);
    }

    public boolean hasValue(String sSection, String sKey) {
        if (TextUtils.isEmpty(sSection))
            sSection = GLOBAL_SECTION;

        IniSection ini = mapSections.get(sSection);
        if (ini == null)
            return false;

        return ini.hasValue(sKey);
    }

    public void setValue(String sKey, String sValue) {
        setValue(GLOBAL_SECTION, sKey, sValue);
    }

    public void setValue(String sSection, String sKey, String sValue) {
        if (TextUtils.isEmpty(sSection))
            sSection = GLOBAL_SECTION;

        IniSection ini = mapSections.get(sSection);
        if (ini == null) {
            ini = new IniSection();
            mapSections.put(sSection, ini);
        }

        ini.setValue(sKey, sValue);
    }

    public void removeValue(String sKey) {
        removeValue(GLOBAL_SECTION, sKey);
    }

    public void removeValue(String sSection, String sKey) {
        if (TextUtils.isEmpty(sSection))
            sSection = GLOBAL_SECTION;

        IniSection ini = mapSections.get(sSection);
        if (ini == null)
            return;

        ini.removeValue(sKey);
    }

    public void clear() {
        mapSections.clear();
    }

    public void save() throws IOException {
        save(fSource);
    }

    public void save(File fFile) throws IOException {
        FileWriter fileWriter = null;
        try {
            // FileWriter truncates any existing file and encodes with the platform default
            // charset.
            fileWriter = new FileWriter(fFile);
            save(fileWriter);
        } finally {
            Utils.closeSafely(fileWriter);
        }
    }

    /**
     * Builds the same text that save(File) would write, CRLF line endings included, and returns it
     * as a String.
     */
    public String serialize() throws IOException {
        StringWriter outputWriter = null;
        try {
            outputWriter = new StringWriter();
            save(outputWriter);
            return outputWriter.toString();
        } finally {
            Utils.closeSafely(outputWriter);
        }
    }

    private void save(Writer outputWriter) throws IOException {
        BufferedWriter buffer = null;
        try {
            buffer = new BufferedWriter(outputWriter);
            // The global section goes first with no header line, and is created empty if absent,
            // so keys read before any header come back before any header.
            IniSection globalSection = mapSections.get(GLOBAL_SECTION);
            if (globalSection == null) {
                globalSection = new IniSection();
                mapSections.put(GLOBAL_SECTION, globalSection);
            }
            globalSection.save(buffer);
            //So that global section does not get written twice
            mapSections.remove(GLOBAL_SECTION);
            for (String sSectionName : mapSections.keySet()) {
                IniSection ini = mapSections.get(sSectionName);
                if (ini == null)
                    throw new NullPointerException("Cannot find .INI file section " + sSectionName);

                // Each named section gets a [name] line followed by its entries, comments
                // included, in the section's own order.
                buffer.write("[" + sSectionName + "]" + "\r\n");
                ini.save(buffer);
            }
            mapSections.put(GLOBAL_SECTION, globalSection);
        } finally {
            if (buffer != null) {
                Utils.closeSafely(buffer);
            }
        }
    }

    public @NonNull LinkedHashMap<String, String> getFields() {
        return getFields(GLOBAL_SECTION);
    }

    /**
     * Returns the section's own map, not a copy, so edits to it change this handler, and comment
     * lines appear in it as entries. A missing section gives a new empty map.
     */
    public @NonNull LinkedHashMap<String, String> getFields(String sSection) {
        if (TextUtils.isEmpty(sSection))
            sSection = GLOBAL_SECTION;

        IniSection ini = mapSections.get(sSection);
        if (ini == null) {
            return new LinkedHashMap<>();
        }

        return ini.getFields();
    }

    public @NonNull ArrayList<String> getKeys() {
        return getKeys(GLOBAL_SECTION);
    }

    /**
     * Keys come back in section order and include the generated keys under which comment lines are
     * stored.
     */
    public @NonNull ArrayList<String> getKeys(String sSection) {
        if (TextUtils.isEmpty(sSection))
            sSection = GLOBAL_SECTION;

        IniSection ini = mapSections.get(sSection);
        if (ini == null) {
            return new ArrayList<>();
        }

        return ini.getKeys();
    }
}
