/*
 * Holds the declarations of one CSS block: a name, which the parser sets to the block's selector,
 * and a Bundle mapping each key to its string value. Values are trimmed on the way in, lookups
 * return null for absent keys, and the rule can be written to and read from a Parcel.
 */
package com.pelvera.interfaces;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class XoneCssRule implements Parcelable {
    private final String m_strName;
    private final Bundle m_bundleRules;

    public XoneCssRule(String name) {
        m_strName = name;
        m_bundleRules = new Bundle();
    }

    public String getName() {
        return m_strName;
    }

    /**
     * Trims blanks at both ends, so " red " is stored as "red", and overwrites any existing value
     * for the key.
     */
    public void addRule(String strRuleName, String strRuleValue) {
        m_bundleRules.putString(strRuleName, strRuleValue.trim());
    }

    public String getRuleValue(String strRuleName) {
        String ret = null;

        if (m_bundleRules.containsKey(strRuleName)) {
            ret = m_bundleRules.getString(strRuleName);
        }

        return ret;
    }

    public void deleteRule(String strRuleName) {
        if (m_bundleRules.containsKey(strRuleName)) {
            m_bundleRules.remove(strRuleName);
        }
    }

    public boolean contains(String strRuleName) {
        return m_bundleRules.containsKey(strRuleName);
    }

    public static final Creator<XoneCssRule> CREATOR = new Creator<XoneCssRule>() {
        @Override
        public XoneCssRule createFromParcel(@NonNull Parcel in) {
            return new XoneCssRule(in);
        }

        @Override
        public XoneCssRule[] newArray(int size) {
            return new XoneCssRule[size];
        }
    };

    /**
     * Reads the name and then the Bundle, matching the order used by writeToParcel.
     */
    protected XoneCssRule(@NonNull Parcel in) {
        m_strName = in.readString();
        m_bundleRules = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_strName);
        dest.writeBundle(m_bundleRules);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
