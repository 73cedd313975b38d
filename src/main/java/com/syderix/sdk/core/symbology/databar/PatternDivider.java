package com.syderix.sdk.core.symbology.databar;

/**
 * Splits a character value into element widths and back (the width algorithm of ISO/IEC 24724):
 * value is the rank of the width set among all sets of the given number of elements that add up
 * to modules, no element wider than maxWidth, and, unless noNarrow, at least one of width 1.
 */
class PatternDivider {

    /**
     * For example divide(0, 12, 4, 8, false) gives {1, 1, 2, 8}.
     */
    public static int[] divide(int value, int modules, int elements, int maxWidth, boolean noNarrow) {
        int[] widths = new int[elements];
        int narrowMask = 0;
        int bar;
        for (bar = 0; bar < elements - 1; bar++) {
            int width = 1;
            int combinations;
            // The bit for this element stays set only while it has width 1, and bits of earlier
            // width-1 elements remain. A zero mask means no element so far is narrow.
            narrowMask |= 1 << bar;
            while (true) {
                combinations = countSets(modules, width, elements, bar, maxWidth, noNarrow, narrowMask);
                // Each width owns a block of consecutive ranks. Blocks are taken off until value
                // falls inside one, and adding that block back leaves the rank within it.
                value -= combinations;
                if (value < 0) {
                    break;
                }
                width++;
                narrowMask &= ~(1 << bar);
            }
            value += combinations;
            modules -= width;
            widths[bar] = width;
        }
        // The last element takes the modules that are left, so the widths always add up to
        // modules.
        widths[bar] = modules;
        return widths;
    }

    /**
     * The rank of a width set; divide(value(w, m, n), sum(w), w.length, m, n) gives w again.
     */
    public static int value(int[] widths, int maxWidth, boolean noNarrow) {
        int modules = 0;
        for (int i = 0; i < widths.length; i++) {
            modules += widths[i];
        }
        int value = 0;
        int narrowMask = 0;
        for (int bar = 0; bar < widths.length - 1; bar++) {
            int width = 1;
            narrowMask |= 1 << bar;
            // Adds the size of every block for a narrower width at this element, the same blocks
            // divide steps over, so the two stay inverse.
            while (width < widths[bar]) {
                value += countSets(modules, width, widths.length, bar, maxWidth, noNarrow, narrowMask);
                width++;
                narrowMask &= ~(1 << bar);
            }
            modules -= widths[bar];
        }
        return value;
    }

    // How many width sets follow when element bar takes width modules.
    private static int countSets(int modules, int width, int elements, int bar, int maxWidth, boolean noNarrow, int narrowMask) {
        // Sets of the remaining elements - bar - 1 elements, each at least 1, adding up to modules
        // - width: C(modules - width - 1, elements - bar - 2).
        int count = combinations(modules - width - 1, elements - bar - 2);
        // When no element so far is narrow, the sets whose remaining elements are all wider than 1
        // are taken off, because they would break the narrow rule.
        if (!noNarrow && narrowMask == 0 && modules - width - (elements - bar - 1) >= elements - bar - 1) {
            count -= combinations(modules - width - (elements - bar), elements - bar - 2);
        }
        if (elements - bar - 1 > 1) {
            int tooWide = 0;
            // Takes off the sets in which one remaining element is wider than maxWidth, once for
            // each position that element can take.
            for (int widest = modules - width - (elements - bar - 2); widest > maxWidth; widest--) {
                tooWide += combinations(modules - width - widest - 1, elements - bar - 3);
            }
            count -= tooWide * (elements - 1 - bar);
        } else if (modules - width > maxWidth) {
            count--;
        }
        return count;
    }

    private static int combinations(int n, int r) {
        int minDenom = Math.min(r, n - r);
        int maxDenom = Math.max(r, n - r);
        int value = 1;
        int j = 1;
        // Multiplying and dividing in turn keeps the product small. Each step stays exact because
        // k consecutive integers divide by k!. For example, combinations(5, 2) gives 5 / 1 = 5,
        // then 20 / 2 = 10.
        for (int i = n; i > maxDenom; i--) {
            value *= i;
            if (j <= minDenom) {
                value /= j;
                j++;
            }
        }
        for (; j <= minDenom; j++) {
            value /= j;
        }
        return value;
    }
}
