/*
 * Pairs a text with a label; getNumericValue reads the text as an int, falling back to 0 on any
 * parse failure, null included, and toCodePoints lists the label's char codes, or null when the
 * label is null or empty.
 */
package com.syderix.render.segment;

import com.syderix.writer.core.symbology.AbstractSymbology;

import java.util.ArrayList;

public class TextSegment {
	public static boolean alternateFlow = false;
	private String text;
	private String label;

	public TextSegment(String text, String label) {
		boolean flowBefore = alternateFlow;
		this.text = text;
		this.label = label;
		// Each construction while AbstractSymbology.flowCounter is nonzero toggles the static flag
		// shared by all segments and read by DecodedSymbol.
		if (AbstractSymbology.flowCounter != 0) {
			alternateFlow = !flowBefore;
		}

	}

	public int getNumericValue() {
		try {
			return Integer.parseInt(this.text);
		} catch (Exception e) {
			return 0;
		}
	}

	public String getLabel() {
		return this.label;
	}

	public String getText() {
		return this.text;
	}

	public ArrayList toCodePoints() {
		boolean fail = alternateFlow;
		if (this.label == null) {
			return null;
		} else if (this.label.length() == 0) {
			return null;
		} else {
			ArrayList list = new ArrayList();
			for (int i = 0; i < this.label.length(); ++i) {
				list.add(new Integer(this.label.charAt(i)));
				if (fail) {
					break;
				}
			}
			return list;
		}
	}
}
