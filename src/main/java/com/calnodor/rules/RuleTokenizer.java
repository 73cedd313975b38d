package com.calnodor.rules;

import com.syderix.writer.core.symbology.AbstractSymbology;

/**
 * Recognizes rule elements in text (tokens), parses them,
 * and builds all internal structures used by the rule engine.
 * <p>
 * The text is turned into an int array holding plain characters plus control tokens
 * for escape sequences (~nnn, ~ai2 to ~ai7, ~rp, ~m5, ~m6) and parenthesised AI elements.
 * </p>
 */
public class RuleTokenizer {
	private static final int LINE_FEED = 10;
	private static final char ESCAPE_MARKER = '~';
	private static final int LENGTH_SIX = 6;
	private static final int LENGTH_EIGHT = 8;
	private static final int TOKEN_BUFFER_SIZE = 11;
	private static final int LENGTH_EIGHT_ALT = 8;
	private static final int PREFIX_LEN = 3;
	public static boolean branchFlag = false;

	public static final int MAX_TOKENS = 8000;
	public static final int TYPE_PLAIN             = 0x1A0000,       TYPE_BASE                = TYPE_PLAIN + 0x100; public static final int TYPE_PREFIX_3            = TYPE_BASE + 2,   TYPE_PREFIX_4             = TYPE_BASE + 3; public static final int TYPE_PREFIX_5             = TYPE_BASE + 4,   TYPE_PREFIX_6             = TYPE_BASE + 5; public static final int TYPE_PREFIX_7             = TYPE_BASE + 6,   TYPE_PREFIX_8             = TYPE_BASE + 7; public static final int TYPE_SUFFIX_3             = TYPE_BASE + 0x12,TYPE_SUFFIX_4             = TYPE_BASE + 0x13; public static final int TYPE_SUFFIX_5             = TYPE_BASE + 0x14,TYPE_SUFFIX_6             = TYPE_BASE + 0x15; public static final int TYPE_SUFFIX_7             = TYPE_BASE + 0x16,TYPE_SUFFIX_8             = TYPE_BASE + 0x17;
	public static final int TYPE_MASK_ALL             = 0x1AFFFF;

	// Control tokens placed in the tokens[] array; all lie above the UTF-16 character range.
	public static final int TOKEN_CONTROL_BASE = 0x2A0000; public static final int TOKEN_LEN_TWO = TOKEN_CONTROL_BASE + 1;
	public static final int TOKEN_LEN_FIVE = TOKEN_CONTROL_BASE + 2;
	public static final int TOKEN_DEFAULT = TOKEN_CONTROL_BASE  + 15; public static final int TOKEN_STYLE_TWO = TOKEN_CONTROL_BASE  + 0x100;
	public static final int TOKEN_OFFSET_512 = TOKEN_CONTROL_BASE + 0x200; public static final int TOKEN_KEYWORD_SIX = TOKEN_CONTROL_BASE + 0x400;
	public static final int TOKEN_KEYWORD_EIGHT = TOKEN_CONTROL_BASE + 0x401;public static final int TOKEN_KEYWORD_TEN = TOKEN_CONTROL_BASE + 0x402;
	public static final int TOKEN_WRAP = TOKEN_CONTROL_BASE   + 0x800;
	public static final int TOKEN_OFFSET_4096 = TOKEN_CONTROL_BASE + 0x1000; public static final int TOKEN_OFFSET_4097 = TOKEN_CONTROL_BASE + 0x1001;
	public static final int TOKEN_RP = TOKEN_CONTROL_BASE + 0x2000; public static final int TOKEN_M5 = TOKEN_CONTROL_BASE + 0x2001;
	public static final int TOKEN_M6 = TOKEN_CONTROL_BASE + 0x2002;
	public static final int EXTENDED_BASE = 0x400000; public static final int EXTENDED_FIRST = EXTENDED_BASE + 0x100;
	public static final int EXTENDED_LAST = EXTENDED_BASE + 0x1FF;

	private static final String TOKEN_SEPARATOR;
	private static final String KEYWORD_EIGHT;
	private static final String KEYWORD_SIX;
	private static final String KEYWORD_EIGHT_NUMERIC;

	static {
		TOKEN_SEPARATOR = decode("");
	}

	static {
		KEYWORD_EIGHT = decode("");
	}

	static {
		KEYWORD_SIX = decode("");
	}

	static {
		KEYWORD_EIGHT_NUMERIC = decode("");
	}

	// XOR-decodes a string with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 112;
				break;
			case 1:
				key = 81;
				break;
			case 2:
				key = 5;
				break;
			case 3:
				key = 124;
				break;
			default:
				key = 55;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	// Input parameters
	private Settings2 settings;
	private String text, secondaryText;
	private int[] tokens;
	private int[] primaryPayload, secondaryPayload;
	private Emitter emitter;

	/**
	 * Creates a Rule Tokenizer
	 */
	public RuleTokenizer() {
		boolean flag = branchFlag;
		settings = new Settings2();
		text = secondaryText = "";
		tokens = null;
		primaryPayload = secondaryPayload = null;
		emitter = new Emitter();
		if (flag) {
			AbstractSymbology.counter++;
		}
	}

	/**
	 * Tries to find at the given offset an escape sequence or an AI element.
	 * Writes (via pointer) information required for further processing of the sequence.
	 * Returns: the length of the sequence.
	 */
	private int parseEscape(int[] tokenInfo, int currentIndex, int endIndex) {
		boolean flag = branchFlag;
		// Try (1)	numeric escape ~nnn:
		if (currentIndex < endIndex - 3) {
			if (isDigitRun(currentIndex + 1, 3)) {
				int digitCount = parseNumber(currentIndex + 1, 3);
				if (isByteRange(digitCount)) {
					int[] byteInfo;
					byteInfo = new int[] { 2, TOKEN_STYLE_TWO, digitCount };
					System.arraycopy(byteInfo, 0, tokenInfo, 0, byteInfo.length);
					return 3;
				}
				// Try (1a) character code ~6nnnnn, offset by 600000:
				else if (currentIndex < endIndex - 6 && isDigitRun(currentIndex + 1, 6) && parseNumber(currentIndex + 1, 1) == 6) {
					digitCount = parseNumber(currentIndex + 1, 6) - 600000;
					if (isCharRange(digitCount)) {
						int[] charInfo;
						charInfo = new int[] { 2, TOKEN_STYLE_TWO, digitCount };
						System.arraycopy(charInfo, 0, tokenInfo, 0, charInfo.length);
						return 6;
					}
				} else if (currentIndex < endIndex - 6 && isDigitRun(currentIndex + 1, 6) && parseNumber(currentIndex + 1, 1) == 9) {
					digitCount = parseNumber(currentIndex + 1, 6) - 900000;
					if (isCharRange(digitCount)) {
						int[] wrapInfo;
						wrapInfo = new int[] { 2, TOKEN_WRAP, digitCount };
						System.arraycopy(wrapInfo, 0, tokenInfo, 0, wrapInfo.length);
						return 6;
					}
				} else if (currentIndex < endIndex - 7 && isDigitRun(currentIndex + 1, 7) && parseNumber(currentIndex + 1, 1) == 7) {
					int[] offsetInfo;
					offsetInfo = new int[] { 2, TOKEN_OFFSET_512, parseNumber(currentIndex + 1, 7) - 7000000 };
					System.arraycopy(offsetInfo, 0, tokenInfo, 0, offsetInfo.length);
					return 7;
				}
			}
		}
		// Try (2)	AI element prefix ~ai2 to ~ai7:
		if (currentIndex < endIndex - PREFIX_LEN && isAiPrefix(currentIndex + 1, PREFIX_LEN)) {
			int aiLen = text.charAt(currentIndex + PREFIX_LEN + 0);
			int[] tokens;
			int aiType = TYPE_PREFIX_3;
			switch (aiLen) {
			case '2':
				if (flag) {
					aiType = TYPE_PREFIX_8;
				}
				break;
			case '3':
				aiType = TYPE_PREFIX_4;
				if (flag) {
					aiType = TYPE_PREFIX_8;
				}
				break;
			case '4':
				aiType = TYPE_PREFIX_5;
				if (flag) {
					aiType = TYPE_PREFIX_8;
				}
				break;
			case '5':
				aiType = TYPE_PREFIX_6;
				if (flag) {
					aiType = TYPE_PREFIX_8;
				}
				break;
			case '6':
				aiType = TYPE_PREFIX_7;
				if (flag) {
					aiType = TYPE_PREFIX_8;
				}
				break;
			case '7':
				aiType = TYPE_PREFIX_8;
				break;
			}
			tokens = new int[] { 1, aiType };
			System.arraycopy(tokens, 0, tokenInfo, 0, tokens.length);
			return PREFIX_LEN;
		}
		// Try (3)	two-letter escapes ~rp, ~m5 and ~m6:
		if (currentIndex < endIndex - 2) {
			if (text.charAt(currentIndex + 1) == 'r' && text.charAt(currentIndex + 2) == 'p') {
				int[] rpInfo;
				rpInfo = new int[] { 1, TOKEN_RP };
				System.arraycopy(rpInfo, 0, tokenInfo, 0, rpInfo.length);
				return 2;
			} else if (text.charAt(currentIndex + 1) == 'm' && text.charAt(currentIndex + 2) == '5') {
				int[] m5Info;
				m5Info = new int[] { 1, TOKEN_M5 };
				System.arraycopy(m5Info, 0, tokenInfo, 0, m5Info.length);
				return 2;
			} else if (text.charAt(currentIndex + 1) == 'm' && text.charAt(currentIndex + 2) == '6') {
				int[] m6Info;
				m6Info = new int[] { 1, TOKEN_M6 };
				System.arraycopy(m6Info, 0, tokenInfo, 0, m6Info.length);
				return 2;
			}
		}

		return 0;
	}

	/**
	 * Builds the token array from the text, resolving ~ escapes, and appends the secondary text.
	 */
	private void buildTokens() {
		boolean flag = branchFlag;
		int[] tokenArray;
		int escapeLen = 0, tokenCount = 0; 
		tokenArray = new int[MAX_TOKENS];
		int len = text.length();
		char ch;
		for (int ix = 0; ix < len; 	) {
			ch = text.charAt(ix);
			int[] tokenInfo = new int[TOKEN_BUFFER_SIZE];
			tokenInfo[0] = 0;
			if (settings.isEscapeEnabled() && ch == ESCAPE_MARKER) {
				escapeLen = parseEscape(tokenInfo, ix, len);
			} else {
				escapeLen = 0;
			}
			if (tokenInfo[0] > 0) {
				int skip = 0;
				skip = escapeLen;
				if (skip <= 0) {
					skip = 0;
				}
				ix += skip;
				if (tokenInfo[0] < 2) {
					emitter.add(tokenInfo[1], 0, tokenCount);
					if (flag) {
						emitter.add(tokenInfo[1], tokenInfo[2], tokenCount);
					}
				} else {
					emitter.add(tokenInfo[1], tokenInfo[2], tokenCount);
				}
				if (tokenInfo[1] == TOKEN_STYLE_TWO || tokenInfo[1] == TOKEN_WRAP) {
					tokenArray[tokenCount++] = tokenInfo[2]; //setCharAt
					if (flag) {
						tokenArray[tokenCount++] = ch; //setCharAt
					}
				}
			} else {
				tokenArray[tokenCount++] = ch; //setCharAt
			}
			ix++;
			if (flag) {
				break;
			}
		}
		settings.setSecondaryLength(secondaryText != null ? secondaryText.length() : 0);
		if (secondaryText != null && secondaryText.length() > 0) {
			lengthMarker: {
				if (secondaryText.length() == 2) {
					tokenArray[tokenCount++] = TOKEN_LEN_TWO;
					if (!flag) {
						break lengthMarker;
					}
				}
				if (secondaryText.length() == 5) {
					tokenArray[tokenCount++] = TOKEN_LEN_FIVE;
					if (flag) {
						tokenArray[tokenCount++] = TOKEN_DEFAULT;
					}
				} else {
					tokenArray[tokenCount++] = TOKEN_DEFAULT;
				}
			}
			for (int ix = 0; ix < secondaryText.length(); ix++) {
				tokenArray[tokenCount++] = secondaryText.charAt(ix); //setCharAt
				if (flag) {
					break;
				}
			}
		}
		tokens = new int[tokenCount];
		System.arraycopy(tokenArray, 0, tokens, 0, tokenCount);
	}

	/**
	 * Is digit
	 */
	private boolean isDigit(char ch) {
		if (ch < '0' || ch > '9') {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if an integer can represent a byte
	 */
	private boolean isByteRange(int value) {
		if (value < 0 || value > 0xFF) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the next N characters in the text at the given position are all digits
	 */
	private boolean isDigitRun(int ix, int count) {
		boolean flag = branchFlag;
		for (int i = 0; i < count; i++) {
			char ch = text.charAt(ix + i);
			if (!isDigit(ch)) {
				return false;
			}
			if (flag) {
				break;
			}
		}
		return true;
	}

	/**
	 * Keeps only tokens below the control token range, dropping all control tokens.
	 */
	public static int[] filterPlainTokens(int[] alienTokens) {
		boolean flag = branchFlag;
		int[] result;
		int[] tmpTokens = new int[alienTokens.length];
		int count = 0;
		for (int i = 0; i < alienTokens.length;) {
			if (alienTokens[i] < TOKEN_CONTROL_BASE) {
				tmpTokens[count++] = alienTokens[i];
			}
			i++;
			if (flag) {
				break;
			}
		}
		result = new int[count];
		System.arraycopy(tmpTokens, 0, result, 0, count);
		return result;
	}

	/**
	 * Keeps only tokens for printable characters plus those matching the specified value.
	 */
	public static int[] filterTokensKeeping(int[] alienTokens, int specificValue) {
		boolean flag = branchFlag;
		int[] result;
		int[] tmpTokens = new int[alienTokens.length];
		int count = 0;
		for (int i = 0; i < alienTokens.length;) {
			if (alienTokens[i] < TOKEN_CONTROL_BASE || alienTokens[i] == specificValue)
				tmpTokens[count++] = alienTokens[i];
			i++;
			if (flag) {
				break;
			}
		}
		result = new int[count];
		System.arraycopy(tmpTokens, 0, result, 0, count);
		if (AbstractSymbology.counter != 0) {
			branchFlag = !flag;
		}
		return result;
	}

	/**
	 * Returns digit value of the character provided
	 */
	private int digitValue(char ch) {
		if (isDigit(ch)) {
			return (ch - '0');
		}
		return -1;
	}

	/**
	 * Parses {@code digitCount} characters, starting from the {@code startIndex} position, that can be interpreted as a decimal number.
	 */
	private int parseNumber(int startIndex, int digitCount) {
		boolean flag = branchFlag;
		int value = 0;
		for (int i = 0; i < digitCount; i++) {
			value = value * 10 + digitValue(text.charAt(startIndex + i));
			if (flag) {
				break;
			}
		}
		return value;
	}

	/**
	 * Returns 0 if text[ix] does not start with a keyword, the length of the keyword minus one otherwise.
	 */
	private int parseKeyword(int[] keywordInfo, int keywordStart, int pos) {
		if (keywordStart < pos - (LENGTH_SIX - 1)) {
			if (text.substring(keywordStart, keywordStart + LENGTH_SIX).compareTo(KEYWORD_SIX) == 0) {
				int[] sixInfo;
				sixInfo = new int[] { 1, TOKEN_KEYWORD_SIX };
				System.arraycopy(sixInfo, 0, keywordInfo, 0, sixInfo.length);
				return LENGTH_SIX - 1;
			} else {
				if (keywordStart < pos - (LENGTH_EIGHT - 1)) {
					String prefix;
					prefix = text.substring(keywordStart, keywordStart + LENGTH_EIGHT);
					if (prefix.compareTo(KEYWORD_EIGHT) == 0) {
						int[] eightInfo;
						eightInfo = new int[] { 1, TOKEN_KEYWORD_EIGHT };
						System.arraycopy(eightInfo, 0, keywordInfo, 0, eightInfo.length);
						return LENGTH_EIGHT - 1;
					} else {
						if (prefix.compareTo(KEYWORD_EIGHT_NUMERIC) == 0) {
							// followed by three digits
							if (keywordStart < pos - 10 && isDigitRun(keywordStart + LENGTH_EIGHT_ALT, PREFIX_LEN)) {
								int[] numericInfo;
								numericInfo = new int[] { 2, TOKEN_KEYWORD_TEN, parseNumber(keywordStart + LENGTH_EIGHT_ALT, PREFIX_LEN) };
								System.arraycopy(numericInfo, 0, keywordInfo, 0, numericInfo.length);
								return 10;
							}
							return 7;
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Builds the token array from the text, resolving ~ escapes and turning parenthesised AIs into type markers.
	 */
	private void buildTokensWithGroups() {
		boolean flag = branchFlag;
		int[] tokenArray;
		int tokenIndex = 0, epLen = 0; 
		tokenArray = new int[MAX_TOKENS];
		int len = text.length();
		char ch;
		for (int ix = 0; ix < len; ) {
			ch = text.charAt(ix);
			int[] tokenInfo = new int[TOKEN_BUFFER_SIZE];
			tokenInfo[0] = 0;
			if (settings.isEscapeEnabled() && ch == ESCAPE_MARKER) {
				epLen = parseEscape(tokenInfo, ix, len);
			} else {
				epLen = 0;
			}
			if (tokenInfo[0] > 0) {
				int skip = 0;
				skip = epLen;
				if (skip <= 0) {
					skip = 0;
				}
				ix += skip;
				if (tokenInfo[0] < 2) {
					emitter.add(tokenInfo[1], 0, tokenIndex);
					if (flag) {
						emitter.add(tokenInfo[1], tokenInfo[2], tokenIndex);
					}
				} else {
					emitter.add(tokenInfo[1], tokenInfo[2], tokenIndex);
				}
				if (tokenInfo[1] == TOKEN_STYLE_TWO || tokenInfo[1] == TOKEN_WRAP) {
					tokenArray[tokenIndex++] = tokenInfo[2]; //setCharAt
				}
				if (tokenInfo[1] >= TYPE_PREFIX_3 && tokenInfo[1] <= TYPE_PREFIX_8) {
					if (tokenIndex != 0) {
						tokenArray[tokenIndex++] = tokenInfo[1];
						if (flag) {
							tokenArray[tokenIndex++] = tokenInfo[1] + 0x0010; // At the start, the marker is offset by 16
							tokenArray[tokenIndex++] = ch;
						}
					} else {
						tokenArray[tokenIndex++] = tokenInfo[1] + 0x0010; // At the start, the marker is offset by 16
						if (flag) {
							tokenArray[tokenIndex++] = ch;
						}
					}
				}
			} else {
				if (ch == '(') {
					int digitCount = 0, nextIx = ix + 1;
					while (nextIx < len && text.charAt(nextIx) != ')') {
						digitCount++;
						nextIx++;
						if (flag) {
							break;
						}
					}
					int aiType = TYPE_PREFIX_3;
					switch (digitCount) {
					case 2:
						if (flag) {
							aiType = TYPE_PREFIX_8;
						}
						break;
					case 3:
						aiType = TYPE_PREFIX_4;
						if (flag) {
							aiType = TYPE_PREFIX_8;
						}
						break;
					case 4:
						aiType = TYPE_PREFIX_5;
						if (flag) {
							aiType = TYPE_PREFIX_8;
						}
						break;
					case 5:
						aiType = TYPE_PREFIX_6;
						if (flag) {
							aiType = TYPE_PREFIX_8;
						}
						break;
					case 6:
						aiType = TYPE_PREFIX_7;
						if (flag) {
							aiType = TYPE_PREFIX_8;
						}
						break;
					case 7:
						aiType = TYPE_PREFIX_8;
						break;
					default:
						aiType = TYPE_PREFIX_3;
						break;
					}
					emitter.add(aiType, 0, tokenIndex);
					if (tokenIndex != 0) {
						tokenArray[tokenIndex++] = aiType; //setCharAt
						if (flag) {
							aiType += 0x0010;
							tokenArray[tokenIndex++] = aiType; //setCharAt
						}
					} else {
						aiType += 0x0010;
						tokenArray[tokenIndex++] = aiType; //setCharAt
					}
					for (int i = 0; i < digitCount; i++) {
						char digit = text.charAt(ix + i + 1);
						tokenArray[tokenIndex++] = digit;
						if (flag) {
							break;
						}
					}
					ix += digitCount + 1; // the enclosed characters plus the opening parenthesis
					if (flag) {
						tokenArray[tokenIndex++] = ch;
					}
				} else {
					tokenArray[tokenIndex++] = ch; //setCharAt
				}
			}
			++ix;
			if (flag) {
				break;
			}
		}
		tokens = new int[tokenIndex];
		System.arraycopy(tokenArray, 0, tokens, 0, tokenIndex);
	}

	/**
	 * Returns true if an integer can represent a character
	 */
	private boolean isCharRange(int value) {
		if (value < 0 || value > 0xFFFF) {
			return false;
		}
		return true;
	}

	/**
	 * Is AI prefix
	 */
	private boolean isAiPrefix(int ix, int s) {
		if (text.charAt(ix) == 'a' && text.charAt(ix + 1) == 'i') {
			if (text.charAt(ix + 2) >= '2' && text.charAt(ix + 2) <= '7') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Specifies current settings
	 */
	public void setSettings(Settings2 aSettings) {
		settings = aSettings;
	}

	/**
	 * Sets current input text
	 */
	public void setInput(String newInput, String newSecondary) {
		text = newInput;
		secondaryText = newSecondary;
		if (settings.isParenthesisMode()) {
			buildTokensWithGroups();
			if (!branchFlag) {
				return;
			}
		}
		buildTokens();
	}

	/**
	 * Returns true if this rule is valid for current settings, and false otherwise
	 */
	public boolean isValidRule(String rule) {
		boolean flag = branchFlag;
		if (rule.length() < 3) {
			return false;
		}
		boolean ai = false;
		int cnt = 0;
		// Make sure "()" are not nested and are balanced
		for (int i = 0; i < rule.length();) {
			if (rule.charAt(i) == '(') {
				if (ai) {
					return false;
				}
				ai = !ai;
			}
			if (rule.charAt(i) == ')') {
				if (!ai) {
					return false;
				}
				if (!ai) {
					ai = true;
				} else {
					ai = false;
				}
				cnt++;
			}
			i++;
			if (flag) {
				break;
			}
		}
		if (ai) { // At the last closing parenthesis, ai now becomes false. If it is not false, there's a parenthesis that wasn't closed.
			return false;
		}
		// Make sure every ~ai is followed by a digit from 2 to 7
		if (settings.isEscapeEnabled()) {
			for (int i = 0; i < rule.length();) {
				if (rule.charAt(i) == ESCAPE_MARKER) {
					if (	(i < (rule.length() - PREFIX_LEN) &&
							rule.charAt(i + 1) == 'a' && rule.charAt(i + 2) == 'i') &&
						(rule.charAt(i + PREFIX_LEN) < '2' || rule.charAt(i + PREFIX_LEN) > '7')
) {
						return false;
					} else if (i < (rule.length() - PREFIX_LEN) &&
								rule.charAt(i + 1) == 'a' && rule.charAt(i + 2) == 'i') {
						cnt++;
						if (flag) {
							return false;
						}
					}
				}
				i++;
				if (flag) {
					break;
				}
			}
		}
		if (cnt <= 0) {
			return false;
		}
		// Must start with a parenthesised AI or, with escapes enabled, with ~ai2 to ~ai7
		if (rule.charAt(0) != '(') {
			if (settings.isEscapeEnabled()) {
				if (rule.length() >= 4) {
					if (rule.charAt(0) == ESCAPE_MARKER && rule.charAt(1) == 'a' && rule.charAt(2) == 'i' && rule.charAt(3) >= '2' && rule.charAt(3) <= '7') {
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets payload
	 */
	public int[] selectPayload(boolean primary) {
		return primary ? this.primaryPayload : secondaryPayload;
	}

	/**
	 * Returns the payload as text, keeping the low seven bits of each value.
	 */
	public String payloadText(boolean primary) {
		boolean flag = branchFlag;
		int[] payload = selectPayload(primary);
		String result = "";
		if (payload == null) {
			return result;
		}
		for (int i = 0; i < payload.length;) {
			result += (char) (payload[i] & 0x7F);
			++i;
			if (flag) {
				return result;
			}
		}
		return result;
	}

	/**
	 * Splits the payload into a primary part and a secondary part of the configured length,
	 * skipping the one value between them.
	 */
	public void splitPayload(int[] payload) {
		int cpLen = settings.getSecondaryLength();
		if (cpLen > 0) {
			primaryPayload = new int[payload.length - cpLen - 1];
			secondaryPayload = new int[cpLen];
			System.arraycopy(payload, 0, primaryPayload, 0, primaryPayload.length);
			System.arraycopy(payload, primaryPayload.length + 1, secondaryPayload, 0, cpLen);
			if (!branchFlag) {
				return;
			}
		}
		primaryPayload = payload;
		secondaryPayload = null;
	}

	/**
	 * Returns settings
	 */
	public Settings2 getSettings() {
		return settings;
	}

	/**
	 * Returns input text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Returns secondary input text
	 */
	public String getSecondaryText() {
		return secondaryText;
	}

	/**
	 * Returns extracted tokens
	 */
	public int[] getTokens() {
		return tokens;
	}

	/**
	 * Joins tokens
	 */
	public String joinTokens() {
		String asText = "";
		boolean flag = branchFlag;
		for (int i = 0; i < tokens.length; i++) {
			asText += tokens[i] + TOKEN_SEPARATOR;
			if (flag) {
				break;
			}
		}
		return asText;
	}

	/**
	 * Returns emitter
	 */
	public Emitter getEmitter() {
		return emitter;
	}
}
