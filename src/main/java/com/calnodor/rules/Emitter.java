package com.calnodor.rules;

import java.util.ArrayList;

/**
 * Collects the control tokens RuleTokenizer finds (escapes, AI markers, ECI switches, reader
 * programming) so the encoders can look them up by type or by position.
 */
public class Emitter {
	/**
	 * Entries keep the order they were added in, so getOption returns the earliest entry of a
	 * type.
	 */
	private final ArrayList<SymbolEntry> entries = new ArrayList<SymbolEntry>();

	public Emitter() {
	}

	public void add(int type, int value, int position) {
		entries.add(new SymbolEntry(type, value, position));
	}

	/**
	 * Returns the first entry of the given type, or null
	 */
	public SymbolEntry getOption(int type) {
		for (SymbolEntry entry : entries) {
			if (entry.type == type) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Returns the ECI switch (~7nnnnnn) that comes before the token at this position, or null
	 */
	public SymbolEntry getEntryAt(int position) {
		for (SymbolEntry entry : entries) {
			// Only TOKEN_OFFSET_512 entries are looked at; if two share a position, the first one
			// added wins.
			if (entry.type == RuleTokenizer.TOKEN_OFFSET_512 && entry.getState() == position) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The same lookup as getEntryAt.
	 */
	public SymbolEntry symbolAt(int position) {
		return getEntryAt(position);
	}

	// Structured append and file id; RuleTokenizer has no escape for them, so these stay null.
	public SymbolEntry eciHeader() {
		// This looks up the same type as getSegmentEntry, so both return the same entry.
		return getOption(RuleTokenizer.TOKEN_OFFSET_4096);
	}

	public SymbolEntry getSegmentEntry() {
		return getOption(RuleTokenizer.TOKEN_OFFSET_4096);
	}

	public SymbolEntry getFileIdEntry() {
		// Null when no entry of this type was added.
		return getOption(RuleTokenizer.TOKEN_OFFSET_4097);
	}
}
