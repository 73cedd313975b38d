/*
 * Input filter that lowercases inserted text containing any uppercase character and keeps the
 * spans of spanned sources. Text with no uppercase passes through unchanged.
 */
package com.pelvera.android.framework.inputfilters;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class AllLowerCase implements InputFilter {
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            // Scanning stops at the first uppercase character, and then the whole range start..end
            // is copied and lowercased, not only that character. For example, "aBc" becomes "abc".
            if (Character.isUpperCase(source.charAt(i))) {
                char[] v = new char[end - start];
                TextUtils.getChars(source, start, end, v, 0);
                String s = new String(v).toLowerCase();

                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(s);
                    TextUtils.copySpansFrom((Spanned)source, start, end, null, sp, 0);
                    return sp;
                }
                else
                    return s;
            }
        }

        return null; // keep original
    }
}
