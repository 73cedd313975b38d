package com.calnodor.rules;

/**
 * One control token RuleTokenizer found: its type (a RuleTokenizer TOKEN_ or TYPE_ value), its value
 * and the token position it applies at.
 */
public class SymbolEntry {
	/**
	 * Package-private so Emitter can compare the type directly.
	 */
	final int type;
	private final int value;
	private final int position;

	/**
	 * Nothing is checked; the type, value and position are stored as given.
	 */
	public SymbolEntry(int type, int value, int position) {
		this.type = type;
		this.value = value;
		this.position = position;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The position of the token the entry comes before; 0 means ahead of all data
	 */
	public int getState() {
		return position;
	}
}
