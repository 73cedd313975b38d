package com.pelvera.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a barcode with ZXing, black on white, scaled to fill the canvas. Types ZXing can't write
 * make generate return false, so the caller can fall back to BarcodeGenerator.
 */
public class BarcodeGeneratorZXing {
	/**
	 * Same names at the same indices as BarcodeGenerator.BARCODES_TYPE: a type's index is its
	 * BARCODE_* value there, so "qrcode" is 21.
	 */
	public final static String[] BARCODES_TYPE = new String[] { "codabar",
			"code11", "code128", "code25", "code39", "code93", "datamatrix",
			"ean128", "ean13", "ean8", "isbn", "issn", "itf14", "identcode",
			"interleaved2of5", "leitcode", "msi", "onecode", "pdf417",
			"planet", "postnet", "qrcode", "rm4scc", "upca", "upce" };

	/**
	 * The ZXing format for each entry of BARCODES_TYPE, null where ZXing has no writer. An ISBN is
	 * drawn as its EAN-13 and ITF-14 as Interleaved 2 of 5 (without bearer bars).
	 */
	private final static BarcodeFormat[] FORMATS = new BarcodeFormat[] { BarcodeFormat.CODABAR,
			null, BarcodeFormat.CODE_128, null, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.DATA_MATRIX,
			null, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, null, BarcodeFormat.ITF, null,
			BarcodeFormat.ITF, null, null, null, BarcodeFormat.PDF_417,
			null, null, BarcodeFormat.QR_CODE, null, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E };

	/**
	 * Returns false for a type outside BARCODES_TYPE or one ZXing can't write. Data the symbology
	 * refuses throws (IllegalArgumentException from ZXing, or WriterException when it doesn't fit).
	 */
	public static boolean generate(int barcodeType, String barcode, Canvas canvas) throws WriterException {
		// Indices are the BarcodeGenerator.BARCODE_* values. Negative, too large, or unsupported
		// types return false before anything is drawn.
		if (barcodeType < 0 || barcodeType >= FORMATS.length || FORMATS[barcodeType] == null)
			return false;
		int nWidth = canvas.getWidth();
		int nHeight = canvas.getHeight();
		// The canvas size is asked for, so ZXing scales the code to it. Width or height 0 makes
		// ZXing refuse the request.
		BitMatrix matrix = new MultiFormatWriter().encode(barcode, FORMATS[barcodeType], nWidth, nHeight);
		// ZXing centres the code in the size asked for; a code that needs more is cut at the edges.
		int[] pixels = new int[nWidth * nHeight];
		for (int y = 0; y < nHeight; y++) {
			for (int x = 0; x < nWidth; x++) {
				// The bounds check keeps a matrix smaller than the canvas from being read past its
				// edge. Pixels outside it stay white.
				boolean bDark = x < matrix.getWidth() && y < matrix.getHeight() && matrix.get(x, y);
				pixels[y * nWidth + x] = bDark ? Color.BLACK : Color.WHITE;
			}
		}
		// The whole canvas is covered, margins included, so anything drawn on it before is hidden.
		Bitmap bitmap = Bitmap.createBitmap(pixels, nWidth, nHeight, Bitmap.Config.ARGB_8888);
		canvas.drawBitmap(bitmap, 0, 0, null);
		bitmap.recycle();
		return true;
	}
}
