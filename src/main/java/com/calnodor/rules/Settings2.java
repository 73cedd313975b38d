package com.calnodor.rules;

/**
 * How RuleTokenizer reads its input: ~ escapes, parenthesised AIs, FNC1 mode, and the length of the
 * secondary (add-on) text it found.
 */
public class Settings2 {
	/**
	 * Every option starts off, so ~ and ( are plain characters until a setter turns them on.
	 */
	private boolean escapeEnabled = false;
	private boolean parenthesisMode = false;
	private boolean split = false;
	/**
	 * 0 when no secondary text was found.
	 */
	private int secondaryLength = 0;

	public Settings2() {
	}

	/**
	 * True when ~ starts an escape sequence; otherwise ~ is a plain character
	 */
	public boolean isEscapeEnabled() {
		return escapeEnabled;
	}

	public void setEscapeEnabled(boolean enabled) {
		escapeEnabled = enabled;
	}

	/**
	 * True when "(nn)" marks a GS1 application identifier
	 */
	public boolean isParenthesisMode() {
		return parenthesisMode;
	}

	public void setParenthesisMode(boolean enabled) {
		parenthesisMode = enabled;
	}

	/**
	 * True when the data is GS1 (FNC1 in first position)
	 */
	public boolean isSplit() {
		// Starts false, and this class gives it no setter.
		return split;
	}

	public int getSecondaryLength() {
		return secondaryLength;
	}

	public void setSecondaryLength(int length) {
		secondaryLength = length;
	}
}
