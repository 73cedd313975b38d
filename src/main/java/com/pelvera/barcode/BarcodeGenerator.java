/*
 * Draws one barcode of a chosen symbology onto an Android Canvas using the onbarcode symbology
 * classes. Each per-symbology static method creates a fresh library object, sets its data and
 * symbology options, applies a fixed layout (unit, module size, margins, resolution, text font and
 * colours), and calls drawBarcode on the given canvas. Every one of them returns true or throws.
 * generate is the entry point: it maps an integer type id to one of these methods, catches any
 * exception, prints it and returns false. The static extraBarcodeType field is shared state read
 * only by CODE128, so it must be set before generate is called for that type.
 */
package com.pelvera.barcode;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;

import com.onbarcode.barcode.android.AndroidColor;
import com.onbarcode.barcode.android.AndroidFont;
import com.onbarcode.barcode.android.Codabar;
import com.onbarcode.barcode.android.Code11;
import com.onbarcode.barcode.android.Code128;
import com.onbarcode.barcode.android.Code25;
import com.onbarcode.barcode.android.Code39;
import com.onbarcode.barcode.android.Code93;
import com.onbarcode.barcode.android.DataMatrix;
import com.onbarcode.barcode.android.EAN128;
import com.onbarcode.barcode.android.EAN13;
import com.onbarcode.barcode.android.EAN8;
import com.onbarcode.barcode.android.ISBN;
import com.onbarcode.barcode.android.ISSN;
import com.onbarcode.barcode.android.ITF14;
import com.onbarcode.barcode.android.Identcode;
import com.onbarcode.barcode.android.Interleaved25;
import com.onbarcode.barcode.android.Leitcode;
import com.onbarcode.barcode.android.MSI;
import com.onbarcode.barcode.android.Onecode;
import com.onbarcode.barcode.android.PDF417;
import com.onbarcode.barcode.android.Planet;
import com.onbarcode.barcode.android.Postnet;
import com.onbarcode.barcode.android.QRCode;
import com.onbarcode.barcode.android.RM4SCC;
import com.onbarcode.barcode.android.UPCA;
import com.onbarcode.barcode.android.UPCE;

public class BarcodeGenerator {
	/**
	 * Symbology ids accepted by generate, running 0 through 24 with no gaps. Each id is also the
	 * index of its lower-case name in BARCODES_TYPE, so BARCODES_TYPE[BARCODE_QRCODE] is "qrcode".
	 * A new type needs a constant, an array entry at the same index and a case in generate.
	 */
	public final static int BARCODE_CODABAR = 0;
	public final static int BARCODE_CODE11 = 1;
	public final static int BARCODE_CODE128 = 2;
	public final static int BARCODE_CODE25 = 3;
	public final static int BARCODE_CODE39 = 4;
	public final static int BARCODE_CODE93 = 5;
	public final static int BARCODE_DATAMATRIX = 6;
	public final static int BARCODE_EAN128 = 7;
	public final static int BARCODE_EAN13 = 8;
	public final static int BARCODE_EAN8 = 9;
	public final static int BARCODE_ISBN = 10;
	public final static int BARCODE_ISSN = 11;
	public final static int BARCODE_ITF14 = 12;
	public final static int BARCODE_IDENTCODE = 13;
	public final static int BARCODE_INTERLEAVED2OF5 = 14;
	public final static int BARCODE_LEITCODE = 15;
	public final static int BARCODE_MSI = 16;
	public final static int BARCODE_ONECODE = 17;
	public final static int BARCODE_PDF417 = 18;
	public final static int BARCODE_PLANET = 19;
	public final static int BARCODE_POSTNET = 20;
	public final static int BARCODE_QRCODE = 21;
	public final static int BARCODE_RM4SCC = 22;
	public final static int BARCODE_UPCA = 23;
	public final static int BARCODE_UPCE = 24;
	public final static String BARCODE = "barcode";
	public final static String BARCODE_TYPE = "barcode-type";
	/**
	 * Read only by CODE128, where "A", "B" or "C" in any letter case selects code set 1, 2 or 3;
	 * an empty string, null or any other text leaves the code set unset. The field is static and
	 * mutable, so a value set for one call stays in force for every later CODE128 call, from any
	 * thread, until it is reassigned.
	 */
	public static String extraBarcodeType = "";

	/**
	 * Holds 25 names whose order must match the BARCODE_* ids, for example index 14 is
	 * "interleaved2of5" and index 2 is "code128"; reordering this array without renumbering the
	 * constants would pair ids with the wrong names.
	 */
	public final static String[] BARCODES_TYPE = new String[] { "codabar",
			"code11", "code128", "code25", "code39", "code93", "datamatrix",
			"ean128", "ean13", "ean8", "isbn", "issn", "itf14", "identcode",
			"interleaved2of5", "leitcode", "msi", "onecode", "pdf417",
			"planet", "postnet", "qrcode", "rm4scc", "upca", "upce" };

	/**
	 * Draws a Codabar symbol. The setup after setData is the block that most one-dimensional
	 * methods here repeat: unit code 0, X 2, Y 150, the canvas size, margins of 5, resolution 72,
	 * and visible Arial text at size 28 in black on white.
	 */
	public static boolean CODABAR(Canvas canvas, String barcode)
			throws Exception {
		Codabar codabar = new Codabar();
		codabar.setData(barcode);
		// Both the start and the stop character are fixed to 'A', so every call puts the same
		// guard characters around the caller's data.
		codabar.setStartChar('A');
		codabar.setStopChar('A');
		codabar.setUom(0);
		codabar.setX(2.0f);
		codabar.setY(150f);
		// The canvas's own height and width are passed as the barcode size. A canvas backed by a
		// 400 by 200 bitmap therefore requests a 400 by 200 symbol, and the caller sizes the
		// output by choosing the canvas.
		codabar.setBarcodeHeight(canvas.getHeight());
		codabar.setBarcodeWidth(canvas.getWidth());
		codabar.setLeftMargin(5f);
		codabar.setRightMargin(5f);
		codabar.setTopMargin(5f);
		codabar.setBottomMargin(5f);
		codabar.setResolution(72);
		codabar.setShowText(true);
		codabar.setTextFont(new AndroidFont("Arial", 0, 28));
		codabar.setTextMargin(6f);
		codabar.setTextColor(AndroidColor.black);
		codabar.setForeColor(AndroidColor.black);
		codabar.setBackColor(AndroidColor.white);
		// The same all-zero RectF is passed to drawBarcode in every method here. Any exception
		// from the library, such as one for data the symbology rejects, propagates out of this
		// method. true is returned only after drawing finishes without throwing.
		codabar.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a Code 11 symbol. Only the data is set beyond the shared layout block; no
	 * symbology-specific options are applied.
	 */
	public static boolean CODE11(Canvas canvas, String barcode)
			throws Exception {
		Code11 code11 = new Code11();
		code11.setData(barcode);
		code11.setUom(0);
		code11.setX(2.0f);
		code11.setY(150f);
		code11.setBarcodeHeight(canvas.getHeight());
		code11.setBarcodeWidth(canvas.getWidth());
		code11.setLeftMargin(5f);
		code11.setRightMargin(5f);
		code11.setTopMargin(5f);
		code11.setBottomMargin(5f);
		code11.setResolution(72);
		code11.setShowText(true);
		code11.setTextFont(new AndroidFont("Arial", 0, 28));
		code11.setTextMargin(6f);
		code11.setTextColor(AndroidColor.black);
		code11.setForeColor(AndroidColor.black);
		code11.setBackColor(AndroidColor.white);
		code11.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	public static boolean CODE25(Canvas canvas, String barcode)
			throws Exception {
		Code25 code25 = new Code25();
		code25.setData(barcode);
		// N is 3 here, as in CODE39, ITF14, IDENTCODE and LEITCODE, while INTERLEAVED25 uses 2.
		code25.setN(3f);
		code25.setUom(0);
		code25.setX(2.0f);
		code25.setY(150f);
		code25.setBarcodeHeight(canvas.getHeight());
		code25.setBarcodeWidth(canvas.getWidth());
		code25.setLeftMargin(5f);
		code25.setRightMargin(5f);
		code25.setTopMargin(5f);
		code25.setBottomMargin(5f);
		code25.setResolution(72);
		code25.setShowText(true);
		code25.setTextFont(new AndroidFont("Arial", 0, 28));
		code25.setTextMargin(6f);
		code25.setTextColor(AndroidColor.black);
		code25.setForeColor(AndroidColor.black);
		code25.setBackColor(AndroidColor.white);
		code25.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a Code 39 symbol with extension off and a checksum added. The start and stop
	 * characters are included in the printed text, so that text differs from the raw input.
	 */
	public static boolean CODE39(Canvas canvas, String barcode)
			throws Exception {
		Code39 code39 = new Code39();
		code39.setData(barcode);
		code39.setExtension(false);
		code39.setAddCheckSum(true);
		code39.setN(3f);
		code39.setI(1f);
		code39.setShowStartStopInText(true);
		code39.setUom(0);
		code39.setX(2.0f);
		code39.setY(150f);
		code39.setBarcodeHeight(canvas.getHeight());
		code39.setBarcodeWidth(canvas.getWidth());
		code39.setLeftMargin(5f);
		code39.setRightMargin(5f);
		code39.setTopMargin(5f);
		code39.setBottomMargin(5f);
		code39.setResolution(72);
		code39.setShowText(true);
		code39.setTextFont(new AndroidFont("Arial", 0, 28));
		code39.setTextMargin(6f);
		code39.setTextColor(AndroidColor.black);
		code39.setForeColor(AndroidColor.black);
		code39.setBackColor(AndroidColor.white);
		code39.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a Code 93 symbol using only the data and the shared layout block.
	 */
	public static boolean CODE93(Canvas canvas, String barcode)
			throws Exception {
		Code93 code93 = new Code93();
		code93.setData(barcode);
		code93.setUom(0);
		code93.setX(2.0f);
		code93.setY(150f);
		code93.setBarcodeHeight(canvas.getHeight());
		code93.setBarcodeWidth(canvas.getWidth());
		code93.setLeftMargin(5f);
		code93.setRightMargin(5f);
		code93.setTopMargin(5f);
		code93.setBottomMargin(5f);
		code93.setResolution(72);
		code93.setShowText(true);
		code93.setTextFont(new AndroidFont("Arial", 0, 28));
		code93.setTextMargin(6f);
		code93.setTextColor(AndroidColor.black);
		code93.setForeColor(AndroidColor.black);
		code93.setBackColor(AndroidColor.white);
		code93.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws an EAN-8 symbol. This method, together with EAN13, ISBN, ISSN, UPCA and UPCE, uses Y
	 * 45 and text size 10 in place of the 150 and 28 used by the other linear methods.
	 */
	public static boolean EAN8(Canvas canvas, String barcode) throws Exception {
		EAN8 ean8 = new EAN8();
		ean8.setData(barcode);
		ean8.setUom(0);
		ean8.setX(2.0f);
		ean8.setY(45f);
		ean8.setBarcodeHeight(canvas.getHeight());
		ean8.setBarcodeWidth(canvas.getWidth());
		ean8.setLeftMargin(5f);
		ean8.setRightMargin(5f);
		ean8.setTopMargin(5f);
		ean8.setBottomMargin(5f);
		ean8.setResolution(72);
		ean8.setShowText(true);
		ean8.setTextFont(new AndroidFont("Arial", 0, 10));
		ean8.setTextMargin(6f);
		ean8.setTextColor(AndroidColor.black);
		ean8.setForeColor(AndroidColor.black);
		ean8.setBackColor(AndroidColor.white);
		ean8.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws an EAN-13 symbol. It is the only method that changes the caller's data before use.
	 */
	public static boolean EAN13(Canvas canvas, String barcode) throws Exception {
		EAN13 ean13 = new EAN13();
		// Input longer than 12 characters is cut to its first 12. For example, "4006381333931"
		// becomes "400638133393", and a 12-character value passes unchanged. A null barcode throws
		// here, and generate turns that exception into false.
		if (barcode.length() > 12)
			barcode = barcode.substring(0, 12);
		ean13.setData(barcode);
		ean13.setUom(0);
		ean13.setX(2.0f);
		ean13.setY(45f);
		ean13.setBarcodeHeight(canvas.getHeight());
		ean13.setBarcodeWidth(canvas.getWidth());
		ean13.setLeftMargin(5f);
		ean13.setRightMargin(5f);
		ean13.setTopMargin(5f);
		ean13.setBottomMargin(5f);
		ean13.setResolution(72);
		ean13.setShowText(true);
		ean13.setTextFont(new AndroidFont("Arial", 0, 10));
		ean13.setTextMargin(6f);
		ean13.setTextColor(AndroidColor.black);
		ean13.setForeColor(AndroidColor.black);
		ean13.setBackColor(AndroidColor.white);
		ean13.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws an ISBN symbol using the retail layout shared with EAN8.
	 */
	public static boolean ISBN(Canvas canvas, String barcode) throws Exception {
		ISBN isbn = new ISBN();
		isbn.setData(barcode);
		isbn.setUom(0);
		isbn.setX(2.0f);
		isbn.setY(45f);
		isbn.setBarcodeHeight(canvas.getHeight());
		isbn.setBarcodeWidth(canvas.getWidth());
		isbn.setLeftMargin(5f);
		isbn.setRightMargin(5f);
		isbn.setTopMargin(5f);
		isbn.setBottomMargin(5f);
		isbn.setResolution(72);
		isbn.setShowText(true);
		isbn.setTextFont(new AndroidFont("Arial", 0, 10));
		isbn.setTextMargin(6f);
		isbn.setTextColor(AndroidColor.black);
		isbn.setForeColor(AndroidColor.black);
		isbn.setBackColor(AndroidColor.white);
		isbn.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws an ISSN symbol using the retail layout shared with EAN8.
	 */
	public static boolean ISSN(Canvas canvas, String barcode) throws Exception {
		ISSN issn = new ISSN();
		issn.setData(barcode);
		issn.setUom(0);
		issn.setX(2.0f);
		issn.setY(45f);
		issn.setBarcodeHeight(canvas.getHeight());
		issn.setBarcodeWidth(canvas.getWidth());
		issn.setLeftMargin(5f);
		issn.setRightMargin(5f);
		issn.setTopMargin(5f);
		issn.setBottomMargin(5f);
		issn.setResolution(72);
		issn.setShowText(true);
		issn.setTextFont(new AndroidFont("Arial", 0, 10));
		issn.setTextMargin(6f);
		issn.setTextColor(AndroidColor.black);
		issn.setForeColor(AndroidColor.black);
		issn.setBackColor(AndroidColor.white);
		issn.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws an ITF-14 symbol with N 3 and bearer bars set to 1 both horizontally and vertically.
	 * The rest is the shared layout block at text size 28.
	 */
	public static boolean ITF14(Canvas canvas, String barcode)
			throws Exception {
		ITF14 itf14 = new ITF14();
		itf14.setData(barcode);
		itf14.setN(3f);
		itf14.setBearerBarHori(1f);
		itf14.setBearerBarVert(1f);
		itf14.setUom(0);
		itf14.setX(2.0f);
		itf14.setY(150f);
		itf14.setBarcodeHeight(canvas.getHeight());
		itf14.setBarcodeWidth(canvas.getWidth());
		itf14.setLeftMargin(5f);
		itf14.setRightMargin(5f);
		itf14.setTopMargin(5f);
		itf14.setBottomMargin(5f);
		itf14.setResolution(72);
		itf14.setShowText(true);
		itf14.setTextFont(new AndroidFont("Arial", 0, 28));
		itf14.setTextMargin(6f);
		itf14.setTextColor(AndroidColor.black);
		itf14.setForeColor(AndroidColor.black);
		itf14.setBackColor(AndroidColor.white);
		itf14.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws an Identcode symbol with N 3. Unlike every other method, it never passes the canvas
	 * height or width, and its four margins are 10 rather than 5.
	 */
	public static boolean IDENTCODE(Canvas canvas, String barcode)
			throws Exception {
		Identcode identcode = new Identcode();
		identcode.setData(barcode);
		identcode.setN(3f);
		identcode.setUom(0);
		identcode.setX(2.0f);
		identcode.setY(150f);
		identcode.setLeftMargin(10f);
		identcode.setRightMargin(10f);
		identcode.setTopMargin(10f);
		identcode.setBottomMargin(10f);
		identcode.setResolution(72);
		identcode.setShowText(true);
		identcode.setTextFont(new AndroidFont("Arial", 0, 28));
		identcode.setTextMargin(6f);
		identcode.setTextColor(AndroidColor.black);
		identcode.setForeColor(AndroidColor.black);
		identcode.setBackColor(AndroidColor.white);
		identcode.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws an Interleaved 2 of 5 symbol with a checksum added and N set to 2. This method departs
	 * most from the shared block: it never sets X or Y, its margins are all 0, its resolution is
	 * 150 instead of 72, and its text size is 13.
	 */
	public static boolean INTERLEAVED25(Canvas canvas, String barcode)
			throws Exception {
		Interleaved25 i25 = new Interleaved25();
		i25.setData(barcode);
		i25.setAddCheckSum(true);
		i25.setN(2f);
		i25.setUom(0);
		i25.setBarcodeHeight(canvas.getHeight());
		i25.setBarcodeWidth(canvas.getWidth());
		i25.setLeftMargin(0f);
		i25.setRightMargin(0f);
		i25.setTopMargin(0f);
		i25.setBottomMargin(0f);
		i25.setResolution(150);
		i25.setShowText(true);
		i25.setTextFont(new AndroidFont("Arial", 0, 13));
		i25.setTextMargin(6f);
		i25.setTextColor(AndroidColor.black);
		i25.setForeColor(AndroidColor.black);
		i25.setBackColor(AndroidColor.white);
		i25.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a Leitcode symbol with N 3 and the shared layout block.
	 */
	public static boolean LEITCODE(Canvas canvas, String barcode)
			throws Exception {
		Leitcode leitcode = new Leitcode();
		leitcode.setData(barcode);
		leitcode.setN(3f);
		leitcode.setUom(0);
		leitcode.setX(2.0f);
		leitcode.setY(150f);
		leitcode.setBarcodeHeight(canvas.getHeight());
		leitcode.setBarcodeWidth(canvas.getWidth());
		leitcode.setLeftMargin(5f);
		leitcode.setRightMargin(5f);
		leitcode.setTopMargin(5f);
		leitcode.setBottomMargin(5f);
		leitcode.setResolution(72);
		leitcode.setShowText(true);
		leitcode.setTextFont(new AndroidFont("Arial", 0, 28));
		leitcode.setTextMargin(6f);
		leitcode.setTextColor(AndroidColor.black);
		leitcode.setForeColor(AndroidColor.black);
		leitcode.setBackColor(AndroidColor.white);
		leitcode.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws an MSI symbol. Checksum type 0 is chosen before the checksum is enabled; both calls
	 * happen before drawing, so their order among the setters does not affect the result.
	 */
	public static boolean MSI(Canvas canvas, String barcode) throws Exception {
		MSI msi = new MSI();
		msi.setData(barcode);
		msi.setChecksumType(0);
		msi.setAddCheckSum(true);
		msi.setUom(0);
		msi.setX(2.0f);
		msi.setY(150f);
		msi.setBarcodeHeight(canvas.getHeight());
		msi.setBarcodeWidth(canvas.getWidth());
		msi.setLeftMargin(5f);
		msi.setRightMargin(5f);
		msi.setTopMargin(5f);
		msi.setBottomMargin(5f);
		msi.setResolution(72);
		msi.setShowText(true);
		msi.setTextFont(new AndroidFont("Arial", 0, 28));
		msi.setTextMargin(6f);
		msi.setTextColor(AndroidColor.black);
		msi.setForeColor(AndroidColor.black);
		msi.setBackColor(AndroidColor.white);
		msi.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a Onecode symbol using only the data and the shared layout block.
	 */
	public static boolean ONECODE(Canvas canvas, String barcode)
			throws Exception {
		Onecode onecode = new Onecode();
		onecode.setData(barcode);
		onecode.setUom(0);
		onecode.setX(2.0f);
		onecode.setY(150f);
		onecode.setBarcodeHeight(canvas.getHeight());
		onecode.setBarcodeWidth(canvas.getWidth());
		onecode.setLeftMargin(5f);
		onecode.setRightMargin(5f);
		onecode.setTopMargin(5f);
		onecode.setBottomMargin(5f);
		onecode.setResolution(72);
		onecode.setShowText(true);
		onecode.setTextFont(new AndroidFont("Arial", 0, 28));
		onecode.setTextMargin(6f);
		onecode.setTextColor(AndroidColor.black);
		onecode.setForeColor(AndroidColor.black);
		onecode.setBackColor(AndroidColor.white);
		onecode.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a Planet symbol with a short-to-tall bar ratio of 0.4, the same value POSTNET uses.
	 */
	public static boolean PLANET(Canvas canvas, String barcode)
			throws Exception {
		Planet planet = new Planet();
		planet.setData(barcode);
		planet.setShortTallRatio(0.4f);
		planet.setUom(0);
		planet.setX(2.0f);
		planet.setY(150f);
		planet.setBarcodeHeight(canvas.getHeight());
		planet.setBarcodeWidth(canvas.getWidth());
		planet.setLeftMargin(5f);
		planet.setRightMargin(5f);
		planet.setTopMargin(5f);
		planet.setBottomMargin(5f);
		planet.setResolution(72);
		planet.setShowText(true);
		planet.setTextFont(new AndroidFont("Arial", 0, 28));
		planet.setTextMargin(6f);
		planet.setTextColor(AndroidColor.black);
		planet.setForeColor(AndroidColor.black);
		planet.setBackColor(AndroidColor.white);
		planet.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a Postnet symbol with a short-to-tall bar ratio of 0.4 and the shared layout block.
	 */
	public static boolean POSTNET(Canvas canvas, String barcode)
			throws Exception {
		Postnet postnet = new Postnet();
		postnet.setData(barcode);
		postnet.setShortTallRatio(0.4f);
		postnet.setUom(0);
		postnet.setX(2.0f);
		postnet.setY(150f);
		postnet.setBarcodeHeight(canvas.getHeight());
		postnet.setBarcodeWidth(canvas.getWidth());
		postnet.setLeftMargin(5f);
		postnet.setRightMargin(5f);
		postnet.setTopMargin(5f);
		postnet.setBottomMargin(5f);
		postnet.setResolution(72);
		postnet.setShowText(true);
		postnet.setTextFont(new AndroidFont("Arial", 0, 28));
		postnet.setTextMargin(6f);
		postnet.setTextColor(AndroidColor.black);
		postnet.setForeColor(AndroidColor.black);
		postnet.setBackColor(AndroidColor.white);
		postnet.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws an RM4SCC symbol using only the data and the shared layout block.
	 */
	public static boolean RM4SCC(Canvas canvas, String barcode)
			throws Exception {
		RM4SCC rm4scc = new RM4SCC();
		rm4scc.setData(barcode);
		rm4scc.setUom(0);
		rm4scc.setX(2.0f);
		rm4scc.setY(150f);
		rm4scc.setBarcodeHeight(canvas.getHeight());
		rm4scc.setBarcodeWidth(canvas.getWidth());
		rm4scc.setLeftMargin(5f);
		rm4scc.setRightMargin(5f);
		rm4scc.setTopMargin(5f);
		rm4scc.setBottomMargin(5f);
		rm4scc.setResolution(72);
		rm4scc.setShowText(true);
		rm4scc.setTextFont(new AndroidFont("Arial", 0, 28));
		rm4scc.setTextMargin(6f);
		rm4scc.setTextColor(AndroidColor.black);
		rm4scc.setForeColor(AndroidColor.black);
		rm4scc.setBackColor(AndroidColor.white);
		rm4scc.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a UPC-A symbol using the retail layout of Y 45 and text size 10.
	 */
	public static boolean UPCA(Canvas canvas, String barcode) throws Exception {
		UPCA upca = new UPCA();
		upca.setData(barcode);
		upca.setUom(0);
		upca.setX(2.0f);
		upca.setY(45f);
		upca.setBarcodeHeight(canvas.getHeight());
		upca.setBarcodeWidth(canvas.getWidth());
		upca.setLeftMargin(5f);
		upca.setRightMargin(5f);
		upca.setTopMargin(5f);
		upca.setBottomMargin(5f);
		upca.setResolution(72);
		upca.setShowText(true);
		upca.setTextFont(new AndroidFont("Arial", 0, 10));
		upca.setTextMargin(6f);
		upca.setTextColor(AndroidColor.black);
		upca.setForeColor(AndroidColor.black);
		upca.setBackColor(AndroidColor.white);
		upca.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a UPC-E symbol with the UPC-E number fixed at 0, using the retail layout.
	 */
	public static boolean UPCE(Canvas canvas, String barcode) throws Exception {
		UPCE upce = new UPCE();
		upce.setData(barcode);
		upce.setUpceNumber(0);
		upce.setUom(0);
		upce.setX(2.0f);
		upce.setY(45f);
		upce.setBarcodeHeight(canvas.getHeight());
		upce.setBarcodeWidth(canvas.getWidth());
		upce.setLeftMargin(5f);
		upce.setRightMargin(5f);
		upce.setTopMargin(5f);
		upce.setBottomMargin(5f);
		upce.setResolution(72);
		upce.setShowText(true);
		upce.setTextFont(new AndroidFont("Arial", 0, 10));
		upce.setTextMargin(6f);
		upce.setTextColor(AndroidColor.black);
		upce.setForeColor(AndroidColor.black);
		upce.setBackColor(AndroidColor.white);
		upce.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a Code 128 symbol. This is the only method whose options depend on state outside its
	 * arguments.
	 */
	public static boolean CODE128(Canvas canvas, String barcode)
			throws Exception {
		Code128 code = new Code128();
		// TextUtils.isEmpty is true for both null and "", so either value skips the code-set
		// choice. For example, "b" selects set 2, while "D" matches none of the branches and also
		// leaves the set unchanged.
		if (!TextUtils.isEmpty(extraBarcodeType)) {
			if (0 == extraBarcodeType.compareToIgnoreCase("A"))
				code.setCodeSet(1);
			else if (0 == extraBarcodeType.compareToIgnoreCase("B"))
				code.setCodeSet(2);
			else if (0 == extraBarcodeType.compareToIgnoreCase("C"))
				code.setCodeSet(3);
		}
		code.setData(barcode);
		// Tilde processing is off here and in QRCode, but on in EAN128, DataMatrix and PDF417. The
		// same input containing '~' can therefore be handled differently depending on the type.
		code.setProcessTilde(false);
		code.setUom(0);
		code.setX(2.0f);
		code.setY(150f);
		code.setBarcodeHeight(canvas.getHeight());
		code.setBarcodeWidth(canvas.getWidth());
		code.setLeftMargin(5f);
		code.setRightMargin(5f);
		code.setTopMargin(5f);
		code.setBottomMargin(5f);
		code.setResolution(72);
		code.setShowText(true);
		code.setTextFont(new AndroidFont("Arial", 0, 28));
		code.setTextMargin(6f);
		code.setTextColor(AndroidColor.black);
		code.setForeColor(AndroidColor.black);
		code.setBackColor(AndroidColor.white);
		code.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws an EAN-128 symbol with tilde processing and auto-resize on, plus the shared layout
	 * block at text size 28.
	 */
	public static boolean EAN128(Canvas canvas, String barcode)
			throws Exception {
		EAN128 ean128 = new EAN128();
		ean128.setData(barcode);
		ean128.setProcessTilde(true);
		ean128.setAutoResize(true);
		ean128.setUom(0);
		ean128.setX(2.0f);
		ean128.setY(150f);
		ean128.setBarcodeHeight(canvas.getHeight());
		ean128.setBarcodeWidth(canvas.getWidth());
		ean128.setLeftMargin(5f);
		ean128.setRightMargin(5f);
		ean128.setTopMargin(5f);
		ean128.setBottomMargin(5f);
		ean128.setResolution(72);
		ean128.setShowText(true);
		ean128.setTextFont(new AndroidFont("Arial", 0, 28));
		ean128.setTextMargin(6f);
		ean128.setTextColor(AndroidColor.black);
		ean128.setForeColor(AndroidColor.black);
		ean128.setBackColor(AndroidColor.white);
		ean128.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a Data Matrix symbol with data mode, format mode and FNC1 mode all 0 and tilde
	 * processing on. As a two-dimensional type, it sets no Y and no text options, and it uses X 4
	 * where the linear methods use 2.
	 */
	public static boolean DataMatrix(Canvas canvas, String barcode)
			throws Exception {
		DataMatrix datamatrix = new DataMatrix();
		datamatrix.setData(barcode);
		datamatrix.setDataMode(0);
		datamatrix.setFormatMode(0);
		datamatrix.setProcessTilde(true);
		datamatrix.setFnc1Mode(0);
		datamatrix.setUom(0);
		datamatrix.setX(4.0f);
		datamatrix.setBarcodeHeight(canvas.getHeight());
		datamatrix.setBarcodeWidth(canvas.getWidth());
		datamatrix.setLeftMargin(5f);
		datamatrix.setRightMargin(5f);
		datamatrix.setTopMargin(5f);
		datamatrix.setBottomMargin(5f);
		datamatrix.setResolution(72);
		datamatrix.setForeColor(AndroidColor.black);
		datamatrix.setBackColor(AndroidColor.white);
		datamatrix.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a PDF417 symbol with error-correction level 2, 30 rows, 5 columns, data mode 0,
	 * non-truncated output, tilde processing on, and an X-to-Y ratio of 0.3. Like the other matrix
	 * types, it shows no text.
	 */
	public static boolean PDF417(Canvas canvas, String barcode)
			throws Exception {
		PDF417 pdf417 = new PDF417();
		pdf417.setData(barcode);
		pdf417.setEcl(2);
		pdf417.setRowCount(30);
		pdf417.setColumnCount(5);
		pdf417.setDataMode(0);
		pdf417.setTruncated(false);
		pdf417.setProcessTilde(true);
		pdf417.setUom(0);
		pdf417.setX(2.0f);
		pdf417.setXtoYRatio(0.3f);
		pdf417.setBarcodeHeight(canvas.getHeight());
		pdf417.setBarcodeWidth(canvas.getWidth());
		pdf417.setLeftMargin(5f);
		pdf417.setRightMargin(5f);
		pdf417.setTopMargin(5f);
		pdf417.setBottomMargin(5f);
		pdf417.setResolution(72);
		pdf417.setForeColor(AndroidColor.black);
		pdf417.setBackColor(AndroidColor.white);
		pdf417.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Draws a QR Code symbol with version 1, error-correction level ECL_L, data mode and FNC1 mode
	 * 0, and tilde processing off. X is 5, the largest module width set in this class.
	 */
	public static boolean QRCode(Canvas canvas, String barcode)
			throws Exception {
		QRCode qrcode = new QRCode();
		qrcode.setData(barcode);
		qrcode.setDataMode(0);
		qrcode.setVersion(1);
		qrcode.setEcl(QRCode.ECL_L);
		qrcode.setFnc1Mode(0);
		qrcode.setProcessTilde(false);
		qrcode.setUom(0);
		qrcode.setX(5.0f);
		qrcode.setBarcodeHeight(canvas.getHeight());
		qrcode.setBarcodeWidth(canvas.getWidth());
		qrcode.setLeftMargin(5f);
		qrcode.setRightMargin(5f);
		qrcode.setTopMargin(5f);
		qrcode.setBottomMargin(5f);
		qrcode.setResolution(72);
		qrcode.setForeColor(AndroidColor.black);
		qrcode.setBackColor(AndroidColor.white);
		qrcode.drawBarcode(canvas, new RectF(0.0f, 0.0f, 0.0f, 0.0f));
		return true;
	}

	/**
	 * Entry point that draws barcode onto canvas as the symbology named by barcodeType. It returns
	 * the drawing method's true on success. It returns false either when no case matches an id,
	 * such as -1 or 25, or when any step throws, so a caller cannot tell those two outcomes apart
	 * from the result.
	 */
	public static boolean generate(int barcodeType, String barcode,
			Canvas canvas) {
		try {
			// The case order does not follow the id order. Each of the 25 ids still maps to
			// exactly one method, and because every case returns, no case falls through to the
			// next.
			switch (barcodeType) {
			case BarcodeGenerator.BARCODE_EAN8:
				return EAN8(canvas, barcode);
			case BarcodeGenerator.BARCODE_MSI:
				return MSI(canvas, barcode);
			case BarcodeGenerator.BARCODE_QRCODE:
				return QRCode(canvas, barcode);
			case BarcodeGenerator.BARCODE_DATAMATRIX:
				return DataMatrix(canvas, barcode);
			case BarcodeGenerator.BARCODE_EAN128:
				return EAN128(canvas, barcode);
			case BarcodeGenerator.BARCODE_PDF417:
				return PDF417(canvas, barcode);
			case BarcodeGenerator.BARCODE_CODE128:
				return CODE128(canvas, barcode);
			case BarcodeGenerator.BARCODE_UPCA:
				return UPCA(canvas, barcode);
			case BarcodeGenerator.BARCODE_UPCE:
				return UPCE(canvas, barcode);
			case BarcodeGenerator.BARCODE_EAN13:
				return EAN13(canvas, barcode);
			case BarcodeGenerator.BARCODE_CODABAR:
				return CODABAR(canvas, barcode);
			case BarcodeGenerator.BARCODE_CODE11:
				return CODE11(canvas, barcode);
			case BarcodeGenerator.BARCODE_CODE25:
				return CODE25(canvas, barcode);
			case BarcodeGenerator.BARCODE_CODE39:
				return CODE39(canvas, barcode);
			case BarcodeGenerator.BARCODE_CODE93:
				return CODE93(canvas, barcode);
			case BarcodeGenerator.BARCODE_IDENTCODE:
				return IDENTCODE(canvas, barcode);
			case BarcodeGenerator.BARCODE_INTERLEAVED2OF5:
				return INTERLEAVED25(canvas, barcode);
			case BarcodeGenerator.BARCODE_ISBN:
				return ISBN(canvas, barcode);
			case BarcodeGenerator.BARCODE_ISSN:
				return ISSN(canvas, barcode);
			case BarcodeGenerator.BARCODE_ITF14:
				return ITF14(canvas, barcode);
			case BarcodeGenerator.BARCODE_LEITCODE:
				return LEITCODE(canvas, barcode);
			case BarcodeGenerator.BARCODE_ONECODE:
				return ONECODE(canvas, barcode);
			case BarcodeGenerator.BARCODE_PLANET:
				return PLANET(canvas, barcode);
			case BarcodeGenerator.BARCODE_POSTNET:
				return POSTNET(canvas, barcode);
			case BarcodeGenerator.BARCODE_RM4SCC:
				return RM4SCC(canvas, barcode);
			}
		} catch (Exception e) {
			// The failure is only printed with its stack trace and then dropped; the caller sees
			// just the false below.
			e.printStackTrace();
		}
		// Reached after a caught exception or when barcodeType matches no case.
		return false;
	}
}
