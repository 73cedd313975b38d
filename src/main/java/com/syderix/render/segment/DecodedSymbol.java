/*
 * Ordered list of TextSegment objects that flattens into one list of Integer character codes, each
 * segment giving its text characters and then its label characters. Segments come from a list at
 * construction or through addSegment, and the loops stop after one element whenever
 * TextSegment.alternateFlow is set.
 */
package com.syderix.render.segment;

import com.syderix.writer.core.symbology.AbstractSymbology;

import java.util.ArrayList;

public class DecodedSymbol {
	private ArrayList segments;

	public DecodedSymbol() {
		this.segments = new ArrayList();
	}

	/**
	 * Copies the references into a fresh list, so later changes to the argument list do not reach
	 * this object; null leaves it empty, and a non-TextSegment element throws ClassCastException.
	 */
	public DecodedSymbol(ArrayList list) {
		boolean alternateFlow = TextSegment.alternateFlow;
		this.segments = new ArrayList();
		if (list != null) {
			int i = 0;
			while (i < list.size()) {
				TextSegment segment = (TextSegment) list.get(i);
				this.segments.add(segment);
				++i;
				if (alternateFlow) {
					break;
				}
			}
		}
	}

	public ArrayList subListCodePoints(int startIndex) {
		if (this.size() == 0) {
			return null;
		} else {
			int subListSize = this.segments.size() - startIndex;
			return this.getCodePoints(startIndex, subListSize);
		}
	}

	/**
	 * startIndex + size must not exceed the segment count, and each text and label must be
	 * non-null; segments ("12","A") and ("3","") give [49, 50, 65, 51].
	 */
	public ArrayList getCodePoints(int startIndex, int size) {
		boolean alternateFlow = TextSegment.alternateFlow;
		ArrayList codePoints = new ArrayList();
		int i = 0;

		while (i < size) {
			TextSegment segment = (TextSegment) this.segments.get(startIndex + i);
			String text = segment.getText();
			int charIndex = 0;
			for (; charIndex < text.length(); ++charIndex) {
				codePoints.add(new Integer(text.charAt(charIndex)));
				if (alternateFlow) {
					++AbstractSymbology.flowCounter;
					break;
				}
			}

			String label = segment.getLabel();
			charIndex = 0;

			while (charIndex < label.length()) {
				codePoints.add(new Integer(label.charAt(charIndex)));
				++charIndex;
				if (alternateFlow) {
					break;
				}
			}

			++i;

			if (alternateFlow) {
				return codePoints;
			}
		}

		return codePoints;
	}

	public int addSegment(TextSegment segment) {
		this.segments.add(segment);
		return this.segments.size();
	}

	/**
	 * A negative idx passes the size check and makes ArrayList.get throw.
	 */
	public TextSegment getSegment(int idx) {
		ArrayList segmentsList = this.segments;
		if (segmentsList.size() > idx) {
			segmentsList = this.segments;
			return (TextSegment) segmentsList.get(idx);
		} else {
			return null;
		}
	}

	public int size() {
		return this.segments == null ? 0 : this.segments.size();
	}
}
