/*
 * Turns a simple CSS-like text stream into named rule sets. Parse walks the input one character at
 * a time through a ParseStates state machine: it collects a selector, then key/value declarations
 * into a XoneCssRule, and stores that rule in m_bundleRules under its selector when the closing
 * brace arrives. A comment is handled by pushing the state to return to onto a stack and popping
 * it at the closing slash. Callers then look rules up with getRuleBySelector or add them with
 * addRule. Syntax errors go through throwNewParseException, and the parser with its rules can be
 * written to and rebuilt from a Parcel.
 */
package com.pelvera.interfaces;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;

/**
 * Parcelable so a parsed style sheet, rules included, can be put in a Bundle or Intent and rebuilt
 * without parsing again.
 */
public class XoneCssParser implements Parcelable {
    public static final String BUNDLE_KEY_CRC = "crc";
    public static final String BUNDLE_KEY_DATA = "data";
    public static final int PARCELABLE_VERSION = 2;

    /**
     * States of Parse. The comment states are entered from ExpectingSelector, GettingSelector,
     * ExpectingOpenBrace and ExpectingRuleKey, and they return through the stack.
     */
    private enum ParseStates {
        ExpectingSelector, ExpectingCommentOpenComplete, GettingComment, ExpectingCommentClose, GettingSelector, ExpectingOpenBrace, ExpectingRuleKey, GettingRuleKey, ExpectingRuleColon, ExpectingRuleValue, GettingRuleValue
    }

    private final String m_strName;
    /**
     * Maps each selector text, such as ".title" or ".btn:hover", to its XoneCssRule. A later block
     * with the same selector replaces the earlier one rather than merging with it.
     */
    private final Bundle m_bundleRules;
    /**
     * When true, a bare ':' or '}' inside a rule value is a parse error. When false, both are kept
     * as value text.
     */
    private final boolean m_bStrictMode;
    /**
     * Characters allowed in selectors and rule keys: ASCII letters, digits, '.', '-' and '_'. ':'
     * is not listed, so GettingSelector accepts it in a separate branch.
     */
    private final static String m_strValidChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_";

    /**
     * Creates an empty, non-strict parser whose rules are supplied later through addRule.
     */
    public XoneCssParser(@NonNull String name) {
        m_strName = name;
        m_bStrictMode = false;
        m_bundleRules = new Bundle();
    }

    /**
     * Parses the whole stream before returning, so a new instance already holds every block that
     * was closed with '}'. It throws IOException on a read failure or an unknown encoding name,
     * and CssParseException on bad syntax. In either case Parse has already passed the stream to
     * Utils.closeSafely.
     */
    public XoneCssParser(@NonNull String name, @NonNull InputStream isIn, @Nullable String strEncoding, boolean bStrictMode) throws IOException {
        m_strName = name;
        m_bStrictMode = bStrictMode;
        m_bundleRules = new Bundle();
        Parse(
                isIn,
                strEncoding
        );
    }

    public String getName() {
        return m_strName;
    }

    public boolean isStrictMode() {
        return m_bStrictMode;
    }

    /**
     * Skips spaces and tabs from nCurPos in strLine and returns the first other character, reading
     * further lines from bufferedReader whenever the current one runs out. For example, with
     * strLine "  a" and nCurPos 0 it returns 'a'.
     */
    private char moveToNextToken(
            String strLine,
            BufferedReader bufferedReader,
            int nCurPos
    ) throws IOException {
        // 0 is returned when readLine reports end of input before any non-blank character is
        // found.
        char szRet = 0;
        String strline = strLine;
        int nPos = nCurPos;

        while (strline != null) {
            int nMaxLen = strline.length();
            while (nPos < nMaxLen) {
                char szCurChar = strline.charAt(nPos);
                switch (szCurChar) {
                    case '\t':
                    case ' ':
                        nPos++;
                        break;
                    default:
                        return szCurChar;
                }
            }

            strline = bufferedReader.readLine();
            nPos = 0;
        }

        return szRet;
    }

    /**
     * State carries over between lines, so comments, selectors, keys and values may continue on
     * the next line, but the line breaks themselves are dropped. A value split as "a " / "b" joins
     * as "a b", while one split as "a" / "b" joins as "ab". Reaching end of input ends parsing in
     * whatever state it is in, with no error. Declarations in a block that never reached '}' are
     * not stored.
     */
    private void Parse(
            @NonNull InputStream is,
            @Nullable String strEncoding
    ) throws IOException {
        final char szSelectorTag = '.';

        if (TextUtils.isEmpty(strEncoding)) {
            // With no encoding given, bytes are read as ISO-8859-1, one character per byte.
            strEncoding = "ISO8859_1";
        }

        int nCurPos;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        char szCurChar;
        String strLine;
        int nLineCounter;
        // Holds the state to resume after each comment closes. Comments do not nest, because a '/'
        // inside GettingComment is plain comment text.
        Stack<ParseStates> stkPreviousStatus = new Stack<>();
        ParseStates currentParseStatus = ParseStates.ExpectingSelector;
        String strCurrentSelector = "";
        String strRuleKey = "";
        String strRuleValue = "";
        // Created lazily by the first ';' of a block, so a block without a complete declaration
        // leaves nothing in m_bundleRules.
        XoneCssRule rule = null;
        try {
            inputStreamReader = new InputStreamReader(
                    is,
                    strEncoding
            );
            bufferedReader = new BufferedReader(inputStreamReader);
            // 1-based count of lines read, used only in error messages.
            nLineCounter = 0;
            while ((strLine = bufferedReader.readLine()) != null) {
                final int nLineLength = strLine.length();
                nLineCounter++;
                nCurPos = 0;
                while (nCurPos < nLineLength) {
                    szCurChar = strLine.charAt(nCurPos);
                    // Each case ends in one of two ways. With continue (after optionally moving
                    // nCurPos), the next state, or the same one, looks at that position again.
                    // With break, control falls to the nCurPos++ after the switch, which consumes
                    // the character.
                    switch (currentParseStatus) {
                        case ExpectingSelector:
                            if (m_strValidChars.indexOf(szCurChar) != -1) {
                                // If start char is valid, switch to getting selector status
                                currentParseStatus = ParseStates.GettingSelector;
                                // Not advancing lets GettingSelector see and store this first
                                // character.
                                continue;
                            } else if (szCurChar == '\t' || szCurChar == ' ') {
                                // If this is an empty character, just skip
                            } else if (szCurChar == '/') {
                                // If comment, then ignore
                                nCurPos++;
                                // The slash was consumed just above, and
                                // ExpectingCommentOpenComplete demands '*' next, so a lone '/' is
                                // an error.
                                stkPreviousStatus.push(currentParseStatus);
                                currentParseStatus = ParseStates.ExpectingCommentOpenComplete;
                                continue;
                            } else {
                                throwNewParseException(nLineCounter, strLine, "Expected selector, got \"" + szCurChar + "\"");
                            }
                            break;
                        case ExpectingCommentOpenComplete:
                            // Expecting tag * to open comment
                            if (szCurChar != '*') {
                                throwNewParseException(nLineCounter, strLine, "Expected open comment asterisk, got \"" + szCurChar + "\"");
                            }
                            // After * get comment data
                            nCurPos++;
                            currentParseStatus = ParseStates.GettingComment;
                            continue;
                        case GettingComment:
                            // The '*' is consumed here; whether it ends the comment depends on the
                            // following character.
                            if (szCurChar == '*') {
                                // Maybe the comment is going to be closed
                                currentParseStatus = ParseStates.ExpectingCommentClose;
                            }
                            break;
                        case ExpectingCommentClose:
                            // If after expecting comment close tag, get a slash, we are probably going to close the comment
                            // else, we are probably going to get comment... then set satus to GettingComment
                            if (szCurChar == '/') {
                                // Resumes the state saved when the comment opened; the slash is
                                // consumed by the break below.
                                currentParseStatus = stkPreviousStatus.pop();
                            } else {
                                currentParseStatus = ParseStates.GettingComment;
                                continue;
                            }
                            break;
                        case GettingSelector:
                            // ':' is not in m_strValidChars, so this branch is what lets a
                            // selector such as ".btn:hover" be stored whole.
                            if (szCurChar == szSelectorTag || szCurChar == ':') {
                                strCurrentSelector += szCurChar;
                                nCurPos++;
                                continue;
                            }
                            if (m_strValidChars.indexOf(szCurChar) != -1) {
                                strCurrentSelector += szCurChar;
                                nCurPos++;
                                continue;
                            } else if (szCurChar == '\t' || szCurChar == ' ') {
                                // If we got a valid selector, then next status will be ExpectingOpenBrace
                                nCurPos++;
                                // After whitespace, only blanks, a comment or '{' may follow. A
                                // two-word selector such as ".a .b" therefore fails with "Expected
                                // open brace character".
                                currentParseStatus = ParseStates.ExpectingOpenBrace;
                                continue;
                            } else if (szCurChar == '/') {
                                // Switch to ExpectingCommentOpenComplete, but save status ExpectingOpenBrace
                                stkPreviousStatus.push(ParseStates.ExpectingOpenBrace);
                                // The slash is consumed by the break below, and once the comment
                                // closes, parsing resumes in ExpectingOpenBrace, so the selector
                                // is complete.
                                currentParseStatus = ParseStates.ExpectingCommentOpenComplete;
                            } else if (szCurChar == '{') {
                                // If we got a valid selector, then next status will be ExpectingRuleKey, because we skip open brace char
                                nCurPos++;
                                currentParseStatus = ParseStates.ExpectingRuleKey;
                                continue;
                            } else
                                throwNewParseException(nLineCounter, strLine, "Expected selector, got \"" + szCurChar + "\"");
                            break;
                        case ExpectingOpenBrace:
                            if (szCurChar == '\t' || szCurChar == ' ') {
                                // If we got tab or space, just ignore it
                            } else if (szCurChar == '/') {
                                // Switch to ExpectingCommentOpenComplete, but save status ExpectingOpenBrace
                                stkPreviousStatus.push(ParseStates.ExpectingOpenBrace);
                                currentParseStatus = ParseStates.ExpectingCommentOpenComplete;
                            } else if (szCurChar == '{') {
                                // If we got a valid selector, then next status will be ExpectingRuleKey
                                nCurPos++;
                                currentParseStatus = ParseStates.ExpectingRuleKey;
                                continue;
                            } else
                                // Throw exception
                                throwNewParseException(nLineCounter, strLine, "Expected open brace character, got \"" + szCurChar + "\"");
                            break;
                        case ExpectingRuleKey:
                            if (m_strValidChars.indexOf(szCurChar) != -1) {
                                strRuleKey += szCurChar;
                                nCurPos++;
                                currentParseStatus = ParseStates.GettingRuleKey;
                                continue;
                            } else if (szCurChar == '\t' || szCurChar == ' ') {
                                // If we got tab or space, just ignore it
                            } else if (szCurChar == '/') {
                                // Switch to ExpectingCommentOpenComplete, but save the current status
                                stkPreviousStatus.push(currentParseStatus);
                                currentParseStatus = ParseStates.ExpectingCommentOpenComplete;
                            } else if (szCurChar == '}') {
                                // Save last parsed rule
                                if (rule != null) {
                                    // Only a '}' commits the collected rule to the parser; until
                                    // then it exists only in the local variable.
                                    m_bundleRules.putParcelable(
                                            strCurrentSelector,
                                            rule
                                    );
                                    rule = null;
                                }
                                // If we got end brace, then next status will be ExpectingSelector
                                nCurPos++;
                                currentParseStatus = ParseStates.ExpectingSelector;
                                strCurrentSelector = "";
                                strRuleKey = "";
                                strRuleValue = "";
                                continue;
                            } else {
                                // Throw exception
                                throwNewParseException(nLineCounter, strLine, "Expected new rule key character, got \"" + szCurChar + "\"");
                            }
                            break;
                        case GettingRuleKey:
                            // '.' may start a key, because ExpectingRuleKey accepts it, but it may
                            // not continue one. A '.' after the first key character reaches
                            // ExpectingRuleColon, which rejects it.
                            if (m_strValidChars.indexOf(szCurChar) != -1 && szCurChar != '.') {
                                strRuleKey += szCurChar;
                                nCurPos++;
                                continue;
                            }
                            // After the key, skip whitespace to the colon, which may be on a
                            // later line.
                            currentParseStatus = ParseStates.ExpectingRuleColon;
                            continue;
                        case ExpectingRuleColon:
                            if (szCurChar == '\t' || szCurChar == ' ') {
                                // If we got tab or space, just ignore it
                            } else if (szCurChar != ':') {
                                // Only blanks may come between the key and the colon. For example,
                                // "font size: 1" fails at the 's'.
                                throwNewParseException(nLineCounter, strLine, "Unexpected token while getting rule key, got\"" + szCurChar + "\"");
                            } else {
                                currentParseStatus = ParseStates.ExpectingRuleValue;
                                nCurPos++;
                                continue;
                            }
                            break;
                        case ExpectingRuleValue:
                            // The first value character is stored even when it is a blank;
                            // XoneCssRule.addRule trims both ends later. For example, "color: ;"
                            // stores an empty value, while "color:;" throws here.
                            if (szCurChar == ';')
                                throwNewParseException(nLineCounter, strLine, "Unexpected blank value");
                            else if (szCurChar == '}')
                                throwNewParseException(nLineCounter, strLine, "Unexpected end bracket value");

                            strRuleValue += szCurChar;
                            nCurPos++;
                            currentParseStatus = ParseStates.GettingRuleValue;
                            continue;
                        case GettingRuleValue:
                            switch (szCurChar) {
                                case ';':
                                    // Insert into css rules,
                                    if (rule == null)
                                    {
                                        // The rule is named after the selector collected before
                                        // '{'.
                                        rule = new XoneCssRule(strCurrentSelector);
                                    }
                                    // XoneCssRule.addRule overwrites an earlier value for the same
                                    // key, so a key repeated in one block keeps its last value.
                                    rule.addRule(strRuleKey, strRuleValue);
                                    nCurPos++;
                                    currentParseStatus = ParseStates.ExpectingRuleKey;
                                    strRuleKey = "";
                                    strRuleValue = "";

                                    continue;
                                // "\:" is how a value carries a colon in strict mode, where a bare
                                // ':' is an error. For example, "url\:x;" stores "url:x".
                                case '\\':
                                    // Next token after \ can escape ':' or not.
                                    // If we have \:, then populate value with ':' and jump two positions
                                    // else, populate value with \ and jump to next position
                                    nCurPos++;
                                    szCurChar = strLine.charAt(nCurPos);

                                    if (szCurChar == ':'){
                                        strRuleValue += szCurChar;
                                        nCurPos++;
                                        continue;
                                    }

                                    strRuleValue += '\\';
                                    // Only the backslash is stored. The following character is not
                                    // consumed and is handled on the next pass, so "a\b;" stores
                                    // "a\b".
                                    continue;
                                case ':':
                                    // In non-strict mode the colon falls through and is stored as
                                    // value text, as in "time: 10:30;".
                                    if (m_bStrictMode) {
                                        StringBuilder sbMessage = new StringBuilder();
                                        sbMessage.append("Missing semicolon value terminator.");
                                        if (!TextUtils.isEmpty(strCurrentSelector)) {
                                            sbMessage.append("\nIn selector: ").append(strCurrentSelector);
                                        }
                                        if (!TextUtils.isEmpty(strRuleKey)) {
                                            sbMessage.append("\nIn CSS rule: ").append(strRuleKey);
                                        }
                                        throwNewParseException(
                                                nLineCounter,
                                                strLine,
                                                sbMessage
                                        );
                                    }
                                    break;
                                case '}':
                                    // In non-strict mode the brace is stored as value text. The
                                    // block then stays open until a later ';' ends the value and a
                                    // '}' arrives in ExpectingRuleKey.
                                    if (m_bStrictMode) {
                                        StringBuilder sbMessage = new StringBuilder();
                                        sbMessage.append("Unexpected end bracket found while getting rule value. Missing semicolon value terminator?");
                                        if (!TextUtils.isEmpty(strCurrentSelector)) {
                                            sbMessage.append("\nIn selector: ").append(strCurrentSelector);
                                        }
                                        if (!TextUtils.isEmpty(strRuleKey)) {
                                            sbMessage.append("\nIn CSS rule: ").append(strRuleKey);
                                        }
                                        throwNewParseException(
                                                nLineCounter,
                                                strLine,
                                                sbMessage
                                        );
                                    }
                                    break;
                            }
                            // Every other character, blanks included, is appended to the value as
                            // is.
                            strRuleValue += szCurChar;
                            nCurPos++;
                            continue;
                    }

                    nCurPos++;
                }
            }
        } finally {
            // Runs on success and on any exception, parse errors included, so the readers and the
            // caller's stream reach Utils.closeSafely either way. The readers may still be null if
            // the reader could not be created.
            Utils.closeSafely(bufferedReader,
                    inputStreamReader,
                    is
            );
        }
    }

    /**
     * Matches the exact selector text, including its leading '.', such as ".title". Returns null
     * when no stored rule has that selector.
     */
    public XoneCssRule getRuleBySelector(String strSelector) {
        XoneCssRule ret = null;

        if (m_bundleRules.containsKey(strSelector)) {
            ret = m_bundleRules.getParcelable(strSelector);
        }

        return ret;
    }

    /**
     * Stores or replaces the rule for strSelector; rule's own name is not compared with
     * strSelector.
     */
    public void addRule(String strSelector, XoneCssRule rule){
        m_bundleRules.putParcelable(strSelector, rule);
    }

    /**
     * Always throws CssParseException and never returns normally. The message always holds the
     * parser's name and the line number, and adds the line text and the details only when they are
     * non-empty.
     */
    public void throwNewParseException(
            int nLineNumber,
            @Nullable String strLine,
            @Nullable CharSequence sbExceptionMessage){
        StringBuilder sb = new StringBuilder();
        sb.append("Error parsing CSS file.");
        sb.append("\nFile: ").append(getName());
        sb.append("\nLine number: ").append(nLineNumber);
        if (!TextUtils.isEmpty(strLine))
        {
            sb.append("\nLine: ").append(strLine);
        }
        if (!TextUtils.isEmpty(sbExceptionMessage)){
            sb.append("\nError details: ").append(sbExceptionMessage);
        }
        throw new CssParseException(sb);
    }

    /**
     * Rebuilds parsers from a Parcel through the protected Parcel constructor.
     */
    public static final Creator<XoneCssParser> CREATOR = new Creator<XoneCssParser>() {
        @Override
        public XoneCssParser createFromParcel(@NonNull Parcel in) {
            return new XoneCssParser(in);
        }

        @Override
        public XoneCssParser[] newArray(int size) {
            return new XoneCssParser[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them: name, rules Bundle, then the strict
     * flag as a byte. The class loader lets the Bundle rebuild the XoneCssRule values it holds.
     */
    protected XoneCssParser(@NonNull Parcel in) {
        m_strName = in.readString();
        m_bundleRules = in.readBundle(getClass().getClassLoader());
        m_bStrictMode = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_strName);
        dest.writeBundle(m_bundleRules);
        // The strict flag is written as 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte((byte) (m_bStrictMode ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
