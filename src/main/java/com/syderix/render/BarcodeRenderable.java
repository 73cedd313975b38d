/*
 * Contract for an object that paints a barcode onto an Android Canvas inside a RectF using a
 * Paint, and exposes its settings as float measures, boolean flags, AndroidColor and AndroidFont
 * values, label strings and int options. Setters and getters carry those settings, while
 * drawBarcode does the painting and may throw any Exception. The int constants are plain values
 * shared by every implementer and caller.
 */
package com.syderix.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.onbarcode.barcode.android.AndroidColor;
import com.onbarcode.barcode.android.AndroidFont;

public interface BarcodeRenderable {
	/**
	 * Interface fields are implicitly public, static and final, and as compile-time constants they
	 * are copied into classes that use them, so changing one here needs those classes rebuilt.
	 * Values repeat (OPTION_02, OPTION_48 and OPTION_56 are all -1; OPTION_33 and OPTION_34 are
	 * both 0), so a constant cannot be told from its value and such pairs cannot sit together in
	 * one switch.
	 */
	int OPTION_01 = 31;
	int OPTION_02 = -1;
	int OPTION_03 = 32;
	int OPTION_04 = 999999;
	int OPTION_05 = 33;
	int OPTION_06 = 3;
	int OPTION_07 = 34;
	int OPTION_08 = 0;
	int OPTION_09 = 35;
	int OPTION_10 = 1;
	int OPTION_11 = 36;
	int OPTION_12 = 2;
	int OPTION_13 = 37;
	int OPTION_14 = 38;
	int OPTION_15 = 39;
	int OPTION_16 = 40;
	int OPTION_17 = 41;
	int OPTION_18 = 42;
	int OPTION_19 = 43;
	int OPTION_20 = 44;
	int OPTION_21 = 45;
	int OPTION_22 = 46;
	int OPTION_23 = 47;
	int OPTION_24 = 48;
	int OPTION_25 = 49;
	int OPTION_26 = 50;
	int OPTION_27 = 51;
	int OPTION_28 = 52;
	int OPTION_29 = 53;
	int OPTION_30 = 101;
	int OPTION_31 = 102;
	int OPTION_32 = 103;
	int OPTION_33 = 0;
	int OPTION_34 = 0;
	int OPTION_35 = 1;
	int OPTION_36 = 1;
	int OPTION_37 = 2;
	int OPTION_38 = 2;
	int OPTION_39 = 3;
	int OPTION_40 = 0;
	int OPTION_41 = 4;
	int OPTION_42 = 1;
	int OPTION_43 = 5;
	int OPTION_44 = 2;
	int OPTION_45 = 7;
	int OPTION_46 = 3;
	int OPTION_47 = 8;
	int OPTION_48 = -1;
	int OPTION_49 = 9;
	int OPTION_50 = 0;
	int OPTION_51 = 10;
	int OPTION_52 = 1;
	int OPTION_53 = 11;
	int OPTION_54 = 2;
	int OPTION_55 = 12;
	int OPTION_56 = -1;
	int OPTION_57 = 13;
	int OPTION_58 = 0;
	int OPTION_59 = 14;
	int OPTION_60 = 1;
	int OPTION_61 = 15;
	int OPTION_62 = 2;
	int OPTION_63 = 16;
	int OPTION_64 = 0;
	int OPTION_65 = 18;
	int OPTION_66 = 1;
	int OPTION_67 = 19;
	int OPTION_68 = 2;
	int OPTION_69 = 20;
	int OPTION_70 = 3;
	int OPTION_71 = 21;
	int OPTION_72 = 16;
	int OPTION_73 = 22;
	int OPTION_74 = 32;
	int OPTION_75 = 23;
	int OPTION_76 = 256;
	int OPTION_77 = 24;
	int OPTION_78 = 4096;
	int OPTION_79 = 25;
	int OPTION_80 = 65536;
	int OPTION_81 = 26;
	int OPTION_82 = 65537;
	int OPTION_83 = 30;
	int OPTION_84 = 1073741823;

	/**
	 * The throws clause makes every caller catch or declare Exception, whatever an implementation
	 * actually throws.
	 */
	void drawBarcode(Canvas gd, Paint g, RectF bar) throws Exception;

	float getMeasureA();

	float getMeasureAb();

	float getMeasureB();

	float getMeasureBb();

	float getMeasureC();

	float getMeasureD();

	float getMeasureE();

	float getMeasureF();

	float getMeasureG();

	float getMeasureH();

	float getMeasureI();

	boolean isFlagJ();

	boolean getFlagD();

	boolean getFlagE();

	boolean isFlagK();

	boolean isFlagP();

	boolean isFlagY();

	/**
	 * Colors are read as L, M, N, P and T but written through setColorA to setColorE; fonts
	 * likewise read O, S and Z against setters A, B and C.
	 */
	AndroidColor getColorL();

	AndroidColor getColorM();

	AndroidColor getColorN();

	AndroidColor getColorP();

	AndroidColor getColorT();

	int getOptionC();

	int getOptionCb();

	int getOptionDb();

	int getOptionF();

	int getOptionG();

	int getOptionH();

	int getOptionI();

	int getOptionK();

	int getOptionL();

	int getOptionM();

	int getOptionN();

	int getOptionO();

	int getOptionQ();

	int getOptionR();

	int getOptionS();

	int getOptionT();

	int getOptionU();

	int getOptionV();

	int getOptionW();

	int getOptionX();

	int getOptionY();

	float getMeasureZ();

	AndroidFont getFontO();

	AndroidFont getFontS();

	AndroidFont getFontZ();

	/**
	 * Labels are read as A, B and R but written as A, B and C.
	 */
	String getLabelA();

	String getLabelB();

	String getLabelR();

	void setMeasureA(float value);

	void setMeasureB(float value);

	void setMeasureC(float value);

	void setMeasureD(float value);

	void setMeasureE(float value);

	void setMeasureF(float value);

	void setMeasureG(float value);

	void setMeasureH(float value);

	void setMeasureI(float value);

	void setMeasureJ(float value);

	boolean isFlagJ2();

	void setColorA(AndroidColor value);

	void setColorB(AndroidColor value);

	void setColorC(AndroidColor value);

	void setColorD(AndroidColor value);

	void setColorE(AndroidColor value);

	void setFontA(AndroidFont value);

	void setFontB(AndroidFont value);

	void setFontC(AndroidFont value);

	/**
	 * Flag setters run A to G, while readers use J, D, E, K, P, Y and J2; only D and E share a
	 * letter with a setter.
	 */
	void setFlagA(boolean b);

	void setFlagB(boolean b);

	void setFlagC(boolean b);

	void setFlagD(boolean b);

	void setFlagE(boolean b);

	void setFlagF(boolean b);

	void setFlagG(boolean b);

	void setOptionK(int value);

	void setOptionL(int value);

	void setOptionM(int value);

	void setOptionN(int value);

	void setOptionO(int value);

	void setOptionP(int value);

	void setOptionQ(int value);

	void setOptionR(int value);

	void setOptionS(int value);

	void setOptionT(int value);

	void setOptionU(int value);

	void setOptionV(int value);

	void setOptionW(int value);

	void setOptionX(int value);

	/**
	 * These sit beside getOptionQ, getOptionU, getOptionV, getOptionW and getOptionX, which carry
	 * the same letters.
	 */
	int getOptionQ2();

	int getOptionU2();

	int getOptionV2();

	int getOptionW2();

	int getOptionX2();

	void setLabelA(String value);

	void setLabelB(String value);

	void setLabelC(String value);

	/**
	 * With setters K to X above, every option letter from A to X can be written, though only some
	 * can be read back.
	 */
	void setOptionA(int value);

	void setOptionB(int value);

	void setOptionC(int value);

	void setOptionD(int value);

	void setOptionE(int value);

	void setOptionF(int value);

	void setOptionG(int value);

	void setOptionH(int value);

	void setOptionI(int value);

	void setOptionJ(int value);
}
