/*
 * Resolves a per-language variant of a file path. The public getLocaleFileName takes the language
 * code from the context's configuration. getLocaleFolder then picks a language folder under the
 * file's parent. The file is looked up there under its plain name, then with "_" plus the language
 * inserted before its extension. If neither exists, the original path is returned.
 * getCryptoFormatFile is separate: it only appends ".sec". All members are static and share no
 * state.
 */
package com.pelvera.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public class LocalizationUtils
{
    public static final String CRYPTO_FILE_EXTENSION = ".sec";
    public static String getCurrentLocale(@NonNull Context context)
    {
        // Returns the language code only, without region, so regional variants of one language
        // resolve to the same folder.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Example with subfolders on, folder "/d" existing and lang "ES": it tries "/d/lang/es", then
     * "/d/es", then "/d/translation_es", and returns the first that exists as an absolute path,
     * else "/d". Without subfolders, an existing folder comes back as its own absolute path.
     */
    private static String getLocaleFolder(@NonNull String lang, @NonNull String folder, boolean bUseSubFolders)
    {
        if (lang == null)
            throw new NullPointerException("Empty language parameter passed to LocalizationUtils.getLocaleFolder()");
        if (folder == null)
            throw new NullPointerException("Empty folder parameter passed to LocalizationUtils.getLocaleFolder()");

        // Lowercased so that "ES" and "es" map to the same folder names.
        lang = lang.toLowerCase();
        File fileFolder = new File(folder);

        if (!fileFolder.exists())
        {
            String sCurrentFolderName = fileFolder.getName().toLowerCase();
            // A missing folder named "src" or "resources" is retried one level up, the latter as a
            // sibling "icons" folder; any other missing folder is returned unchanged.
            switch (sCurrentFolderName)
            {
                case "src":
                    // Skip one level up
                    return getLocaleFolder(lang, fileFolder.getParent(), bUseSubFolders);
                case "resources":
                    // Skip one level up and add icons
                    return getLocaleFolder(lang, fileFolder.getParent() + "/icons", bUseSubFolders);
                default:
                    return folder;
            }
        } else
        {
            File langFolder;
            if (!bUseSubFolders)
                langFolder = new File(folder);
            else
            {
                langFolder = new File(folder, "lang/" + lang);
                if (!langFolder.exists())
                    langFolder = new File(folder, lang);
            }

            if (langFolder.exists())
                return langFolder.getAbsolutePath();
            else
            {
                File legacyFolder;
                if (!bUseSubFolders)
                    legacyFolder = new File(folder);
                else
                    legacyFolder = new File(folder + "/translation_" + lang);
                if (legacyFolder.exists())
                    return legacyFolder.getAbsolutePath();
            }
        }

        // Reached when the folder exists but none of the language candidates does; the input is
        // returned as given, not made absolute.
        return folder;
    }

    public static String getLocaleFileName(@NonNull Context context, @Nullable String fileName, boolean bUseSubFolders)
    {
        return getLocaleFileName(getCurrentLocale(context), fileName, bUseSubFolders);
    }

    /**
     * Example: "/a/strings.xml" with lang "es" and subfolders on gives "/a/strings_es.xml". With
     * subfolders off, or with no dot in the path, the name is returned unchanged.
     */
    private static String getOptionalFileName(String lang, String fileName, boolean bUseSubFolders)
    {
        if (TextUtils.isEmpty(fileName))
            return fileName;

        int nExt = fileName.lastIndexOf('.');
        if (nExt < 0)
            return fileName;

        return !bUseSubFolders ? fileName :
                fileName.substring(0, nExt) + '_' + lang + fileName.substring(nExt, fileName.length());
    }

    private static String getLocaleFileName(@NonNull String lang, @Nullable String fileName, boolean bUseSubFolders)
    {
        // sanity check
        if (TextUtils.isEmpty(fileName))
            return fileName;

        File fl = new File(fileName);
        // A bare name without a parent directory is returned as is, with no lookup.
        if (fl.getParent() == null)
            return fileName;
        // construct absolute path to the locale  specific folder.
        String lpath = getLocaleFolder(lang, fl.getParent(), bUseSubFolders);

        {
            // The plain name inside the language folder takes priority over the suffixed name.
            File locales = new File(lpath + '/' + fl.getName());
            if (locales.exists())
                return locales.getAbsolutePath();
        }

        // Fall back to a file name with the language as suffix
        {
            File locales = new File(getOptionalFileName(lang, new File(lpath + '/' + fl.getName()).getAbsolutePath(), bUseSubFolders));
            if (locales.exists())
                return locales.getAbsolutePath();
        }

        return fileName;
    }


    public static String getCryptoFormatFile(String srcText, boolean bCrypto)
    {
        if (!bCrypto)
            return srcText;
        // Example: "data.xml" gives "data.xml.sec".
        return srcText + CRYPTO_FILE_EXTENSION;
    }


}
