/*
 * Turns color codes accepted by Color.parseColor, such as "#RRGGBB" or "#AARRGGBB" and
 * comma-separated lists of them, into int colors and arrays. When parsing fails the parsers fall
 * back to a default code or to white. The list parsers pad their result by repeating the first
 * color, so callers get at least a minimum count, two by default. The remaining helpers join color
 * arrays, reset each color's saturation through HSV, and test a code for a zero alpha prefix.
 */
package com.pelvera.android.utils;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Vector;

public class UtilsColors {
    public static final String CALENDAR_CELL_BGCOLOR = "#F2F5A9";

    public static Vector<Integer> getColorsFromString(String colorCodeGradient, String defaultColorCodeGradient) {
        Vector<Integer> bgGradient = new Vector<Integer>();
        try {
            String[] bgColors;

            // A non-empty default list takes priority, and colorCodeGradient is used only when the
            // default is empty.
            if (TextUtils.isEmpty(defaultColorCodeGradient))
                bgColors = colorCodeGradient.split(",");
            else
                bgColors = defaultColorCodeGradient.split(",");

            try {
                for (String bgColor: bgColors) {
                    bgGradient.add(Color.parseColor(bgColor));
                }
            } catch (Exception e) {
                // Parsing stops at the first bad entry and appends one white while keeping the
                // colors before it, so "#FF0000,bad,#00FF00" gives red, white.
                bgGradient.add(Color.WHITE);
            }
            if (bgGradient.size() == 0) {
                bgGradient.add(Color.WHITE);
            }
            // A single color is doubled, so the result always has at least two entries.
            if (bgGradient.size() == 1) {
                bgGradient.add(bgGradient.get(0));
            }
        }
        catch (Exception e) {
            if (bgGradient.size() == 0) {
                bgGradient.add(Color.WHITE);
            }
            if (bgGradient.size() == 1) {
                bgGradient.add(bgGradient.get(0));
            }
        }
        return bgGradient;
    }

    public static int getIntegerColor(String textColorCode, String defaultColorCode) {
        try {
            try
            {
                // Any parse failure returns white, including a null or unparsable default when
                // textColorCode is empty.
                if (TextUtils.isEmpty(textColorCode))
                    return Color.parseColor(defaultColorCode);
                else
                    return Color.parseColor(textColorCode);
            } catch (Exception e) {
                return Color.WHITE;
            }
        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    public static int getIntegerColor(String defaultColorCode, int defaultColor) {
        try {
            return Color.parseColor(defaultColorCode);
        } catch (Exception e) {
            // defaultColor is returned for any code parseColor rejects, null included.
            return defaultColor;
        }
    }

    public static int[] getIntegerColors(String colorCode) {
        return UtilsColors.getIntegerColors(colorCode, 2);
    }

    public static int[] getIntegerColors(String defaultColorCode, String defaultOnlyDefaultColorCode) {
        return UtilsColors.getIntegerColors(defaultColorCode, 2, defaultOnlyDefaultColorCode);
    }

    public static int[] getIntegerColors(String defaultColorCode, int min) {
        String defaultOnlyDefaultColorCode = "#FFFFFF";
        // The fallback is the first entry of the list, so "#112233,#445566" falls back to
        // "#112233" and an empty code falls back to white.
        if (!TextUtils.isEmpty(defaultColorCode))
            defaultOnlyDefaultColorCode = defaultColorCode.split(",")[0];

        if (TextUtils.isEmpty(defaultOnlyDefaultColorCode))
            defaultOnlyDefaultColorCode = "#FFFFFF";

        return UtilsColors.getIntegerColors(defaultColorCode, min, defaultOnlyDefaultColorCode);
    }

    public static int[] getIntegerColors(String defaultColorCode, int min, String defaultOnlyDefaultColorCode) {
        Vector<Integer> _colors = new Vector<Integer>();
        try {
            if (TextUtils.isEmpty(defaultColorCode))
                defaultColorCode = defaultOnlyDefaultColorCode;

            String[] colors = defaultColorCode.split(",");
            try {
                for (String color: colors) {
                    _colors.add(Color.parseColor(color));
                }
            } catch (Exception e) {
                // A bad entry stops parsing and appends the fallback; if the fallback is also
                // unparsable, the outer catch continues with what was parsed so far.
                _colors.add(Color.parseColor(defaultOnlyDefaultColorCode));
            }
            if (_colors.size() == 0) {
                _colors.add(Color.parseColor(defaultOnlyDefaultColorCode));
            }
            // Pads by repeating the first color up to min, while a longer list is kept whole:
            // "#FF0000" with min 3 gives three reds, and four colors with min 2 stay four.
            for (int i = _colors.size(); i < min; i++) {
                _colors.add(_colors.get(0));
            }
        }
        catch (Exception e) {
            if (_colors.size() == 0) {
                try {
                    // The last fallback is white, so the array is never empty even when both codes
                    // fail.
                    _colors.add(Color.parseColor(defaultOnlyDefaultColorCode));
                } catch (Exception ex) {
                    _colors.add(Color.WHITE);
                }
            }
            for (int i = _colors.size(); i < min; i++) {
                _colors.add(_colors.get(0));
            }
        }
        int []pieColors = new int[_colors.size()];
        for (int i = 0; i < _colors.size(); i++)
            pieColors[i] = _colors.get(i);
        return pieColors;
    }

    @NonNull
    public static int[] concatColors(int[] firstPart, int[] secondPart) {
        int[] resultColors = new int[firstPart.length + secondPart.length];

        System.arraycopy(firstPart, 0, resultColors, 0, firstPart.length);
        System.arraycopy(secondPart, 0, resultColors, firstPart.length, secondPart.length);

        return resultColors;
    }

    @NonNull
    public static int[] darkColors(int []source_colors, float colorSaturate) {
        // dark_colors is the same array as source_colors, so the input is changed in place and
        // returned; only saturation changes, and hue and value are kept.
        int []dark_colors = source_colors;
        float[] hsv = new float[3];

        for (int i=0;i<source_colors.length; i++) {
            Color.colorToHSV(source_colors[i], hsv);
            hsv[1] = colorSaturate;
            dark_colors[i] = Color.HSVToColor(hsv);
        }
        return dark_colors;
    }

    @NonNull
    public static int[] lightColors(int []source_colors) {
        // Same in-place update as darkColors, with saturation fixed at 0.9.
        int []light_colors = source_colors;
        float[] hsv = new float[3];

        for (int i=0;i<source_colors.length; i++) {
            Color.colorToHSV(source_colors[i], hsv);
            hsv[1] = 0.9f;
            light_colors[i] = Color.HSVToColor(hsv);
        }
        return light_colors;
    }

    public static boolean isNotTransparent(String color) {
        // Only a code of at least 9 characters starting with "#00", a zero alpha in #AARRGGBB
        // form, counts as transparent: "#00FFFFFF" gives false, while "#FFFFFF" or an empty string
        // gives true.
        return (TextUtils.isEmpty(color)) || (color.length() < 9) || (!color.startsWith("#00"));
    }

}
