/*
 * Comparator that puts directories before everything else and treats every other pair as equal; it
 * sorts directory listings, and one lazily created shared instance is handed out.
 */
package com.pelvera.android.browser.miscellaneous;

import java.io.File;
import java.util.Comparator;

public class PathSorter implements Comparator<File> {

    private static PathSorter instance;

    /**
     * Gets the instance of the singleton.
     *
     * @return the instance
     */
    public static PathSorter getInstance() {
        if (instance == null) {
            instance = new PathSorter();
        }
        return instance;
    }

    private PathSorter() {

    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(File pathA, File pathB) {

        // Two directories, or two non-directories, compare as 0, so the stable object sort keeps
        // their listing order within each group.
        if (pathA.isDirectory() && pathB.isDirectory()) {
            return 0;
        }

        if (pathA.isDirectory()) {
            return -1;
        }

        return pathB.isDirectory() ? 1 : 0;
    }
}
