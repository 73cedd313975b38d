/*
 * Converts lengths among pixels, centimetres and inches at a given dpi, with pixel results
 * truncated and, unless roundToZero is set, raised to at least 1. convertUnit dispatches on the
 * unit pair, and each early return there is taken only while BarcodeState.alternateFlow is false.
 */
package com.syderix.render;

public class UnitConverter {
	public static final int UNIT_PIXEL = 0;
	public static final int UNIT_CM = 1;
	public static final int UNIT_INCH = 2;

	public static float cmToInch(float cmValue) {
		return cmValue / 2.54F;
	}

	public static int cmToInch(int cmValue) {
		return (int) ((double) cmValue / 2.54D);
	}

	/**
	 * Goes through centimetres and toPixels, so it shares that method's truncation and minimum of
	 * 1.
	 */
	public static int inchToPixels(int dpi, float inchValue, boolean roundToZero) {
		return toPixels(dpi, (float) ((double) inchValue * 2.54D), roundToZero);
	}

	public static float convertUnit(int fromUnit, int toUnit, float value, int dpi,
									boolean roundToZero) {
		boolean alternateFlow = BarcodeState.alternateFlow;
		if (fromUnit == toUnit) {
			return value;
		} else {
			float dpiInch;
			if (fromUnit == UNIT_CM) {
				if (toUnit == UNIT_INCH) {
					dpiInch = value / 2.54F;
					if (!alternateFlow) {
						return dpiInch;
					}
				}

				dpiInch = toPixels(dpi, value, roundToZero);
				if (!alternateFlow) {
					return dpiInch;
				}
			}

			if (fromUnit == UNIT_INCH) {
				if (toUnit == UNIT_CM) {
					dpiInch = value * 2.54F;
					if (!alternateFlow) {
						return dpiInch;
					}
				}

				dpiInch = inchToPixels(dpi, value, roundToZero);
				if (!alternateFlow) {
					return dpiInch;
				}
			}

			// Any source unit other than CM or INCH is treated as pixels here: dpi / 2.54 is
			// pixels per centimetre, so 200 px at 254 dpi gives 2 cm, and any other target gets
			// value / dpi, which is inches.
			dpiInch = (float) dpi / 2.54F;
			if (toUnit == UNIT_CM) {
				float converted = value / dpiInch;
				if (!alternateFlow) {
					return converted;
				}
			}
			return value / (float) dpi;
		}
	}

	public static float pixelsFromInch(int dpi, int pixels) {
		return (float) pixels / cmToInch((float) dpi);
	}

	public static float pixelsPerInchRatio(int dpi, int pixels) {
		float inchValue = cmToInch((float) dpi);
		return (float) ((double) pixels * 1.0D / (double) inchValue);
	}

	public static float pixelsToCm(int dpi, int pixels) {
		return pixelsFromInch(dpi, pixels);
	}

	public static float cmToInchValue(float cm) {
		return cm / 2.54F;
	}

	public static int inchToCmInt(int inch) {
		return (int) ((double) inch * 2.54D);
	}

	public static int toPixelCount(float value, boolean roundToZero) {
		return !roundToZero && value < 1.0F ? 1 : (int) value;
	}

	/**
	 * 2 cm at 254 dpi gives 2 × 100 = 200; any result below 1, negatives included, becomes 1
	 * unless roundToZero is set.
	 */
	public static int toPixels(int dpi, float cmValue, boolean roundToZero) {
		int result = (int) (cmValue * cmToInch((float) dpi));
		return !roundToZero && result < 1 ? 1 : result;
	}
}
