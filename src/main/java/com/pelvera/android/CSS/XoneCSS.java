package com.pelvera.android.CSS;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Holds only static methods; the font cache below is its one piece of shared state.
 */
public class XoneCSS {

    /**
     * Typefaces keyed only by the font name passed to setFont, never by style, so bold and italic
     * uses of one name share an entry; the map is static, lives for the whole process, and a font
     * that fails to load is never added.
     */
    public static HashMap<String, Typeface> mapFontCache = new HashMap<>();

    /**
     * Resolves the typeface for sFontFile, applies it to textView with the style chosen from the
     * bold and italic flags, and returns it so callers can measure text with it. Throws
     * FileNotFoundException when the name is found neither in assets nor in the application's font
     * directory.
     */
    public static Typeface setFont(TextView textView, String sApplicationName, String sExecutionPath, String sFontFile, boolean bLabelFontUnderline, boolean bLabelFontBold, boolean bLabelFontItalic) throws FileNotFoundException {

        Typeface myTypeface;
        // An empty or null font name selects the platform sans-serif face and skips the cache
        // entirely.
        if (TextUtils.isEmpty(sFontFile)) {
            myTypeface = Typeface.SANS_SERIF;
        } else {
            myTypeface = XoneCSS.mapFontCache.get(sFontFile);
            if (myTypeface == null) {
                // Asset lookup tries the name as given under fonts/, then with .ttf, then with
                // .otf; for example "Roboto" is looked for as fonts/Roboto, fonts/Roboto.ttf and
                // fonts/Roboto.otf in that order.
                String sTestFont = "fonts/" + sFontFile;
                if (FileUtils.assetFileExist(textView.getContext(), sTestFont)) {
                    myTypeface = Typeface.createFromAsset(textView.getContext().getAssets(), sTestFont);
                } else if (FileUtils.assetFileExist(textView.getContext(), sTestFont + ".ttf")) {
                    myTypeface = Typeface.createFromAsset(textView.getContext().getAssets(), sTestFont+".ttf");
                } else if (FileUtils.assetFileExist(textView.getContext(), sTestFont + ".otf")) {
                    myTypeface = Typeface.createFromAsset(textView.getContext().getAssets(), sTestFont+".otf");
                } else {
                    // Only when no asset matches is the file system searched; a missing file
                    // throws here, before the put below, so a failing name is searched again on
                    // every call.
                    myTypeface = loadCustomTypeFace(sApplicationName, sExecutionPath, sFontFile);
                }

                // Cached under the requested name, so a later call with the same name skips every
                // lookup even if the file has since changed on disk.
                XoneCSS.mapFontCache.put(sFontFile, myTypeface);
            }
        }

        // Flags are only written when underline is wanted, and the call replaces all paint flags
        // with underline plus anti-alias; without underline the view keeps whatever flags it
        // already had, an earlier underline included.
        if (bLabelFontUnderline)
            textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // Both flags together map to BOLD_ITALIC; the style is applied on top of the chosen
        // typeface, so bold alone gives Typeface.BOLD and neither gives NORMAL.
        if (bLabelFontBold && bLabelFontItalic) {
            textView.setTypeface(myTypeface, Typeface.BOLD_ITALIC);
        } else if (bLabelFontBold) {
            textView.setTypeface(myTypeface, Typeface.BOLD);
        } else if (bLabelFontItalic) {
            textView.setTypeface(myTypeface, Typeface.ITALIC);
        } else {
            textView.setTypeface(myTypeface, Typeface.NORMAL);
        }

        return myTypeface;

    }

    /**
     * Scales a design value to the screen by dividing the real display height into 512 units and
     * converting them to dp. Example: 1920 px high at density 3.0 gives 1920 / 512 = 3.75, then
     * 3.75 / 3.0 = 1.25, so a value of 16 returns 20.0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static double getFontSize(Context context, float value) {
        Context appContext = context.getApplicationContext();
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        int realHeight;
        // On this branch the height comes from Display.getRealSize, which counts the whole
        // display; the other branch uses DisplayMetrics.heightPixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            /* 14 and above */
            WindowManager windowMngr = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            if (windowMngr != null) {
                Display display = windowMngr.getDefaultDisplay();
                Point size = new Point();
                display.getRealSize(size);
                realHeight = size.y;
            } else {
                // A missing window service is reported as a NullPointerException with a message
                // instead of a fallback height.
                throw new NullPointerException("Cannot get WindowManager service");
            }
        } else {
            /* below 14 */
            realHeight = dm.heightPixels;
        }

        // The float cast keeps the division fractional; integer division would drop the remainder,
        // so 1000 / 512 would give 1 instead of about 1.953.
        double fontBaseInPixelsScreen = ((float) realHeight / 512) / dm.density;

        return fontBaseInPixelsScreen * value;
    }

    /**
     * Maps the style's size to dp with 8 as the base: the size becomes fontSize - 8 + 16, that is
     * fontSize + 8. Example: fontSize 10 gives 18 dp without the skin, or getFontSize(context, 18)
     * dp with it.
     */
    public static void setFontSize(TextView txtView, int fontSize, boolean useXoneSkin) {
        float tmpFontSize = fontSize - 8;

        if (useXoneSkin)
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)getFontSize(txtView.getContext(),tmpFontSize + 16));
        else
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (tmpFontSize + 16));
    }

    /**
     * Returns 1 for true and 0 for false; callers use it as a one-pixel width for each border
     * side.
     */
    public static int getIntFromBool(boolean bValue) {
    	return getIntFromBool(bValue, 1);
    }

    /**
     * Loads a font file from the application's font directory without consulting assets or the
     * cache. Throws IllegalArgumentException for an empty name and FileNotFoundException when the
     * directory or the file cannot be resolved.
     */
    public static Typeface loadCustomTypeFace(String applicationName, String executionPath, String fontPathName) throws FileNotFoundException {
        if (TextUtils.isEmpty(fontPathName)) {
            throw new IllegalArgumentException("Empty font name argument");
        }

        // The directory is resolved on every call, so a failure to resolve it surfaces before any
        // file is looked for.
        File fontDir = getFontDirectory(applicationName, executionPath);
        File file = getFont(fontDir, fontPathName);

        if (file == null) {
            throw new FileNotFoundException("Cannot find font file " + fontPathName);
        }

        return Typeface.createFromFile(file);
    }

    @NonNull
    private static File getFontDirectory(String applicationName, String executionPath) throws FileNotFoundException {
        // Resolves "./fonts/" against the application name and execution path; an empty result
        // means no directory could be determined and is reported as FileNotFoundException.
        String pathFonts = Utils.getAbsolutePath(applicationName, executionPath, "./fonts/", false, 1);

        if (TextUtils.isEmpty(pathFonts)) {
            throw new FileNotFoundException("Cannot find font directory");
        }

        return new File(pathFonts);
    }

    /* Looks for the font file as given, then with .ttf and .otf extensions */
    @Nullable
    private static File getFont(File fontDir, String fontPathName) {
        // A match must be a regular file; a directory carrying the font's name is passed over and
        // the next extension is tried.
        File file = new File(fontDir, fontPathName);

        if (file.exists() && file.isFile()) {
            return file;
        } else {
            // maybe file without extension
            file = new File(fontDir, fontPathName + ".ttf");
            if (file.exists() && file.isFile()) {
                return file;
            } else {
                file = new File(fontDir, fontPathName + ".otf");
                if (file.exists() && file.isFile()) {
                    return file;
                } else {
                    // A null result makes loadCustomTypeFace throw FileNotFoundException naming
                    // the requested font.
                    return null;
                }
            }
        }
    }

    /**
     * Styles a field's label from a XoneCSSTextBox: font, colors, optional box border, text size,
     * then width and line limits, and finally text color. Each setting may be replaced by an entry
     * in htVarsValues; a null map uses the style's values directly. A null style or view makes it
     * a no-op.
     */
    public static void applyFormatToLabel(TextView txtView, XoneCSSTextBox cssStyle, boolean bAdjustMaxTextSize, boolean useXoneSkin, Hashtable<String, Object> htVarsValues) throws FileNotFoundException {

        if (cssStyle == null || txtView == null)
            return;

        boolean bLabelBox;
        String sLabelForecolor;
        String sLabelBGcolor;
        boolean bLabelFontBold;
        boolean bLabelFontUnderline;
        boolean bLabelFontItalic;
        int nLabelFontSize;
        int nLabelWidth;
        String sLabelFontFile;

        if (htVarsValues != null) {
            // Each lookup falls back to the style's own value when the key is absent; for example
            // PropName "NAME" with key "forecolor" reads the entry "NAME:forecolor".
            bLabelBox = getFinalValue(htVarsValues, cssStyle.PropName,"labelbox", cssStyle.bLabelBox);
            sLabelForecolor = getFinalValue(htVarsValues, cssStyle.PropName,"forecolor", cssStyle.sLabelForecolor);
            sLabelBGcolor = getFinalValue(htVarsValues, cssStyle.PropName,"bgcolor", cssStyle.sLabelBGcolor);
            bLabelFontBold = getFinalValue(htVarsValues, cssStyle.PropName,"labelfont-bold", cssStyle.bLabelFontBold);
            bLabelFontUnderline = getFinalValue(htVarsValues, cssStyle.PropName,"labelfont-underline", cssStyle.bLabelFontUnderline);
            bLabelFontItalic = getFinalValue(htVarsValues, cssStyle.PropName,"labelfont-italic", cssStyle.bLabelFontItalic);
            nLabelFontSize = getFinalValue(htVarsValues, cssStyle.PropName,"labelfontsize", cssStyle.nLabelFontSize);
            nLabelWidth = getFinalValue(htVarsValues, cssStyle.PropName,"labelwidth", cssStyle.nLabelWidth);
            sLabelFontFile = getFinalValue(htVarsValues, cssStyle.PropName,"labelfont-name", cssStyle.LabelFontName);
        } else {
            bLabelBox = cssStyle.bLabelBox;
            sLabelForecolor = cssStyle.sLabelForecolor;
            sLabelBGcolor = cssStyle.sLabelBGcolor;
            bLabelFontBold = cssStyle.bLabelFontBold;
            bLabelFontUnderline = cssStyle.bLabelFontUnderline;
            bLabelFontItalic = cssStyle.bLabelFontItalic;
            nLabelFontSize = cssStyle.nLabelFontSize;
            nLabelWidth = cssStyle.nLabelWidth;
            sLabelFontFile = cssStyle.LabelFontName;
        }

        // The returned typeface is kept for measuring the character-width label further down.
        Typeface myFont = setFont(txtView, cssStyle.AppName, cssStyle.ExecutionPath, sLabelFontFile, bLabelFontUnderline, bLabelFontBold, bLabelFontItalic);

        // Both colors are converted with black as the fallback; the background only reaches the
        // view through the label box or a non-empty background string below.
        int labelBackgroundColor = StringUtils.SafeToColor(sLabelBGcolor, Color.BLACK);
        int labelForegroundColor = StringUtils.SafeToColor(sLabelForecolor, Color.BLACK);

        ControlsUtils.applyGravityToView(txtView, cssStyle.LabelAlign);

        if (bLabelBox) {
            // The label box draws a 1-pixel border in the foreground color on all four sides over
            // the background color.
            txtView.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), labelForegroundColor, labelBackgroundColor, 1, 1, 1, 1));
        } else if (!TextUtils.isEmpty(sLabelBGcolor)) {
            txtView.setBackgroundColor(labelBackgroundColor);
        }

        // Text size is set before the width is worked out because the character-width branch
        // measures with getTextSize() and the em width uses the paint's current size.
        setFontSize(txtView, nLabelFontSize, useXoneSkin);

        /* Align */
        if (nLabelWidth == 0) {
            // A width of 0 hides the label; WRAP_CONTENT (-2) keeps the layout width and only sets
            // gravity and lines; any other value sizes the view.
            txtView.setVisibility(View.GONE);
        } else if (nLabelWidth == LayoutParams.WRAP_CONTENT) {
            ControlsUtils.applyGravityToView(txtView, cssStyle.LabelAlign);
            if (cssStyle.LabelWrap) {
                // Wrapping labels get up to 10 lines; non-wrapping ones are forced to a single
                // line.
                txtView.setMaxLines(10);
            } else {
                txtView.setMaxLines(1);
                txtView.setSingleLine(true);
            }
        } else {
            if (cssStyle.CharWidth) {
                // Builds a string of nLabelWidth letters M by left-padding one M with spaces and
                // replacing the spaces, then measures it with the label's typeface and size.
                // Example: nLabelWidth 5 formats "%1$5s" to "    M", which becomes "MMMMM".
                Rect bounds = Utils.getTextSize(String.format("%1$" + nLabelWidth + "s", "M").replace(' ', 'M'), Align.LEFT, txtView.getTextSize(), myFont);
                LayoutParams lp = txtView.getLayoutParams();
                // Extra pixels per character shrink as the width grows: below 16 it is 0.7, 16 to
                // 19 gives 0.5, 20 to 29 gives 0.4 and above 30 gives 0.3; exactly 30 matches no
                // branch and keeps 0.7.
                float extraWidth = 0.7f;

                if (nLabelWidth >= 16 && nLabelWidth < 20) {
                    extraWidth = 0.5f;
                } else if (nLabelWidth >= 20 && nLabelWidth < 30) {
                    extraWidth = 0.4f;
                } else if (nLabelWidth > 30) {
                    extraWidth = 0.3f;
                }

                // Example: 5 characters measuring 60 px give 60 + 5 * 0.7 = 63.5, cast to 63. The
                // existing LayoutParams are changed in place, so the view must already have them.
                lp.width = (int) ((bounds.width() + (nLabelWidth * extraWidth)));
                txtView.setLayoutParams(lp);
            } else {

                // With bAdjustMaxTextSize the width is set in ems, one em less for widths above 2
                // (6 gives 5 ems, 2 gives 2); otherwise the exact pixel width of nLabelWidth
                // letters M is set.
                if (bAdjustMaxTextSize) {
                    if (nLabelWidth > 2) {
                        txtView.setEms(nLabelWidth - 1);
                    } else {
                        txtView.setEms(nLabelWidth);
                    }
                } else {
                    setEmsWidth(txtView, nLabelWidth);
                }
            }

            // Gravity is applied again after the width change, with the same LabelAlign used
            // before the background was set.
            ControlsUtils.applyGravityToView(txtView, cssStyle.LabelAlign);
            if (cssStyle.LabelWrap) {
                txtView.setMaxLines(10);
            } else {
                txtView.setMaxLines(1);
                txtView.setSingleLine(true);
            }
        }
        /* / Align */
        txtView.setTextColor(labelForegroundColor);

    }

    /**
     * Same steps as applyFormatToLabel for a CheckBox's caption, with two differences: a label
     * width of 0 clears the text instead of hiding the view, so the box itself stays visible, and
     * there is no separate WRAP_CONTENT case.
     */
    public static void applyFormatToCheckBoxV2(CheckBox chk, XoneCSSTextBox cssStyle, boolean bAdjustMaxTextSize, boolean useXoneSkin, Hashtable<String, Object> htVarsValues) throws FileNotFoundException {

        if (cssStyle == null || chk == null)
            return;

        boolean bLabelBox;
        String sLabelForecolor;
        String sLabelBGcolor;
        boolean bLabelFontBold;
        boolean bLabelFontUnderline;
        boolean bLabelFontItalic;
        int nLabelFontSize;
        int nLabelWidth;
        String sLabelFontFile;

        if (htVarsValues != null) {
            bLabelBox = getFinalValue(htVarsValues, cssStyle.PropName,"labelbox", cssStyle.bLabelBox);
            sLabelForecolor = getFinalValue(htVarsValues, cssStyle.PropName,"forecolor", cssStyle.sLabelForecolor);
            sLabelBGcolor = getFinalValue(htVarsValues, cssStyle.PropName,"bgcolor", cssStyle.sLabelBGcolor);
            bLabelFontBold = getFinalValue(htVarsValues, cssStyle.PropName,"labelfont-bold", cssStyle.bLabelFontBold);
            bLabelFontUnderline = getFinalValue(htVarsValues, cssStyle.PropName,"labelfont-underline", cssStyle.bLabelFontUnderline);
            bLabelFontItalic = getFinalValue(htVarsValues, cssStyle.PropName,"labelfont-italic", cssStyle.bLabelFontItalic);
            nLabelFontSize = getFinalValue(htVarsValues, cssStyle.PropName,"labelfontsize", cssStyle.nLabelFontSize);
            nLabelWidth = getFinalValue(htVarsValues, cssStyle.PropName,"labelwidth", cssStyle.nLabelWidth);
            sLabelFontFile =  getFinalValue(htVarsValues, cssStyle.PropName,"labelfont-name", cssStyle.LabelFontName);
        } else {
            bLabelBox = cssStyle.bLabelBox;
            sLabelForecolor = cssStyle.sLabelForecolor;
            sLabelBGcolor = cssStyle.sLabelBGcolor;
            bLabelFontBold = cssStyle.bLabelFontBold;
            bLabelFontUnderline = cssStyle.bLabelFontUnderline;
            bLabelFontItalic = cssStyle.bLabelFontItalic;
            nLabelFontSize = cssStyle.nLabelFontSize;
            nLabelWidth = cssStyle.nLabelWidth;
            sLabelFontFile = cssStyle.LabelFontName;
        }

        Typeface myFont = setFont(chk, cssStyle.AppName, cssStyle.ExecutionPath, sLabelFontFile, bLabelFontUnderline, bLabelFontBold, bLabelFontItalic);

        int labelBackgroundColor = StringUtils.SafeToColor(sLabelBGcolor, Color.BLACK);
        int labelForegroundColor = StringUtils.SafeToColor(sLabelForecolor, Color.BLACK);

        ControlsUtils.applyGravityToView(chk, cssStyle.LabelAlign);

        if (bLabelBox) {
            chk.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), labelForegroundColor, labelBackgroundColor, 1, 1, 1, 1));
        } else if (!TextUtils.isEmpty(sLabelBGcolor)) {
            chk.setBackgroundColor(labelBackgroundColor);
        }

        setFontSize(chk, nLabelFontSize, useXoneSkin);

        /* Align */
        if (nLabelWidth == 0) {
            // Setting null text leaves the check box shown without a caption; its line and width
            // settings are not touched.
            chk.setText(null);
        } else{
            if (cssStyle.CharWidth) {
                // Width = text size + (width * extra width)
                Rect bounds = Utils.getTextSize(String.format("%1$" + nLabelWidth + "s", "M").replace(' ', 'M'), Align.LEFT, chk.getTextSize(),myFont);
                LayoutParams lp = chk.getLayoutParams();
                float extraWidth = 0.7f;

                if (nLabelWidth >= 16 && nLabelWidth < 20) {
                    extraWidth = 0.5f;
                } else if (nLabelWidth >= 20 && nLabelWidth < 30) {
                    extraWidth = 0.4f;
                } else if (nLabelWidth > 30) {
                    extraWidth = 0.3f;
                }
                // Same width rule as the label: measured width of nLabelWidth M's plus nLabelWidth
                // times the extra factor, truncated to int.
                lp.width = (int) ((bounds.width() + (nLabelWidth * extraWidth)));

                chk.setLayoutParams(lp);
            } else {

                if (bAdjustMaxTextSize) {
                    if (nLabelWidth > 2) {
                        chk.setEms(nLabelWidth - 1);
                    } else {
                        chk.setEms(nLabelWidth);
                    }
                } else {
                    setEmsWidth(chk, nLabelWidth);
                }
            }
            ControlsUtils.applyGravityToView(chk, cssStyle.LabelAlign);
            if (cssStyle.LabelWrap) {
                chk.setMaxLines(10);
            } else {
                chk.setMaxLines(1);
                chk.setSingleLine(true);
            }
        }
        /* / Align */
        chk.setTextColor(labelForegroundColor);

    }

    /* To process Ems*****/
    public static void setEmsWidth(TextView textView, Integer nWidth){
        // Sets an exact pixel width rather than an ems count; getEmsWidth holds the arithmetic.
        textView.setWidth(getEmsWidth(textView, nWidth));
    }

    public static int getEmsWidth(TextView textView, Integer nWidth){
        // Multiplies the width of one M in the view's current paint by nWidth and truncates.
        // Example: M measuring 12.4 px and nWidth 5 give 62.0, so 62 px; a null view uses the
        // fixed unit 10, giving 50.
        return (int)(getLabelwidthOrFieldsizeUnit(textView) * nWidth);
    }

    // Returns the width of one 'em' (the letter M) of the text view in pixels
    public static float getLabelwidthOrFieldsizeUnit(TextView textView){
        int newInputType;
        float newEmUnit;

        // Without a view there is no paint to measure, so 10 pixels per unit is assumed.
        if (textView == null) {
            return 10;
        }

        int iInputType = textView.getInputType();
        // A bit test against the password variation, so any input type carrying those bits takes
        // this branch.
        if ((iInputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            // Password text is measured as plain text
            newInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL;
            // The input type is switched to plain text only for the measurement and put back right
            // after, so the view ends with the type it had on entry.
            textView.setInputType(newInputType);
            newEmUnit = textView.getPaint().measureText("M");
            textView.setInputType(iInputType);
        } else {
            newEmUnit = textView.getPaint().measureText("M");

        }
        // The result follows the paint's current text size, so it has to be read after the text
        // size is set.
        return newEmUnit;
    }
    /*End of API for ems ***********/

    public static void applyFormatToButton(Button btn, XoneCSSButton cssStyle, boolean useXoneSkin) throws FileNotFoundException {

        // Styles a Button from a XoneCSSButton, reading no override map. A null style or button
        // makes it a no-op.
        if (cssStyle == null || btn == null)
            return;

        String sForecolor = cssStyle.sForecolor;
        boolean bLabelFontBold = cssStyle.bLabelFontBold;
        boolean bLabelFontItalic = cssStyle.bLabelFontItalic;
        int nLabelFontSize = cssStyle.nLabelFontSize;
        boolean bLabelFontUnderline = cssStyle.bLabelFontUnderline;

        /* Align */
        if (cssStyle.nLabelWidth == 0) {
            // A label width of 0 hides the whole button; any other width sets gravity and line
            // limits as for labels.
            btn.setVisibility(View.GONE);
        } else {
            ControlsUtils.applyGravityToView(btn, cssStyle.LabelAlign);
            if (cssStyle.LabelWrap) {
                btn.setMaxLines(10);
            } else {
                btn.setMaxLines(1);
                btn.setSingleLine(true);
            }
        }

        // The font is applied after visibility and line setup; the returned typeface is not needed
        // here.
        setFont(btn, cssStyle.AppName, cssStyle.ExecutionPath, cssStyle.LabelFontName, bLabelFontUnderline, bLabelFontBold, bLabelFontItalic);

        // Black is kept when no forecolor is set; a set one is converted with black as the
        // fallback.
        int foregroundColor = Color.BLACK;
        if (!TextUtils.isEmpty(sForecolor)) {
            foregroundColor = StringUtils.SafeToColor(sForecolor, Color.BLACK);
        }

        ControlsUtils.applyGravityToView(btn, cssStyle.LabelAlign);

        if (useXoneSkin) {
            // With the skin the size matches setFontSize: getFontSize(context, nLabelFontSize +
            // 8).
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) getFontSize(btn.getContext(), (nLabelFontSize - 8) + 16));
        } else {
            // Without the skin the base is 14 instead of 16, and a size of 8 leaves the button's
            // own text size untouched; for example 10 gives 16 dp and 8 changes nothing.
            if (nLabelFontSize != 8) {
                btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (nLabelFontSize - 8) + 14);
            }
        }

        btn.setTextColor(foregroundColor);
        try {
            // nLabelLeft is used as the gap between the button's compound drawable and its text;
            // if that call throws, the button's padding is zeroed instead.
            btn.setCompoundDrawablePadding(cssStyle.nLabelLeft);
        } catch (Exception e) {
            btn.setPadding(0, 0, 0, 0);
        }

    }

    /**
     * Styles a Button from a XoneCSSButtonV3. When the label width is 0 only the text size is
     * applied and the method returns, leaving gravity, font, color, drawable padding and
     * visibility as they were.
     */
    public static void applyFormatToButtonV3(Button goButton, XoneCSSButtonV3 xoneCSSFile, boolean useXoneSkin) throws FileNotFoundException {

        if (xoneCSSFile == null || goButton == null)
            return;

        if (xoneCSSFile.nLabelWidth == 0) {
            setFontSize(goButton, xoneCSSFile.nLabelFontSize, useXoneSkin);
            return;
        }

        ControlsUtils.applyGravityToView(goButton, xoneCSSFile.LabelAlign);
        // Wrapping buttons allow 10 lines, others a single line.
        if (xoneCSSFile.LabelWrap) {
            goButton.setMaxLines(10);
        } else {
            goButton.setMaxLines(1);
            goButton.setSingleLine(true);
        }

        setFont(goButton, xoneCSSFile.AppName, xoneCSSFile.ExecutionPath, xoneCSSFile.LabelFontName, xoneCSSFile.bLabelFontUnderline, xoneCSSFile.bLabelFontBold, xoneCSSFile.bLabelFontItalic);

        // Text size goes through setFontSize in both skin modes, so the base is 16 either way,
        // unlike applyFormatToButton.
        setFontSize(goButton, xoneCSSFile.nLabelFontSize, useXoneSkin);

        // The forecolor is converted even when empty, with black as the fallback.
        goButton.setTextColor(StringUtils.SafeToColor(xoneCSSFile.sForecolor, Color.BLACK));
        // A left value of 0 keeps the button's existing drawable padding.
        if (xoneCSSFile.nLabelLeft != 0)
            goButton.setCompoundDrawablePadding(xoneCSSFile.nLabelLeft);

    }

    /**
     * True only when both the normal and the selected image names are empty; either image set is
     * enough to return false.
     */
    public static boolean doesNotHaveBackgroundImage(@NonNull XoneCSSButtonV3 xoneCSSFile) {
        return TextUtils.isEmpty(xoneCSSFile.sImage) && TextUtils.isEmpty(xoneCSSFile.sImageSelected);
    }

    /**
     * Paints a content panel. Without a background image it draws the background color, bordered
     * by the forecolor when bContentBox is set; with an image it loads the file and sets it on the
     * panel's parent, not the panel. Both colors default to white.
     */
    public static void applyFormatToContent(String sApplicationName, String sExecutionPath, View mainContentPanel, XoneCSSContent cssFormat) {

        if (cssFormat == null || mainContentPanel == null)
            return;

        boolean bContentBox = cssFormat.bContentBox;
        String sForecolor = cssFormat.sForecolor;
        String sBGcolor = cssFormat.sBGcolor;
        String sBKImagen = cssFormat.sBKImagen;

        int contentBGColor = Color.WHITE;
        if (!StringUtils.IsEmptyString(sBGcolor)) {
            contentBGColor = StringUtils.SafeToColor(sBGcolor, Color.WHITE);
        }

        int contentForeColor = Color.WHITE;
        if (!TextUtils.isEmpty(sForecolor)) {
            contentForeColor = StringUtils.SafeToColor(sForecolor, Color.WHITE);
        }

        if (StringUtils.IsEmptyString(sBKImagen)) {
            if (!bContentBox) {
                // The last argument is 0 without a content box and the forecolor with one; the
                // first two are the same background color.
                DrawUtils.drawBackgroundColors(mainContentPanel, contentBGColor, contentBGColor, 0);
            } else {
                DrawUtils.drawBackgroundColors(mainContentPanel, contentBGColor, contentBGColor, contentForeColor);
            }
        } else {
            // The image name is made absolute from the application name and execution path before
            // loading.
            String backgroundImageFullPath = Utils.getAbsolutePath(sApplicationName, sExecutionPath, cssFormat.sBKImagen, false);
            BitmapDrawable drawBackgrounImage = DrawUtils.loadExternalResFile(mainContentPanel.getContext(), sExecutionPath, backgroundImageFullPath, 0);
            // A null load changes nothing, so the parent keeps its previous background; the parent
            // is cast to View, so it has to be one.
            if (drawBackgrounImage != null)
                ((View) mainContentPanel.getParent()).setBackgroundDrawable(drawBackgrounImage);
        }
    }

    /**
     * Typed wrappers over getFinalObjectValue; a stored override must carry the same boxed type as
     * the fallback, for example an Integer for labelfontsize.
     */
    private static int getFinalValue(Hashtable<String, Object> htVarsValues, String PropName, String key, int value) {
        return (Integer) getFinalObjectValue(htVarsValues, PropName, key, value);
    }

    private static String getFinalValue(Hashtable<String, Object> htVarsValues, String PropName, String key, String value) {
        return (String) getFinalObjectValue(htVarsValues, PropName, key, value);
    }

    private static boolean getFinalValue(Hashtable<String, Object> htVarsValues, String PropName, String key, boolean value) {
        return (Boolean) getFinalObjectValue(htVarsValues, PropName, key, value);
    }

    /**
     * Returns the override stored under "PropName:key" when the key is present, otherwise the
     * fallback. A null map, PropName or key always gives the fallback, and since Hashtable holds
     * no null values a present key never yields null.
     */
    private static Object getFinalObjectValue(Hashtable<String, Object> htVarsValues, String PropName, String key, Object value) {

        if (htVarsValues == null)
            return value;

        String elementKey;
        Object foundValue;
        if (PropName != null && key != null) {

            // Example: PropName "AMOUNT" and key "text-border" give the map key
            // "AMOUNT:text-border".
            elementKey = PropName + ":" + key;

            if (htVarsValues.containsKey(elementKey)){
            	foundValue = htVarsValues.get(elementKey);
            	return foundValue;
            }

        }
        return value;
    }

    /**
     * Delegates with bAdjustMaxTextSize and useXoneSkin both false.
     */
    public static void applyFormatToTextBox(Context ctx, TextView txtText, XoneCSSTextBox cssStyle, Hashtable<String, Object> mapAttrs, boolean enabled, boolean isFocused) throws FileNotFoundException {
        applyFormatToTextBox(ctx, txtText, cssStyle, mapAttrs, enabled, isFocused, false, false);
    }

    /**
     * Styles an editable or read-only text field for its disabled, focused or normal state. Most
     * settings may be replaced through mapAttrs, but the four border side flags always come from
     * the style. Order matters: input type before single-line mode, and text size before any width
     * measured from it.
     */
    public static void applyFormatToTextBox(Context ctx, TextView txtText, XoneCSSTextBox cssStyle, Hashtable<String, Object> mapAttrs, boolean enabled, boolean isFocused, boolean bAdjustMaxTextSize, boolean useXoneSkin) throws FileNotFoundException {
        String typeText = "";

        if (cssStyle == null || txtText == null)
            return;

        boolean bTextBorder;
        boolean bTextBorderLeft;
        boolean bTextBorderTop;
        boolean bTextBorderRight;
        boolean bTextBorderBottom;
        String sTextForecolorEnable;
        String sTextForecolorDisable;
        String sTextForecolorFocus;
        String sTextBGColorEnable;
        String sTextBGColorDisable;
        String sTextBGColorFocus;
        boolean bTextFontBold;
        boolean bTextFontItalic;
        boolean bTextFontUnderline;
        int nTextFontSize;
        int nTextFieldSize;

        String sTextAlign;

        if (mapAttrs != null) {
            bTextBorder = getFinalValue(mapAttrs, cssStyle.PropName,"text-border", cssStyle.bTextBorder);
            // The side flags have no override key; only the overall text-border switch can be
            // replaced.
            bTextBorderLeft = cssStyle.bTextBorderLeft;
            bTextBorderTop = cssStyle.bTextBorderTop;
            bTextBorderRight = cssStyle.bTextBorderRight;
            bTextBorderBottom = cssStyle.bTextBorderBottom;
            sTextForecolorEnable = getFinalValue(mapAttrs, cssStyle.PropName,"text-forecolor", cssStyle.sTextForecolorEnable);
            sTextForecolorDisable = getFinalValue(mapAttrs, cssStyle.PropName,"text-forecolor-disabled", cssStyle.sTextForecolorDisable);
            sTextForecolorFocus = getFinalValue(mapAttrs, cssStyle.PropName,"text-forecolor-focus", cssStyle.sTextForecolorFocus);
            sTextBGColorEnable = getFinalValue(mapAttrs, cssStyle.PropName,"text-bgcolor", cssStyle.sTextBGColorEnable);
            sTextBGColorDisable = getFinalValue(mapAttrs,cssStyle.PropName, "text-bgcolor-disabled", cssStyle.sTextBGColorDisable);
            sTextBGColorFocus = getFinalValue(mapAttrs, cssStyle.PropName,"text-bgcolor-focus", cssStyle.sTextBGColorFocus);
            bTextFontBold = getFinalValue(mapAttrs, cssStyle.PropName,"textfont-bold", cssStyle.bTextFontBold);
            bTextFontItalic = getFinalValue(mapAttrs, cssStyle.PropName,"textfont-italic", cssStyle.bTextFontItalic);
            bTextFontUnderline = getFinalValue(mapAttrs, cssStyle.PropName,"textfont-underline", cssStyle.bTextFontUnderline);
            nTextFontSize = getFinalValue(mapAttrs, cssStyle.PropName,"textfont-size", cssStyle.nTextFontSize);
            nTextFieldSize = getFinalValue(mapAttrs, cssStyle.PropName,"fieldsize", cssStyle.nTextFieldSize);
            sTextAlign = getFinalValue(mapAttrs, cssStyle.PropName,"text-align", cssStyle.TextAlign);
        } else {
            bTextBorder = cssStyle.bTextBorder;
            bTextBorderLeft = cssStyle.bTextBorderLeft;
            bTextBorderTop = cssStyle.bTextBorderTop;
            bTextBorderRight = cssStyle.bTextBorderRight;
            bTextBorderBottom = cssStyle.bTextBorderBottom;
            sTextForecolorEnable = cssStyle.sTextForecolorEnable;
            sTextForecolorDisable = cssStyle.sTextForecolorDisable;
            sTextForecolorFocus = cssStyle.sTextForecolorFocus;
            sTextBGColorEnable = cssStyle.sTextBGColorEnable;
            sTextBGColorDisable = cssStyle.sTextBGColorDisable;
            sTextBGColorFocus = cssStyle.sTextBGColorFocus;
            bTextFontBold = cssStyle.bTextFontBold;
            bTextFontItalic = cssStyle.bTextFontItalic;
            bTextFontUnderline = cssStyle.bTextFontUnderline;
            nTextFontSize = cssStyle.nTextFontSize;
            nTextFieldSize = cssStyle.nTextFieldSize;
            sTextAlign = cssStyle.TextAlign;
        }
        /* Tooltip *************************/
        if (!TextUtils.isEmpty(cssStyle.Tooltip)) {

            // The tooltip is shown as hint text, light gray unless a tooltip color is given, which
            // is converted with black as the fallback.
            if (TextUtils.isEmpty(cssStyle.TooltipForecolor)) {
                txtText.setHintTextColor(Color.LTGRAY);
            } else {
                txtText.setHintTextColor(StringUtils.SafeToColor(cssStyle.TooltipForecolor, Color.BLACK));
            }

            txtText.setHint(cssStyle.Tooltip);

        }
        /* Tooltip *************************/
        /* FixedLines **********************/
        if (cssStyle.fixedLines) {
            // Fixed lines set both the line count and the maximum, so the view neither grows nor
            // shrinks; zero or negative counts are ignored.
            if (cssStyle.lines > 0) {
                txtText.setLines(cssStyle.lines);
                txtText.setMaxLines(cssStyle.lines);
            }
        }
        /* FixedLines **********************/

        typeText = cssStyle.type;

        // The text font uses the style's LabelFontName, the same name the label methods use.
        Typeface myFont = setFont(txtText, cssStyle.AppName, cssStyle.ExecutionPath, cssStyle.LabelFontName, bTextFontUnderline, bTextFontBold, bTextFontItalic);

        // Color precedence: disabled uses the disabled color, enabled and focused uses the focus
        // color, enabled and unfocused uses the normal color. An empty string for the chosen state
        // leaves black rather than falling back to the normal color.
        int foregroundColor = Color.BLACK;
        if (!enabled) {
            if (!TextUtils.isEmpty(sTextForecolorDisable)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorDisable, Color.BLACK);
            }
        } else {
            if (isFocused) {
                if (!TextUtils.isEmpty(sTextForecolorFocus)) {
                    foregroundColor = StringUtils.SafeToColor(sTextForecolorFocus, Color.BLACK);
                }
            } else {
                if (!TextUtils.isEmpty(sTextForecolorEnable)) {
                    foregroundColor = StringUtils.SafeToColor(sTextForecolorEnable, Color.BLACK);
                }
            }
        }

        // Same state precedence for the background, with white as the default.
        int bkColor = Color.WHITE;
        if (!enabled) {
            if (!TextUtils.isEmpty(sTextBGColorDisable)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorDisable, Color.WHITE);
            }
        } else {
            if (isFocused) {
                if (!TextUtils.isEmpty(sTextBGColorFocus)) {
                    bkColor = StringUtils.SafeToColor(sTextBGColorFocus, Color.WHITE);
                }
            } else {
                if (!TextUtils.isEmpty(sTextBGColorEnable)) {
                    bkColor = StringUtils.SafeToColor(sTextBGColorEnable, Color.WHITE);
                }
            }
        }

        // Codes starting with N, except exactly "NC", are numeric: plain "N" allows signed
        // integers and any longer code such as "N2" also allows a decimal point. "TN" codes follow
        // the same rule, "X" codes become password fields, and all others, "NC" included, are
        // text.
        if (typeText.startsWith("N") && !typeText.equals("NC")) {
            // Input types are only changed on EditText; a plain TextView keeps its type but still
            // gets the gravity and line settings below.
            if ((txtText instanceof EditText)) {
                if (!"N".equals(typeText)) {
                    txtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                } else {
                    // 0x00001002 (Integer)
                    txtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
            }
        } else if (typeText.startsWith("TN")) {
            if ((txtText instanceof EditText)) {
                if (!"TN".equals(typeText)) {
                    txtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                } else {
                    txtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
            }
        } else if (typeText.startsWith("X")) {
            if ((txtText instanceof EditText)) {
                txtText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        } else {

            if ((txtText instanceof EditText)) {
                // Text fields with exactly one line get a single-line text type; any other count,
                // 0 included, allows line breaks.
                if (cssStyle.lines == 1) {
                    txtText.setInputType(InputType.TYPE_CLASS_TEXT);
                } else
                    txtText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

            }

            // Left gravity is set here only for text codes without an alignment; numeric fields
            // are aligned further down.
            if (TextUtils.isEmpty(sTextAlign)) {
                txtText.setGravity(Gravity.LEFT);
            }

        }

        // Set after setInputType, which also changes the single-line state for text types, so this
        // value is the one that stays.
        if (cssStyle.lines == 1) {
            txtText.setSingleLine(true);
        } else {
            txtText.setSingleLine(false);
        }

        // The keyboard action is Next when ForceOnchange is set or the field has one line, and
        // None otherwise; full-screen extract editing is turned off in every case.
        if (txtText instanceof EditText) {
            if (cssStyle.ForceOnchange) {
                txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            } else {
                if (cssStyle.lines == 1 && cssStyle.fixedLines) {
                    txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);

                } else {
                    if (cssStyle.lines == 1) {
                        txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                    } else {
                        txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
                    }
                }
            }
        }

        if (bTextBorder && (bTextBorderLeft || bTextBorderTop || bTextBorderRight || bTextBorderBottom)) {
            // All four sides on give a rounded rectangle with 2 px corner radii and a 1 px border;
            // the color set just before is replaced by this drawable, which carries the same
            // background color.
            if (bTextBorderLeft && bTextBorderTop && bTextBorderRight && bTextBorderBottom) {
                txtText.setBackgroundColor(bkColor);
                float[] outter = new float[]{2, 2, 2, 2, 2, 2, 2, 2};
                RoundRectShape rr = new RoundRectShape(outter, null, null);
                txtText.setBackgroundDrawable(new ShapeDrawableBorder(rr, foregroundColor, bkColor, 1, 1, 1, 1));
            } else {
                // Partial borders draw 1 px on each enabled side and 0 on the others; only the
                // bottom width is converted from dip to pixels.
                txtText.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), foregroundColor, bkColor, getIntFromBool(bTextBorderLeft), getIntFromBool(bTextBorderTop), getIntFromBool(bTextBorderRight), Utils.convertFromDIPtoPixel(ctx, getIntFromBool(bTextBorderBottom))));
            }
        } else {
            // Without a border, or with text-border on but no side flags, only the background
            // color is set.
            txtText.setBackgroundColor(bkColor);
        }
        // Size is set before the width so setEmsWidth measures M at the final text size.
        setFontSize(txtText, nTextFontSize, useXoneSkin);
        txtText.setTextColor(foregroundColor);
        // Field size 0 hides the field; a positive size sets a width; a negative size stretches it
        // to MATCH_PARENT when layout params exist.
        if (nTextFieldSize == 0) {
            txtText.setVisibility(View.GONE);
        } else {
            txtText.setVisibility(View.VISIBLE);

            if (nTextFieldSize > 0) {
                if (bAdjustMaxTextSize) {
                    // With bAdjustMaxTextSize, sizes above 3 lose 2 ems, so 6 gives 4 ems and 3
                    // stays 3; otherwise the width is the size times the pixel width of M.
                    if (nTextFieldSize > 3) {
                        txtText.setEms(nTextFieldSize - 2);

                    } else {
                        txtText.setEms(nTextFieldSize);
                    }

                } else {
                    setEmsWidth(txtText, nTextFieldSize);

                }

            } else {
                // The layout params are edited in place and set again so the view requests a new
                // layout.
                if ((txtText.getLayoutParams() != null)) {
                    txtText.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                    txtText.setLayoutParams(txtText.getLayoutParams());
                }
            }
            /* Align *******************/
            if (!TextUtils.isEmpty(sTextAlign)) {
                // An explicit alignment wins; without one, numeric codes are right aligned on
                // versions after Gingerbread and other codes keep the gravity set earlier.
                ControlsUtils.applyGravityToView(txtText, sTextAlign);
            } else {
                // Numeric fields are right aligned by default
                if (typeText.startsWith("N") && !typeText.equals("NC")) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
                        txtText.setGravity(Gravity.RIGHT);
                }
            }
            /* /Align *******************/

        }
    }


    /**
     * Delegates to the overload without an override map, with bAdjustMaxTextSize and useXoneSkin
     * false.
     */
    public static void applyFormatToTextBox(Context ctx, TextView txtText, XoneCSSTextBox cssStyle, boolean enabled, boolean isFocused) throws FileNotFoundException {
        applyFormatToTextBox(ctx, txtText, cssStyle, enabled, isFocused, false, false);
    }


    /**
     * Styles a text field without an override map: an explicit sInputType takes precedence over
     * the type code, the background may be a rounded GradientDrawable when nCornerRadius is set,
     * and line settings are applied last. A null style or view makes it a no-op.
     */
    public static void applyFormatToTextBox(Context ctx, TextView txtText, XoneCSSTextBox cssStyle, boolean enabled, boolean isFocused, boolean bAdjustMaxTextSize, boolean useXoneSkin) throws FileNotFoundException {
        String typeText = "";

        if (cssStyle == null || txtText == null)
            return;

        boolean bTextBorder = cssStyle.bTextBorder;
        boolean bTextBorderLeft = cssStyle.bTextBorderLeft;
        boolean bTextBorderTop = cssStyle.bTextBorderTop;
        boolean bTextBorderRight = cssStyle.bTextBorderRight;
        boolean bTextBorderBottom = cssStyle.bTextBorderBottom;
        String sTextForecolorEnable = cssStyle.sTextForecolorEnable;
        String sTextForecolorDisable = cssStyle.sTextForecolorDisable;
        String sTextForecolorFocus = cssStyle.sTextForecolorFocus;
        String sTextBGColorEnable = cssStyle.sTextBGColorEnable;
        String sTextBGColorDisable = cssStyle.sTextBGColorDisable;
        String sTextBGColorFocus = cssStyle.sTextBGColorFocus;
        boolean bTextFontBold = cssStyle.bTextFontBold;
        boolean bTextFontItalic = cssStyle.bTextFontItalic;
        boolean bTextFontUnderline = cssStyle.bTextFontUnderline;
        int nTextFontSize = cssStyle.nTextFontSize;
        int nTextFieldSize = cssStyle.nTextFieldSize;

        /* Tooltip *************************/
        if (!TextUtils.isEmpty(cssStyle.Tooltip)) {

            if (TextUtils.isEmpty(cssStyle.TooltipForecolor)) {
                txtText.setHintTextColor(Color.LTGRAY);
            } else {
                txtText.setHintTextColor(StringUtils.SafeToColor(cssStyle.TooltipForecolor, Color.BLACK));
            }

            txtText.setHint(cssStyle.Tooltip);
        }

        /* Tooltip *************************/
        typeText = cssStyle.type;


        Typeface myFont = setFont(txtText, cssStyle.AppName, cssStyle.ExecutionPath, cssStyle.LabelFontName, bTextFontUnderline, bTextFontBold, bTextFontItalic);

        int foregroundColor = Color.BLACK;
        if (!enabled) {
            if (!TextUtils.isEmpty(sTextForecolorDisable)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorDisable, Color.BLACK);
            }
        } else {
            if (isFocused) {
                if (!TextUtils.isEmpty(sTextForecolorFocus)) {
                    foregroundColor = StringUtils.SafeToColor(sTextForecolorFocus, Color.BLACK);
                }
            } else {
                if (!TextUtils.isEmpty(sTextForecolorEnable)) {
                    foregroundColor = StringUtils.SafeToColor(sTextForecolorEnable, Color.BLACK);
                }
            }
        }

        int bkColor = Color.WHITE;
        if (!enabled) {
            if (!TextUtils.isEmpty(sTextBGColorDisable)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorDisable, Color.WHITE);
            }
        } else {
            if (isFocused) {
                if (!TextUtils.isEmpty(sTextBGColorFocus)) {
                    bkColor = StringUtils.SafeToColor(sTextBGColorFocus, Color.WHITE);
                }
            } else {
                if (!TextUtils.isEmpty(sTextBGColorEnable)) {
                    bkColor = StringUtils.SafeToColor(sTextBGColorEnable, Color.WHITE);
                }
            }
        }

        // processInputTypeProperty returns true only when it set a type from sInputType; only then
        // is the type code skipped.
        if (!processInputTypeProperty(txtText, cssStyle.sInputType)) {
            if (typeText.startsWith("N") && !typeText.equals("NC")) {
                if ((txtText instanceof EditText)) {
                    if (!"N".equals(typeText)) {
                        txtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    } else {
                        // (Integer)
                        txtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            } else if (typeText.startsWith("TN")) {
                if ((txtText instanceof EditText)) {
                    if (!"TN".equals(typeText)) {
                        txtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    } else {
                        txtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            } else if (!typeText.startsWith("X")) {

                // Codes starting with X fall through every branch, so the field keeps its current
                // input type here.
                if ((txtText instanceof EditText)) {
                    if (cssStyle.lines == 1) {
                        txtText.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else
                        txtText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                }
                if (TextUtils.isEmpty(cssStyle.TextAlign)) {
                    txtText.setGravity(Gravity.LEFT);
                }

            }
        }

        // Same keyboard action rule as the overload with an override map.
        if (txtText instanceof EditText) {
            if (cssStyle.ForceOnchange) {
                txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            } else {
                if (cssStyle.lines == 1 && cssStyle.fixedLines) {
                    txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);

                } else {
                    if (cssStyle.lines == 1) {
                        txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                    } else {
                        txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
                    }

                }

            }
        }

        // With text-border on and at least one side flag, the field gets a rectangular border in
        // the foreground color; only the bottom width is converted from dip.
        if (bTextBorder && (bTextBorderLeft || bTextBorderTop || bTextBorderRight || bTextBorderBottom)) {
            txtText.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), foregroundColor, bkColor, getIntFromBool(bTextBorderLeft), getIntFromBool(bTextBorderTop), getIntFromBool(bTextBorderRight), Utils.convertFromDIPtoPixel(ctx, getIntFromBool(bTextBorderBottom))));
        } else {
            // Clearing the drawable first removes a border left by an earlier call before the
            // plain color goes on.
            txtText.setBackgroundDrawable(null);
            txtText.setBackgroundColor(bkColor);
            // -1 means no corner radius; any other value replaces the plain color with a solid
            // rounded drawable of the same color and a zero-width stroke.
            if (cssStyle.nCornerRadius != -1) {
                GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{bkColor, bkColor});
                gd.setStroke(0, foregroundColor);
                gd.setCornerRadius(cssStyle.nCornerRadius);
                txtText.setBackgroundDrawable(gd);
            }
        }
        // Set before the width so setEmsWidth measures at the final text size.
        setFontSize(txtText, nTextFontSize, useXoneSkin);
        txtText.setTextColor(foregroundColor);
        if (nTextFieldSize == 0) {
            txtText.setVisibility(View.GONE);
        } else {
            txtText.setVisibility(View.VISIBLE);

            if (nTextFieldSize > 0) {
                if (bAdjustMaxTextSize) {
                    if (nTextFieldSize > 3) {
                        txtText.setEms(nTextFieldSize - 2);

                    } else {
                        txtText.setEms(nTextFieldSize);
                    }
                } else {
                    setEmsWidth(txtText, nTextFieldSize);

                }

            } else {
                if ((txtText.getLayoutParams() != null)) {
                    txtText.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                    txtText.setLayoutParams(txtText.getLayoutParams());
                }
            }
            /* Align *******************/
            if (!TextUtils.isEmpty(cssStyle.TextAlign)) {
                ControlsUtils.applyGravityToView(txtText, cssStyle.TextAlign);
            } else {
                // Numeric fields are right aligned by default
                if (typeText.startsWith("N") && !typeText.equals("NC")) {
                    // Without an explicit alignment, numeric codes go right and vertically
                    // centered after Gingerbread, left otherwise; all other codes go left and
                    // centered.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
                        txtText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    else
                        txtText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    txtText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }

            }
            /* /Align *******************/
        }
		/* FixedLines **********************/
        if (cssStyle.lines == 0) {
            // Lines are applied last: 0 only sets a minimum of one line, 1 forces single-line
            // mode, more than 1 sets that minimum and, with fixedLines, the same maximum; negative
            // counts change nothing.
            txtText.setMinLines(1);
        } else if (cssStyle.lines == 1) {
            txtText.setSingleLine(true);
        } else if (cssStyle.lines > 1) {
            txtText.setSingleLine(false);
            txtText.setMinLines(cssStyle.lines);
            if (cssStyle.fixedLines)
                txtText.setMaxLines(cssStyle.lines);
        }
          /* FixedLines **********************/

    }

    /**
     * Styles a text field for the enabled or disabled state only, with no focus colors and no
     * override map. It can put the hint on an enclosing TextInputLayout, draw a background image
     * on a separate view, and use a border color and width from the style. A null style or text
     * view makes it a no-op.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void applyFormatToTextBoxV3(Context ctx, View txtTextBackground, TextView txtText, XoneCSSTextBox cssStyle, boolean enabled, boolean useXoneSkin, String sExecPath) throws FileNotFoundException {

        String typeText = "";

        if (cssStyle == null || txtText == null)
            return;

        boolean bTextBorder = cssStyle.bTextBorder;
        boolean bTextBorderLeft = cssStyle.bTextBorderLeft;
        boolean bTextBorderTop = cssStyle.bTextBorderTop;
        boolean bTextBorderRight = cssStyle.bTextBorderRight;
        boolean bTextBorderBottom = cssStyle.bTextBorderBottom;
        // Border width in pixels, used both for the rounded stroke and for each enabled square
        // side.
        int nTextBorderSize = cssStyle.BorderWidth;
        String sTextForecolorEnable = cssStyle.sTextForecolorEnable;
        String sTextForecolorDisable = cssStyle.sTextForecolorDisable;
        String sTextBGColorEnable = cssStyle.sTextBGColorEnable;
        String sTextBGColorDisable = cssStyle.sTextBGColorDisable;
        boolean bTextFontBold = cssStyle.bTextFontBold;
        boolean bTextFontItalic = cssStyle.bTextFontItalic;
        boolean bTextFontUnderline = cssStyle.bTextFontUnderline;
        int nTextFontSize = cssStyle.nTextFontSize;
        int nTextFieldSize = cssStyle.nTextFieldSize;

        /* Tooltip *************************/
        if (!TextUtils.isEmpty(cssStyle.Tooltip)) {

            // Inside a TextInputLayout the hint goes on the layout, otherwise on the field; the
            // hint color is set on the field either way, with light gray as the fallback.
            TextInputLayout tilParent = getParentTextInputLayout(txtText);
            txtText.setHintTextColor(StringUtils.SafeToColor(cssStyle.TooltipForecolor, Color.LTGRAY));

            if (tilParent != null) {
                tilParent.setHint(cssStyle.Tooltip);
            } else {
                txtText.setHint(cssStyle.Tooltip);
            }
        }

        /* Tooltip *************************/
       	 /* FixedLines **********************/
        if (cssStyle.fixedLines && cssStyle.lines > 0 && cssStyle.lines != txtText.getLineCount()) {
            // Lines are set only when fixedLines is on, the count is positive and it differs from
            // the field's current getLineCount().
            txtText.setLines(cssStyle.lines);
            txtText.setMaxLines(cssStyle.lines);
        }
         /* FixedLines **********************/

        typeText = cssStyle.type;


        Typeface myFont = setFont(txtText, cssStyle.AppName, cssStyle.ExecutionPath, cssStyle.LabelFontName, bTextFontUnderline, bTextFontBold, bTextFontItalic);

        int foregroundColor = Color.BLACK;
        if (!enabled) {
            if (!TextUtils.isEmpty(sTextForecolorDisable)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorDisable, Color.BLACK);
            }
        } else {
            if (!TextUtils.isEmpty(sTextForecolorEnable)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorEnable, Color.BLACK);
            }
        }

        // The border uses BorderColor when given, converted with black as the fallback; otherwise
        // it follows the foreground color.
        int borderColor = foregroundColor;
        if (!TextUtils.isEmpty(cssStyle.BorderColor))
            borderColor = StringUtils.SafeToColor(cssStyle.BorderColor, Color.BLACK);

        int bkColor = Color.WHITE;
        if (!enabled) {
            if (!TextUtils.isEmpty(sTextBGColorDisable)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorDisable, Color.WHITE);
            }
        } else {
            if (!TextUtils.isEmpty(sTextBGColorEnable)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorEnable, Color.WHITE);
            }
        }

        // Same input type choice as the overload without maps: sInputType first, then the type
        // code.
        if (!processInputTypeProperty(txtText, cssStyle.sInputType)) {
            if (typeText.startsWith("N") && !typeText.equals("NC")) {

                if ((txtText instanceof EditText)) {
                    if (!"N".equals(typeText)) {
                        txtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    } else {
                        // (Integer)
                        txtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            } else if (typeText.startsWith("TN")) {
                if ((txtText instanceof EditText)) {
                    if (!"TN".equals(typeText)) {
                        txtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    } else {
                        txtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            } else if (!typeText.startsWith("X")) {

                if ((txtText instanceof EditText)) {
                    if (cssStyle.lines == 1) {
                        txtText.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else
                        txtText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                }
                if (TextUtils.isEmpty(cssStyle.TextAlign)) {
                    txtText.setGravity(Gravity.LEFT);
                }

            }
        }

        // Single-line mode is set after the input type, since setInputType can change it.
        if (cssStyle.lines == 1) {
            txtText.setSingleLine(true);
        } else {
            txtText.setSingleLine(false);
        }

        if (txtText instanceof EditText) {
            if (cssStyle.ForceOnchange) {
                txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            } else {
                if (cssStyle.lines == 1 && cssStyle.fixedLines) {
                    txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);

                } else {
                    if (cssStyle.lines == 1) {
                        txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                    } else {
                        txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
                    }

                }

            }
        }

        // A background image replaces every border and color background and goes on
        // txtTextBackground, which has to be non-null on this path. The resolved absolute path is
        // written back into the style, so later calls with the same style start from that path.
        if (!TextUtils.isEmpty(cssStyle.sBackgroundImage)) {
            cssStyle.sBackgroundImage = Utils.getAbsolutePath(null, sExecPath, cssStyle.sBackgroundImage, false, 2);
            Drawable bkgndImg = BitmapDrawable.createFromPath(cssStyle.sBackgroundImage);
            txtTextBackground.setBackgroundDrawable(bkgndImg);
        } else {

            // A corner radius only takes effect with text-border on; the same radius goes on all
            // four corners (6 gives eight values of 6) and the stroke uses BorderWidth and the
            // border color.
            if (cssStyle.nCornerRadius != -1 && bTextBorder) {
                float mcornerRadius = cssStyle.nCornerRadius;
                float[] outter = new float[]{mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius};
                GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{bkColor, bkColor});
                gd.setStroke(nTextBorderSize, borderColor);
                gd.setCornerRadii(outter);
                txtText.setBackgroundDrawable(gd);
            } else if (bTextBorder && (bTextBorderLeft || bTextBorderTop || bTextBorderRight || bTextBorderBottom)) {
                // Square borders use BorderWidth on each enabled side and 0 on the others; only
                // the bottom width is converted from dip to pixels.
                txtText.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), borderColor, bkColor,
                        getIntFromBool(bTextBorderLeft, cssStyle.BorderWidth), getIntFromBool(bTextBorderTop, cssStyle.BorderWidth),
                        getIntFromBool(bTextBorderRight, cssStyle.BorderWidth), Utils.convertFromDIPtoPixel(ctx, getIntFromBool(bTextBorderBottom, cssStyle.BorderWidth))));
            } else {
                // Clearing the drawable removes a shape left by an earlier call before the plain
                // color is set.
                txtText.setBackgroundDrawable(null);
                txtText.setBackgroundColor(bkColor);
            }

        }

        // Size first, so the em width below is measured at the new size.
        setFontSize(txtText, nTextFontSize, useXoneSkin);
        txtText.setTextColor(foregroundColor);

        // An explicit alignment wins; otherwise numeric codes are right aligned and others left,
        // both vertically centered.
        if (!TextUtils.isEmpty(cssStyle.TextAlign)) {
            ControlsUtils.applyGravityToView(txtText, cssStyle.TextAlign);
        } else {
            // Numeric fields are right aligned by default
            if (typeText.startsWith("N") && !typeText.equals("NC")) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
                    txtText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                else
                    txtText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                txtText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }

        }


        if (nTextFieldSize == 0) {
            txtText.setVisibility(View.GONE);
        } else {
            txtText.setVisibility(View.VISIBLE);
            if (nTextFieldSize > 0) {
                // Positive field sizes always use the pixel width of that many M's; this method
                // has no ems option.
                setEmsWidth(txtText, nTextFieldSize);
            } else {
                if ((txtText.getLayoutParams() != null)) {
                    txtText.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                    txtText.setLayoutParams(txtText.getLayoutParams());
                }
            }

        }


    }

    /**
     * Returns the TextInputLayout that is the field's parent or grandparent, or null. The
     * grandparent check covers a field placed inside an inner container of the layout.
     */
    private static @Nullable TextInputLayout getParentTextInputLayout(TextView txtText) {
        TextInputLayout parentTil = null;
        ViewParent viewParent = txtText.getParent();

        if (viewParent instanceof TextInputLayout) {
            parentTil = (TextInputLayout) viewParent;
        } else if (viewParent != null) {
            ViewParent grandParent = viewParent.getParent();

            if (grandParent instanceof TextInputLayout) {
                parentTil = (TextInputLayout) grandParent;
            }
        }
        return parentTil;
    }

    /**
     * Restyles a text field when its focus changes: colors switch between the focus and normal
     * values and the border is redrawn. Disabled colors are not considered. A null style or view
     * makes it a no-op.
     */
    public static void applyFormatFocusToTextBox(Context ctx, TextView textButton, XoneCSSTextBox cssStyle, boolean isFocused) {

    	int bkColor;
    	int foregroundColor;

        if (cssStyle == null || textButton == null)
            return;

        boolean bTextBorder = cssStyle.bTextBorder;
        boolean bTextBorderLeft = cssStyle.bTextBorderLeft;
        boolean bTextBorderTop = cssStyle.bTextBorderTop;
        boolean bTextBorderRight = cssStyle.bTextBorderRight;
        boolean bTextBorderBottom = cssStyle.bTextBorderBottom;

        String  sTextForecolorEnable = cssStyle.sTextForecolorEnable;
        String  sTextForecolorFocus = cssStyle.sTextForecolorFocus;
        String  sTextBGColorEnable = cssStyle.sTextBGColorEnable;
        String  sTextBGColorFocus = cssStyle.sTextBGColorFocus;
        int nTextBorderSize = cssStyle.BorderWidth;

        foregroundColor = Color.BLACK;
        if (isFocused) {
            if (!TextUtils.isEmpty(sTextForecolorFocus)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorFocus, Color.BLACK);
            }
        } else {
            if (!TextUtils.isEmpty(sTextForecolorEnable)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorEnable, Color.BLACK);
            }
        }

        // An unconvertible BorderColor falls back to the foreground color here.
        int borderColor = foregroundColor;
        if (!TextUtils.isEmpty(cssStyle.BorderColor))
            borderColor = StringUtils.SafeToColor(cssStyle.BorderColor, foregroundColor);

        bkColor = Color.WHITE;
        if (isFocused) {
            if (!TextUtils.isEmpty(sTextBGColorFocus)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorFocus, Color.WHITE);
            }
        } else {
            if (!TextUtils.isEmpty(sTextBGColorEnable)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorEnable, Color.WHITE);
            }
        }

        // With a corner radius and text-border on, a rounded shape is drawn whose side widths are
        // BorderWidth for enabled sides and 0 for the others; BorderWidth 2 with only the bottom
        // on gives 0, 0, 0, 2.
        if (cssStyle.nCornerRadius != -1 && bTextBorder) {
            float mcornerRadius = cssStyle.nCornerRadius;
            float[] outter = new float[]{mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius};
            RoundRectShape rr = new RoundRectShape(outter, null, null);
            int borderLeft = bTextBorderLeft ? nTextBorderSize : 0;
            int borderTop = bTextBorderTop ? nTextBorderSize : 0;
            int borderRight = bTextBorderRight ? nTextBorderSize : 0;
            int borderBottom = bTextBorderBottom ? nTextBorderSize : 0;
            textButton.setBackgroundDrawable(new ShapeDrawableBorder(rr, borderColor, bkColor, borderLeft, borderTop, borderRight, borderBottom));
        } else if (bTextBorder && (bTextBorderLeft || bTextBorderTop || bTextBorderRight || bTextBorderBottom)) {
            // Square borders here use the foreground color, not BorderColor, with 1 px per enabled
            // side and only the bottom converted from dip.
            textButton.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), foregroundColor, bkColor,
                    getIntFromBool(bTextBorderLeft), getIntFromBool(bTextBorderTop), getIntFromBool(bTextBorderRight),
                    Utils.convertFromDIPtoPixel(ctx, getIntFromBool(bTextBorderBottom))));
        } else {
            textButton.setBackgroundColor(bkColor);
        }

        // Alignment, font and size are left as they were.
        textButton.setTextColor(foregroundColor);
    }

    /**
     * Sets the input type from a name and reports whether it did. Names match exactly and
     * case-sensitively: text, numeric (signed integer), decimal (signed with point), phone,
     * datetime, email and username. Any other or empty name returns false and leaves the type
     * unchanged; any TextView is changed, not only EditText.
     */
    private static boolean processInputTypeProperty(TextView edtText, String sInputType) {
        if (TextUtils.isEmpty(sInputType))
            return false;
        if (sInputType.compareTo("text") == 0) {
            edtText.setInputType(InputType.TYPE_CLASS_TEXT);
            return true;
        }
        if (sInputType.compareTo("numeric") == 0) {
            edtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            return true;
        }
        if (sInputType.compareTo("decimal") == 0) {
            edtText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            return true;
        }
        if (sInputType.compareTo("phone") == 0) {
            edtText.setInputType(InputType.TYPE_CLASS_PHONE);
            return true;
        }
        if (sInputType.compareTo("datetime") == 0) {
            edtText.setInputType(InputType.TYPE_CLASS_DATETIME);
            return true;
        }
        if (sInputType.compareTo("email") == 0) {
            // These two set a text variation on TYPE_CLASS_TEXT.
            edtText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            return true;
        }
        if (sInputType.compareTo("username") == 0) {
            // The name username maps to the visible password variation of text.
            edtText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            return true;
        }
        return false;
    }

    /**
     * Focus restyling without corner radius or BorderColor. No border gives a plain color, a
     * border with sides gives square 1 px sides, and a border with no side flags gives a 1 px
     * outline with 2 px rounded corners in the foreground color. It also reapplies an explicit
     * alignment.
     */
    public static void applyFocusFormatToTextBox(Context ctx, TextView textButton, XoneCSSTextBox cssStyle, boolean isFocused) {

    	int bkColor;
    	int foregroundColor;

        if (cssStyle == null || textButton == null)
            return;

        boolean bTextBorder = cssStyle.bTextBorder;
        boolean bTextBorderLeft = cssStyle.bTextBorderLeft;
        boolean bTextBorderTop = cssStyle.bTextBorderTop;
        boolean bTextBorderRight = cssStyle.bTextBorderRight;
        boolean bTextBorderBottom = cssStyle.bTextBorderBottom;

        String  sTextForecolorEnable = cssStyle.sTextForecolorEnable;
        String  sTextForecolorFocus = cssStyle.sTextForecolorFocus;
        String  sTextBGColorEnable = cssStyle.sTextBGColorEnable;
        String  sTextBGColorFocus = cssStyle.sTextBGColorFocus;

        foregroundColor = Color.BLACK;
        if (isFocused) {
            if (!TextUtils.isEmpty(sTextForecolorFocus)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorFocus, Color.BLACK);
            }
        } else {
            if (!TextUtils.isEmpty(sTextForecolorEnable)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorEnable, Color.BLACK);
            }
        }

        bkColor = Color.WHITE;
        if (isFocused) {
            if (!TextUtils.isEmpty(sTextBGColorFocus)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorFocus, Color.WHITE);
            }
        } else {
            if (!TextUtils.isEmpty(sTextBGColorEnable)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorEnable, Color.WHITE);
            }
        }

        if (!bTextBorder) {
            textButton.setBackgroundColor(bkColor);
        } else {
            if (bTextBorderLeft || bTextBorderTop || bTextBorderRight || bTextBorderBottom) {

                textButton.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), foregroundColor, bkColor,
                        getIntFromBool(bTextBorderLeft), getIntFromBool(bTextBorderTop), getIntFromBool(bTextBorderRight),
                        Utils.convertFromDIPtoPixel(ctx, getIntFromBool(bTextBorderBottom))));
            } else {
                // The plain color is set first and then replaced by the drawable, which carries
                // the same background color.
                textButton.setBackgroundColor(bkColor);
                // Without explicit sides, draw a rounded border around the whole box
                float[] outter = new float[]{2, 2, 2, 2, 2, 2, 2, 2};
                RoundRectShape rr = new RoundRectShape(outter, null, null);
                textButton.setBackgroundDrawable(new ShapeDrawableBorder(rr, foregroundColor, bkColor, 1, 1, 1, 1));
            }
        }

        textButton.setTextColor(foregroundColor);

        /* Align *******************/
        if (!TextUtils.isEmpty(cssStyle.TextAlign)) {
            ControlsUtils.applyGravityToView(textButton, cssStyle.TextAlign);
        }
    }


    /**
     * Styles a check box's text from a text box style: hint, fixed lines, font, single-line mode,
     * size and color. The text color always comes from the disabled forecolor, black when empty,
     * whatever the view's enabled state, and no background is set.
     */
    public static void applyFormatToCheckBox(TextView textView, XoneCSSTextBox cssStyle, boolean useXoneSkin) throws FileNotFoundException {

        if (cssStyle == null || textView == null)
            return;

        String sTextForecolorDisable = cssStyle.sTextForecolorDisable;
        boolean bTextFontBold = cssStyle.bTextFontBold;
        boolean bTextFontUnderline = cssStyle.bTextFontUnderline;
        boolean bTextFontItalic = cssStyle.bTextFontItalic;
        int nTextFontSize = cssStyle.nTextFontSize;

        /* Tooltip *************************/
        if (!TextUtils.isEmpty(cssStyle.Tooltip)) {
            // The hint color is converted with light gray as the fallback.
            textView.setHintTextColor(StringUtils.SafeToColor(cssStyle.TooltipForecolor, Color.LTGRAY));
            textView.setHint(cssStyle.Tooltip);
        }

        /* Tooltip *************************/
        /* FixedLines **********************/
        if (cssStyle.fixedLines) {
            if (cssStyle.lines > 0) {
                textView.setLines(cssStyle.lines);
                textView.setMaxLines(cssStyle.lines);
            }
        }
        /* FixedLines **********************/

        Typeface myFont = setFont(textView, cssStyle.AppName, cssStyle.ExecutionPath, cssStyle.LabelFontName, bTextFontUnderline, bTextFontBold, bTextFontItalic);

        int foregroundColor = Color.BLACK;
        if (!TextUtils.isEmpty(sTextForecolorDisable)) {
            foregroundColor = StringUtils.SafeToColor(sTextForecolorDisable, Color.BLACK);
        }

        if (cssStyle.lines == 1) {
            textView.setSingleLine(true);
        } else {
            textView.setSingleLine(false);
        }

        setFontSize(textView, nTextFontSize, useXoneSkin);
        textView.setTextColor(foregroundColor);

    }

    /**
     * Delegates with bAdjustMaxTextSize and useXoneSkin false.
     */
    public static void applyFormatToSpinner(Context ctx, Spinner cboBox, XoneCSSTextBox cssStyle, Hashtable<String, Object> mapAttrs, boolean enabled, boolean isFocused) throws FileNotFoundException {
        applyFormatToSpinner(ctx, cboBox, cssStyle, mapAttrs, enabled, isFocused, false, false);
    }

    /**
     * Styles a Spinner the way applyFormatToTextBox does with overrides: state colors, border or
     * color background, visibility and width, and alignment. There is no font, text size or input
     * type step.
     */
    public static void applyFormatToSpinner(Context ctx, Spinner cboList, XoneCSSTextBox cssStyle, Hashtable<String, Object> mapAttrs, boolean enabled, boolean isFocused, boolean bAdjustMaxTextSize, boolean useXoneSkin) throws FileNotFoundException {

        int bkColor;
        int foregroundColor;

        if (cssStyle == null || cboList == null)
            return;

        boolean bTextBorder;
        boolean bTextBorderLeft;
        boolean bTextBorderTop;
        boolean bTextBorderRight;
        boolean bTextBorderBottom;

        String sTextForecolorEnable;
        String sTextForecolorDisable;
        String sTextForecolorFocus;

        String sTextBGColorEnable;
        String sTextBGColorDisable;
        String sTextBGColorFocus;

        int nTextFieldSize;

        String sTextAlign;

        if (mapAttrs != null) {
            bTextBorder = getFinalValue(mapAttrs, cssStyle.PropName,"text-border", cssStyle.bTextBorder);
            bTextBorderLeft = cssStyle.bTextBorderLeft;
            bTextBorderTop = cssStyle.bTextBorderTop;
            bTextBorderRight = cssStyle.bTextBorderRight;
            bTextBorderBottom = cssStyle.bTextBorderBottom;
            sTextForecolorEnable = getFinalValue(mapAttrs, cssStyle.PropName,"text-forecolor", cssStyle.sTextForecolorEnable);
            sTextForecolorDisable = getFinalValue(mapAttrs, cssStyle.PropName,"text-forecolor-disabled", cssStyle.sTextForecolorDisable);
            sTextForecolorFocus = getFinalValue(mapAttrs, cssStyle.PropName,"text-forecolor-focus", cssStyle.sTextForecolorFocus);
            sTextBGColorEnable = getFinalValue(mapAttrs, cssStyle.PropName,"text-bgcolor", cssStyle.sTextBGColorEnable);
            sTextBGColorDisable = getFinalValue(mapAttrs,cssStyle.PropName, "text-bgcolor-disabled", cssStyle.sTextBGColorDisable);
            sTextBGColorFocus = getFinalValue(mapAttrs, cssStyle.PropName,"text-bgcolor-focus", cssStyle.sTextBGColorFocus);
            nTextFieldSize = getFinalValue(mapAttrs, cssStyle.PropName,"fieldsize", cssStyle.nTextFieldSize);
            sTextAlign = getFinalValue(mapAttrs, cssStyle.PropName,"text-align", cssStyle.TextAlign);
        } else {
            bTextBorder = cssStyle.bTextBorder;
            bTextBorderLeft = cssStyle.bTextBorderLeft;
            bTextBorderTop = cssStyle.bTextBorderTop;
            bTextBorderRight = cssStyle.bTextBorderRight;
            bTextBorderBottom = cssStyle.bTextBorderBottom;
            sTextForecolorEnable = cssStyle.sTextForecolorEnable;
            sTextForecolorDisable = cssStyle.sTextForecolorDisable;
            sTextForecolorFocus = cssStyle.sTextForecolorFocus;
            sTextBGColorEnable = cssStyle.sTextBGColorEnable;
            sTextBGColorDisable = cssStyle.sTextBGColorDisable;
            sTextBGColorFocus = cssStyle.sTextBGColorFocus;
            nTextFieldSize = cssStyle.nTextFieldSize;
            sTextAlign = cssStyle.TextAlign;
        }

        // Same state precedence as the text box: disabled, else focused, else normal, with black
        // and white defaults.
        foregroundColor = Color.BLACK;
        if (!enabled) {
            if (!TextUtils.isEmpty(sTextForecolorDisable)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorDisable, Color.BLACK);
            }
        } else {
            if (isFocused) {
                if (!TextUtils.isEmpty(sTextForecolorFocus)) {
                    foregroundColor = StringUtils.SafeToColor(sTextForecolorFocus, Color.BLACK);
                }
            } else {
                if (!TextUtils.isEmpty(sTextForecolorEnable)) {
                    foregroundColor = StringUtils.SafeToColor(sTextForecolorEnable, Color.BLACK);
                }
            }
        }

        bkColor = Color.WHITE;
        if (!enabled) {
            if (!TextUtils.isEmpty(sTextBGColorDisable)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorDisable, Color.WHITE);
            }
        } else {
            if (isFocused) {
                if (!TextUtils.isEmpty(sTextBGColorFocus)) {
                    bkColor = StringUtils.SafeToColor(sTextBGColorFocus, Color.WHITE);
                }
            } else {
                if (!TextUtils.isEmpty(sTextBGColorEnable)) {
                    bkColor = StringUtils.SafeToColor(sTextBGColorEnable, Color.WHITE);
                }
            }
        }

        // All four sides give a 1 px outline with 2 px rounded corners; partial sides give a
        // square border with only the bottom converted from dip.
        if (bTextBorder && (bTextBorderLeft || bTextBorderTop || bTextBorderRight || bTextBorderBottom)) {
            if (bTextBorderLeft && bTextBorderTop && bTextBorderRight && bTextBorderBottom) {
                cboList.setBackgroundColor(bkColor);
                float[] outter = new float[]{2, 2, 2, 2, 2, 2, 2, 2};
                RoundRectShape rr = new RoundRectShape(outter, null, null);
                cboList.setBackgroundDrawable(new ShapeDrawableBorder(rr, foregroundColor, bkColor, 1, 1, 1, 1));
            } else {
                cboList.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), foregroundColor, bkColor, getIntFromBool(bTextBorderLeft), getIntFromBool(bTextBorderTop), getIntFromBool(bTextBorderRight), Utils.convertFromDIPtoPixel(ctx, getIntFromBool(bTextBorderBottom))));
            }
        } else {
            cboList.setBackgroundColor(bkColor);
        }

        /* AlignS*******************/
        if (nTextFieldSize == 0) {
            cboList.setVisibility(View.GONE);
        } else {
            cboList.setVisibility(View.VISIBLE);

            // After the 0 check this branch only sees negative sizes, which stretch the spinner to
            // MATCH_PARENT; positive sizes keep the current width.
            if (nTextFieldSize <= 0) {
                if ((cboList.getLayoutParams() != null)) {
                    cboList.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                    cboList.setLayoutParams(cboList.getLayoutParams());
                }
            }

            // Gravity is only set when an alignment is given.
            if (!TextUtils.isEmpty(sTextAlign)) {
                ControlsUtils.applyGravityToView(cboList, sTextAlign);
            }
        }
    }

    /**
     * Spinner counterpart of applyFormatToTextBoxV3's background handling: image on
     * cboListBackground, rounded stroke, square sides or plain color, then alignment and
     * visibility. Only enabled and disabled colors are used.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void applyFormatToSpinnerV3(Context ctx, View cboListBackground, final Spinner cboList, XoneCSSTextBox cssStyle, boolean enabled, boolean isFocused, String sExecPath) throws FileNotFoundException {

        int bkColor;
        int foregroundColor;

        if (cssStyle == null || cboList == null)
            return;

        boolean bTextBorder = cssStyle.bTextBorder;
        boolean bTextBorderLeft = cssStyle.bTextBorderLeft;
        boolean bTextBorderTop = cssStyle.bTextBorderTop;
        boolean bTextBorderRight = cssStyle.bTextBorderRight;
        boolean bTextBorderBottom = cssStyle.bTextBorderBottom;
        int nTextBorderSize = cssStyle.BorderWidth;


        String sTextForecolorEnable = cssStyle.sTextForecolorEnable;
        String sTextForecolorDisable = cssStyle.sTextForecolorDisable;

        String sTextBGColorEnable = cssStyle.sTextBGColorEnable;
        String sTextBGColorDisable = cssStyle.sTextBGColorDisable;

        int nTextFieldSize = cssStyle.nTextFieldSize;


        foregroundColor = Color.BLACK;
        if (!enabled) {
            if (!TextUtils.isEmpty(sTextForecolorDisable)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorDisable, Color.BLACK);
            }
        } else {
            if (!TextUtils.isEmpty(sTextForecolorEnable)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorEnable, Color.BLACK);
            }
        }


        // BorderColor is converted with black as the fallback here, not the foreground color.
        int borderColor = foregroundColor;
        if (!TextUtils.isEmpty(cssStyle.BorderColor))
            borderColor = StringUtils.SafeToColor(cssStyle.BorderColor, Color.BLACK);

        bkColor = Color.WHITE;
        if (!enabled) {
            if (!TextUtils.isEmpty(sTextBGColorDisable)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorDisable, Color.WHITE);
            }
        } else {
            if (!TextUtils.isEmpty(sTextBGColorEnable)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorEnable, Color.WHITE);
            }
        }

        if (!TextUtils.isEmpty(cssStyle.sBackgroundImage)) {
            // The resolved path is written back into the style, as in the text box version.
            cssStyle.sBackgroundImage = Utils.getAbsolutePath(null, sExecPath, cssStyle.sBackgroundImage, false, 2);
            Drawable bkgndImg = BitmapDrawable.createFromPath(cssStyle.sBackgroundImage);
            cboListBackground.setBackgroundDrawable(bkgndImg);

        } else {
            if (cssStyle.nCornerRadius != -1 && bTextBorder) {
                float mcornerRadius = cssStyle.nCornerRadius;
                float[] outter = new float[]{mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius};

                GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{bkColor, bkColor});
                gd.setStroke(nTextBorderSize, borderColor);
                gd.setCornerRadii(outter);
                cboList.setBackgroundDrawable(gd);
            } else if (bTextBorder && (bTextBorderLeft || bTextBorderTop || bTextBorderRight || bTextBorderBottom)) {
                cboList.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), borderColor, bkColor, getIntFromBool(bTextBorderLeft, cssStyle.BorderWidth), getIntFromBool(bTextBorderTop, cssStyle.BorderWidth), getIntFromBool(bTextBorderRight, cssStyle.BorderWidth), Utils.convertFromDIPtoPixel(ctx, getIntFromBool(bTextBorderBottom, cssStyle.BorderWidth))));
            } else {
                cboList.setBackgroundDrawable(null);
                cboList.setBackgroundColor(bkColor);
            }
        }

        if (!TextUtils.isEmpty(cssStyle.TextAlign)) {
            ControlsUtils.applyGravityToView(cboList, cssStyle.TextAlign);
        }

        /* AlignS *******************/
        if (nTextFieldSize == 0) {
            cboList.setVisibility(View.GONE);
        } else {
            cboList.setVisibility(View.VISIBLE);
            // Negative sizes stretch to MATCH_PARENT; positive sizes leave the width as it is.
            if (nTextFieldSize <= 0) {
                if ((cboList.getLayoutParams() != null)) {
                    cboList.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                    cboList.setLayoutParams(cboList.getLayoutParams());
                }
            }
        }

    }

    /**
     * Styles a date or time field with the same steps as applyFormatToTextBoxV3 except for width:
     * a field size of 0 hides it and any other size only makes it visible.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void applyFormatToDateTimeFieldV3(Context ctx, View txtTextBackground, TextView txtText, XoneCSSTextBox cssStyle, boolean enabled, boolean useXoneSkin, String sExecPath) throws FileNotFoundException {
        if (cssStyle == null || txtText == null)
            return;

        boolean bTextBorder = cssStyle.bTextBorder;
        boolean bTextBorderLeft = cssStyle.bTextBorderLeft;
        boolean bTextBorderTop = cssStyle.bTextBorderTop;
        boolean bTextBorderRight = cssStyle.bTextBorderRight;
        boolean bTextBorderBottom = cssStyle.bTextBorderBottom;
        int nTextBorderSize = cssStyle.BorderWidth;
        String sTextForecolorEnable = cssStyle.sTextForecolorEnable;
        String sTextForecolorDisable = cssStyle.sTextForecolorDisable;
        String sTextBGColorEnable = cssStyle.sTextBGColorEnable;
        String sTextBGColorDisable = cssStyle.sTextBGColorDisable;

        boolean bTextFontBold = cssStyle.bTextFontBold;
        boolean bTextFontItalic = cssStyle.bTextFontItalic;
        boolean bTextFontUnderline = cssStyle.bTextFontUnderline;
        int nTextFontSize = cssStyle.nTextFontSize;

        int nTextFieldSize = cssStyle.nTextFieldSize;
        /* Tooltip *************************/
        if (!TextUtils.isEmpty(cssStyle.Tooltip)) {

            // The hint color is chosen the same way in both branches; only where the hint text
            // goes differs.
            TextInputLayout tilParent = getParentTextInputLayout(txtText);
            if (tilParent != null) {
                if (TextUtils.isEmpty(cssStyle.TooltipForecolor)) {
                    txtText.setHintTextColor(Color.LTGRAY);
                } else {
                    txtText.setHintTextColor(StringUtils.SafeToColor(cssStyle.TooltipForecolor, Color.BLACK));
                }

                tilParent.setHint(cssStyle.Tooltip);

            } else {

                if (TextUtils.isEmpty(cssStyle.TooltipForecolor)) {
                    txtText.setHintTextColor(Color.LTGRAY);
                } else {
                    txtText.setHintTextColor(StringUtils.SafeToColor(cssStyle.TooltipForecolor, Color.BLACK));
                }

                txtText.setHint(cssStyle.Tooltip);

            }
        }
        /* Tooltip *************************/
      	 /* FixedLines **********************/
        if (cssStyle.fixedLines) {
            if (cssStyle.lines > 0 && cssStyle.lines != txtText.getLineCount()) {
                txtText.setLines(cssStyle.lines);
                txtText.setMaxLines(cssStyle.lines);
            }
        }
         /* FixedLines **********************/

        String typeText = cssStyle.type;


        Typeface myFont = setFont(txtText, cssStyle.AppName, cssStyle.ExecutionPath, cssStyle.LabelFontName, bTextFontUnderline, bTextFontBold, bTextFontItalic);

        int foregroundColor = Color.BLACK;
        if (!enabled) {
            if (!TextUtils.isEmpty(sTextForecolorDisable)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorDisable, Color.BLACK);
            }
        } else {
            if (!TextUtils.isEmpty(sTextForecolorEnable)) {
                foregroundColor = StringUtils.SafeToColor(sTextForecolorEnable, Color.BLACK);
            }
        }


        // BorderColor is converted with the foreground color as the fallback here.
        int borderColor = foregroundColor;
        if (!TextUtils.isEmpty(cssStyle.BorderColor))
            borderColor = StringUtils.SafeToColor(cssStyle.BorderColor, foregroundColor);

        int bkColor = Color.WHITE;
        if (!enabled) {
            if (!TextUtils.isEmpty(sTextBGColorDisable)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorDisable, Color.WHITE);
            }
        } else {
            if (!TextUtils.isEmpty(sTextBGColorEnable)) {
                bkColor = StringUtils.SafeToColor(sTextBGColorEnable, Color.WHITE);
            }
        }

        // Input types use EditorInfo constants, which hold the same values as the InputType ones
        // used elsewhere in this class.
        if (!processInputTypeProperty(txtText, cssStyle.sInputType)) {
            if (typeText.startsWith("N") && !typeText.equals("NC")) {

                if ((txtText instanceof EditText)) {
                    if (!"N".equals(typeText)) {
                        txtText.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL | EditorInfo.TYPE_NUMBER_FLAG_SIGNED);
                    } else {
                        // (Integer)
                        txtText.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            } else if (typeText.startsWith("TN")) {
                if ((txtText instanceof EditText)) {
                    if (!"TN".equals(typeText)) {
                        txtText.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL | EditorInfo.TYPE_NUMBER_FLAG_SIGNED);
                    } else {
                        txtText.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED);
                    }
                }
            } else if (!typeText.startsWith("X")) {

                if ((txtText instanceof EditText)) {
                    if (cssStyle.lines == 1) {
                        txtText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                    } else
                        txtText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);

                }
                if (TextUtils.isEmpty(cssStyle.TextAlign)) {
                    txtText.setGravity(Gravity.LEFT);
                }

            }
        }

        if (cssStyle.lines == 1) {
            txtText.setSingleLine(true);
        } else {
            txtText.setSingleLine(false);
        }

        if (txtText instanceof EditText) {
            if (cssStyle.ForceOnchange) {
                txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            } else {
                if (cssStyle.lines == 1 && cssStyle.fixedLines) {
                    txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);

                } else {
                    if (cssStyle.lines == 1) {
                        txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                    } else {
                        txtText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
                    }

                }

            }
        }

        // The background image path is resolved and stored back into the style before loading; the
        // image goes on txtTextBackground.
        if (!TextUtils.isEmpty(cssStyle.sBackgroundImage)) {
            cssStyle.sBackgroundImage = Utils.getAbsolutePath(null, sExecPath, cssStyle.sBackgroundImage, false, 2);
            Drawable bkgndImg = BitmapDrawable.createFromPath(cssStyle.sBackgroundImage);
            txtTextBackground.setBackgroundDrawable(bkgndImg);
        } else {
            if (cssStyle.nCornerRadius != -1 && bTextBorder) {
                float mcornerRadius = cssStyle.nCornerRadius;
                float[] outter = new float[]{mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius, mcornerRadius};
                GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{bkColor, bkColor});
                gd.setStroke(nTextBorderSize, borderColor);
                gd.setCornerRadii(outter);
                txtText.setBackgroundDrawable(gd);
            } else if (bTextBorder && (bTextBorderLeft || bTextBorderTop || bTextBorderRight || bTextBorderBottom)) {
                txtText.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), borderColor, bkColor,
                        getIntFromBool(bTextBorderLeft, cssStyle.BorderWidth), getIntFromBool(bTextBorderTop, cssStyle.BorderWidth),
                        getIntFromBool(bTextBorderRight, cssStyle.BorderWidth), Utils.convertFromDIPtoPixel(ctx, getIntFromBool(bTextBorderBottom, cssStyle.BorderWidth))));
            } else {
                txtText.setBackgroundDrawable(null);
                txtText.setBackgroundColor(bkColor);
            }

        }

        // Size and color go on after the background.
        setFontSize(txtText, nTextFontSize, useXoneSkin);
        txtText.setTextColor(foregroundColor);

        if (!TextUtils.isEmpty(cssStyle.TextAlign)) {
            ControlsUtils.applyGravityToView(txtText, cssStyle.TextAlign);
        } else {
            // Numeric fields are right aligned by default
            if (typeText.startsWith("N") && !typeText.equals("NC")) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
                    txtText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                else
                    txtText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                txtText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }

        }


        // Only visibility changes; the field's width is left as laid out.
        if (nTextFieldSize == 0) {
            txtText.setVisibility(View.GONE);
        } else {
            txtText.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Delegates with a screen scaling factor of 1.
     */
    public static void applyFormatToFrame(Context ctx, String sApplicationName, String sExecutionPath, ViewGroup frameContainer, XoneCSSFrame cssFormat, boolean bDrawBackground, boolean bDrawBorder, boolean bHandleMessages, int defaultWidthForGradient, int defaultHeightForGradient ) throws IOException {
        applyFormatToFrame(ctx, sApplicationName, sExecutionPath, frameContainer, cssFormat, bDrawBackground, bDrawBorder, bHandleMessages,1, defaultWidthForGradient, defaultHeightForGradient);
    }

    /**
     * Styles a frame container: gravity, then a background built from the style's color list,
     * optional image and border settings. With bHandleMessages true only gravity is applied. The
     * color string may hold several colors, which become a top-to-bottom gradient.
     */
    public static void applyFormatToFrame(Context ctx, String sApplicationName, String sExecutionPath, ViewGroup frameContainer, XoneCSSFrame cssFormat, boolean bDrawBackground, boolean bDrawBorder, boolean bHandleMessages, int screenScalingFactor, int defaultWidthForGradient, int defaultHeightForGradient) throws IOException {
        if (cssFormat == null || frameContainer == null)
            return;

        int[] color = null;
        // For a FrameLayout the gravity goes on its first child, otherwise on the container
        // itself.
        if (frameContainer instanceof FrameLayout) {
            ControlsUtils.applyGravityToView(frameContainer.getChildAt(0), cssFormat.Align);
        } else {
            ControlsUtils.applyGravityToView(frameContainer, cssFormat.Align);
        }

        Drawable backgroundImage = null;
        int descripColor;


        // A forecolor of 0 is treated as unset and becomes black; this color draws the border.
        if (cssFormat.nForecolor != 0) {
            descripColor = cssFormat.nForecolor;
        } else {
            descripColor = Color.BLACK;
        }

        // Colors are parsed relative to the execution path; if parsing throws, the trace is
        // printed and color stays null.
        try {
            Vector<Integer> colors = UtilsColors.getColorsFromString(sExecutionPath, cssFormat.sBGColor);
            color = new int[colors.size()];
            for (int i = 0; i < colors.size(); i++) {
                color[i] = colors.get(i);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!bHandleMessages) {

            // A bitmap left by an earlier call is removed before the new background is chosen.
            if (frameContainer.getBackground() instanceof BitmapDrawable) {
                frameContainer.setBackgroundDrawable(null);
            }

            if (!StringUtils.IsEmptyString(cssFormat.imageBackground)) {

                // The width passed on is the style's width string, or, when that is empty,
                // String.valueOf(WRAP_CONTENT), that is "-2"; it is converted together with the
                // default gradient width and the screen width in pixels.
                int initialWidth = Utils.getDimensionFromString(ctx, getStringValueFromMultiplesValues(cssFormat.width, String.valueOf("100%".equals(cssFormat.width) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT)),
                        defaultWidthForGradient, ctx.getResources().getDisplayMetrics().widthPixels, ctx.getResources().getDisplayMetrics().widthPixels);

                // The height is resolved the same way against the screen height in pixels.
                int initialHeight = Utils.getDimensionFromString(ctx, getStringValueFromMultiplesValues(cssFormat.height, String.valueOf("100%".equals(cssFormat.height) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT)),
                        defaultHeightForGradient, ctx.getResources().getDisplayMetrics().heightPixels, ctx.getResources().getDisplayMetrics().heightPixels);

                // The image is loaded from the path made absolute against the execution path, at
                // the computed size and the given scaling factor.
                backgroundImage = DrawUtils.loadExternalFixedDrawableFile(ctx, sApplicationName, Utils.getAbsolutePath(null, sExecutionPath, cssFormat.imageBackground, false, 2), 0, initialWidth, initialHeight, screenScalingFactor);
            }

            // Without a border the image is used when it loaded, otherwise a gradient of the
            // parsed colors with a zero-width stroke.
            if (!cssFormat.bDrawBorder) {
                if (backgroundImage != null) {
                    frameContainer.setBackgroundDrawable(backgroundImage);
                } else {
                    frameContainer.setBackgroundColor(Color.TRANSPARENT);
                    GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, color);
                    gd.setCornerRadii(new float[]{8, 8, 8, 8, 8, 8, 8, 8});
                    gd.setCornerRadius(4);
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setStroke(0, descripColor);
                    frameContainer.setBackgroundDrawable(gd);
                }
            } else {
                // With all four border sides the gradient gets a stroke of borderWidth in the
                // forecolor; no border path uses the image.
                if (cssFormat.bBorderLeft && cssFormat.bBorderTop && cssFormat.bBorderRight && cssFormat.bBorderBottom) {
                    frameContainer.setBackgroundColor(Color.TRANSPARENT);
                    GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, color);
                    gd.setCornerRadii(new float[]{8, 8, 8, 8, 8, 8, 8, 8});
                    gd.setCornerRadius(4);
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setStroke(cssFormat.borderWidth, descripColor);
                    frameContainer.setBackgroundDrawable(gd);
                } else {
                    frameContainer.setBackgroundColor(Color.TRANSPARENT);
                    // Partial borders draw over the first parsed color only, with 1 px sides and
                    // only the bottom converted from dip.
                    frameContainer.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), descripColor, color[0], getIntFromBool(cssFormat.bBorderLeft), getIntFromBool(cssFormat.bBorderTop), getIntFromBool(cssFormat.bBorderRight), Utils.convertFromDIPtoPixel(ctx, getIntFromBool(cssFormat.bBorderBottom))));
                }
            }

        }
    }

    /**
     * Returns the boolean of the first non-empty value. Boolean.valueOf gives true only for "true"
     * in any case, so ("", "yes", "true") returns false from "yes" without reaching "true"; a null
     * array or no non-empty value gives false.
     */
    public static boolean getBooleanValueFromMultiplesValues(@Nullable String... values) {
        if (values == null) {
            return false;
        }

        for (String val : values) {
            if (!StringUtils.IsEmptyString(val)) {
                try {
                    return Boolean.valueOf(val);
                } catch (NumberFormatException nfe) {
                    // Ignore invalid value and try the next one
                }
            }
        }
        return false;
    }

    /**
     * Returns the first value Integer.decode accepts, skipping empty and unparsable ones; decode
     * reads hex and octal forms, so "0x10" gives 16 and "010" gives 8. Returns -1 when none
     * parses, the same value a decoded "-1" gives.
     */
    public static int getIntegerValueFromMultiplesValues(@Nullable String... values) {
        if (values == null) {
            return -1;
        }

        for (String val : values) {
            if (!StringUtils.IsEmptyString(val)) {
                try {
                    return Integer.decode(val);
                } catch (NumberFormatException nfe) {
                    // Ignore invalid value and try the next one
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first non-empty value, so (null, "", "50%") gives "50%"; null when there is
     * none.
     */
    public static @Nullable String getStringValueFromMultiplesValues(@Nullable String... values) {
        if (values == null) {
            return null;
        }

        for (String val : values) {
            if (StringUtils.IsEmptyString(val)) {
                continue;
            }
            return val;
        }
        return null;
    }

    /**
     * For each suffix in order, the prefixed property is tried first and then the plain one. The
     * first non-empty value wins. The prefix is concatenated as given when it is not empty.
     */
    public static String getStringValueFromObjectAttrs(@NonNull IXoneObject object, @NonNull String prop, @Nullable String prefix, @Nullable String... suffixes) throws Exception {
        // Example: prefix "tab-" with suffixes "color" and "bgcolor" tries tab-color, color,
        // tab-bgcolor and bgcolor in that order.
        String value = null;
        String suffixCleaned;

        if (suffixes != null && suffixes.length > 0) {
            for (String val : suffixes) {
                suffixCleaned = val;
                value = object.FieldPropertyValue(prop, TextUtils.isEmpty(prefix) ? suffixCleaned : prefix + suffixCleaned);
                if (!TextUtils.isEmpty(value))
                    break;

                if (!TextUtils.isEmpty(prefix)) {
                    value = object.FieldPropertyValue(prop, suffixCleaned);
                    if (!TextUtils.isEmpty(value))
                        break;
                }
            }
        }
        // When no try gives a non-empty value, the result of the last lookup is returned and may
        // be empty; with no suffixes the result is null.
        return value;
    }

    /**
     * Same search as the IXoneObject version, reading from the collection.
     */
    public static @Nullable String getStringValueFromObjectAttrs(@NonNull IXoneCollection collection, @NonNull String prop, @Nullable String prefix, @Nullable String... suffixes) throws Exception {
        String value = null;
        String suffixCleaned;

        if (suffixes != null && suffixes.length > 0) {
            for (String val : suffixes) {
                suffixCleaned = val;
                value = collection.FieldPropertyValue(prop, TextUtils.isEmpty(prefix) ? suffixCleaned : prefix + suffixCleaned);
                if (!TextUtils.isEmpty(value))
                    break;

                if (!TextUtils.isEmpty(prefix)) {
                    value = collection.FieldPropertyValue(prop, suffixCleaned);
                    if (!TextUtils.isEmpty(value))
                        break;
                }
            }
        }
        return value;
    }

    /**
     * Tries each suffix as a property name in turn, without a prefix; returns the first non-empty
     * value, or the last result read, or null with no suffixes.
     */
    public static @Nullable String getStringValueFromCollectionAttrs(@NonNull IXoneCollection collection, @NonNull String prop, @Nullable String... suffixes) throws Exception {
        String value = null;
        if (suffixes != null && suffixes.length > 0) {
            for (String val : suffixes) {
                value = collection.FieldPropertyValue(prop, val);

                if (!TextUtils.isEmpty(value))
                    break;
            }
        }
        return value;
    }

    /**
     * Reads prefix + propertyName first and falls back to the plain name when that is empty; with
     * no prefix only the plain name is read. Example: prefix "dark-" with "bgcolor" tries
     * dark-bgcolor, then bgcolor.
     */
    public static @Nullable
    String getPropertyWithPrefix(@NonNull IXoneObject object, @NonNull String className, @NonNull String propertyName, @Nullable String prefix) throws Exception {
        String val = null;

        if (TextUtils.isEmpty(prefix)) {
            val = object.FieldPropertyValue(className, propertyName);
        } else {
            val = object.FieldPropertyValue(className, prefix + propertyName);
            if (TextUtils.isEmpty(val)) {
                val = object.FieldPropertyValue(className, propertyName);
            }
        }
        return val;
    }

    /**
     * Node property lookup with the same fallback: the prefixed value is returned only when
     * non-empty, otherwise the plain value is returned as read.
     */
    public static String getPropertyWithPrefix(@NonNull IXoneObject object, @NonNull String prop, @NonNull String name, @NonNull String value, @Nullable String prefix) throws Exception {
        String val = null;
        if (!TextUtils.isEmpty(prefix)) {
            val = object.NodePropertyValue(prop, name, prefix + value);
            if (!TextUtils.isEmpty(val)) {
                return val;
            }
        }
        return object.NodePropertyValue(prop, name, value);
    }

    /**
     * Collection version of the node property lookup with prefix fallback.
     */
    public static String getPropertyWithPrefix(@NonNull IXoneCollection collection, @NonNull String prop, @NonNull String name, @NonNull String value, @Nullable String prefix) throws Exception {
        String val = null;
        if (!TextUtils.isEmpty(prefix)) {
            val = collection.NodePropertyValue(prop, name, prefix + value);
            if (!TextUtils.isEmpty(val)) {
                return val;
            }
        }
        return collection.NodePropertyValue(prop, name, value);
    }

    /**
     * Collection version of the field property lookup with prefix fallback.
     */
    public static String getPropertyWithPrefix(@NonNull IXoneCollection collection, @NonNull String className, @NonNull String propertyName, @Nullable String prefix) throws Exception {
        String val = null;

        if (TextUtils.isEmpty(prefix)) {
            val = collection.FieldPropertyValue(className, propertyName);
        } else {
            val = collection.FieldPropertyValue(className, prefix + propertyName);
            if (TextUtils.isEmpty(val)) {
                val = collection.FieldPropertyValue(className, propertyName);
            }
        }
        return val;
    }

    /**
     * Tells whether newValue differs from the field's stored value. For numeric codes with a
     * decimal count, such as "N2", both values are normalized to the current locale's number
     * format with that many decimals before comparing. For every other code, "N" and "NC"
     * included, the raw stored string is compared as is.
     */
    public static boolean hasValueChanged(@NonNull IXoneObject object, @NonNull XoneCSSTextBox controlFormat, @NonNull String newValue) throws Exception {
        boolean hasChanged = false;

        Number newNumber;

        double newNumberDouble;
        double oldNumberDouble;

        String type = controlFormat.type;

        //Colnames name  case sensitive
        String fieldName = controlFormat.PropName;

        //no numeric
        String oldValue = null;

        if (type.startsWith("N") && !"N".equals(type) && !"NC".equals(type)) {
            char decimalSeparator = '.';
            // For a type such as "N2", the digits after the leading letter give the number of
            // decimals, here 2. The plain "N" and "NC" types are excluded above and are compared
            // as raw strings.
            int iNumDecimalPlaces = Integer.parseInt(type.substring(1));
            // NumberFormat uses the default locale; its decimal separator decides how the typed
            // value is cleaned, with '.' assumed when the format is not a DecimalFormat.
            NumberFormat nf = NumberFormat.getInstance();
            if (nf instanceof DecimalFormat) {
                decimalSeparator = ((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator();
            }

            // Fixing both minimum and maximum fraction digits makes equal numbers format
            // identically; for N2, 1.5 and 1.50 both become 1.50.
            nf.setMinimumFractionDigits(iNumDecimalPlaces);
            nf.setMaximumFractionDigits(iNumDecimalPlaces);

            // Number fields
            Object currentValue = object.get(fieldName);
            // A null from get() falls back to the raw stored string, whose decimal separator is
            // always '.'. NumberUtils.SafeToDouble below relies on that, and counts an empty stored
            // value as zero.
            if (currentValue == null) {
                oldValue = StringUtils.SafeToString(object.GetRawStringField(fieldName)); //decimal separator is "."
            } else {
                oldValue = StringUtils.SafeToString(currentValue);
            }

            // With a comma separator: if the first comma comes after the first dot, dots are
            // grouping and are removed, so "1.234,5" becomes "1234,5"; otherwise dots become
            // commas, so "12.5" becomes "12,5".
            if (TextUtils.equals(String.valueOf(decimalSeparator), ",")) { //for example argentina, spain ...
                if (newValue.indexOf(",") > newValue.indexOf(".")) {
                    newValue = newValue.replace(".", "");
                } else {
                    newValue = newValue.replace(".", String.valueOf(decimalSeparator));//it has last ".", so we change for ","
                }

            } else {
                // With a dot separator the mirror rule applies: "1,234.5" drops its comma to give
                // "1234.5", and "12,5" becomes "12.5".
                if (newValue.indexOf(".") > newValue.indexOf(",")) {
                    newValue = newValue.replace(",", "");//english format
                } else {
                    newValue = newValue.replace(",", String.valueOf(decimalSeparator));
                }

            }


            try {
                // Text that does not parse counts as 0, so an unparsable entry compares equal to a
                // stored 0; parse reads from the start and ignores trailing characters after a
                // valid number.
                newNumber = nf.parse(newValue);
            } catch (Exception e) {
                newNumber = 0;
            }

            newNumberDouble = newNumber.doubleValue();
            oldNumberDouble = NumberUtils.SafeToDouble(oldValue);
            // Both sides are reformatted with the same format, so the comparison below is between
            // strings such as "1,234.50" and "1,234.50" in a dot locale.
            newValue = nf.format(newNumberDouble);
            oldValue = nf.format(oldNumberDouble);

        } else {
            // Non-decimal codes compare the raw stored string with newValue unchanged; a null
            // stored value counts as changed.
            oldValue = object.GetRawStringField(fieldName);
        }

        if (!TextUtils.equals(oldValue, newValue)) {
            hasChanged = true;

        }

        return hasChanged;
    }


    /**
     * Label-only variant without overrides. It differs from the XoneCSSTextBox version in width
     * handling: positive widths are sized, negative widths only get gravity and keep their line
     * settings, and with bAdjustMaxTextSize widths above 3 lose 2 ems instead of 1.
     */
    public static void applyFormatToLabel(@NonNull TextView labelControl, @NonNull XoneCSSLabelOnly cssStyle, boolean bAdjustMaxTextSize, boolean useXoneSkin) throws FileNotFoundException {
        if (cssStyle == null || labelControl == null)
            return;

        boolean bLabelBox = cssStyle.bLabelBox;
        String sLabelForecolor = cssStyle.sLabelForecolor;
        String sLabelBGcolor = cssStyle.sLabelBGcolor;
        boolean bLabelFontBold = cssStyle.bLabelFontBold;
        boolean bLabelFontUnderline = cssStyle.bLabelFontUnderline;
        boolean bLabelFontItalic = cssStyle.bLabelFontItalic;
        int nLabelFontSize = cssStyle.nLabelFontSize;
        int nLabelWidth = cssStyle.nLabelWidth;
        Typeface myFont = setFont(labelControl, cssStyle.AppName, cssStyle.ExecutionPath, cssStyle.LabelFontName, bLabelFontUnderline, bLabelFontBold, bLabelFontItalic);

        // Colors are converted with black as the fallback; the background only goes on with a
        // label box or a non-empty color string.
        int labelBackgroundColor = StringUtils.SafeToColor(sLabelBGcolor, Color.BLACK);
        int labelForegroundColor = StringUtils.SafeToColor(sLabelForecolor, Color.BLACK);

        ControlsUtils.applyGravityToView(labelControl, cssStyle.LabelAlign);

        if (bLabelBox) {
            labelControl.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), labelForegroundColor, labelBackgroundColor, 1, 1, 1, 1));
        } else if (!TextUtils.isEmpty(sLabelBGcolor)) {
            labelControl.setBackgroundColor(labelBackgroundColor);
        }

        setFontSize(labelControl, nLabelFontSize, useXoneSkin);

        /* Align */
        if (nLabelWidth == 0) {
            labelControl.setVisibility(View.GONE);
        } else if (nLabelWidth > 0) {
            if (cssStyle.CharWidth) {
                // Width in characters is measured as in the other label overload; for example 20
                // characters measuring 240 px give 240 + 20 * 0.4 = 248.
                Rect bounds = Utils.getTextSize(String.format("%1$" + nLabelWidth + "s", "M").replace(' ', 'M'), Align.LEFT, labelControl.getTextSize(), myFont);
                LayoutParams lp = labelControl.getLayoutParams();
                float extraWidth = 0.7f;

                if (nLabelWidth >= 16 && nLabelWidth < 20) {
                    extraWidth = 0.5f;
                } else if (nLabelWidth >= 20 && nLabelWidth < 30) {
                    extraWidth = 0.4f;
                } else if (nLabelWidth > 30) {
                    extraWidth = 0.3f;
                }

                lp.width = (int) ((bounds.width() + (nLabelWidth * extraWidth)));
                labelControl.setLayoutParams(lp);
            } else {
                if (bAdjustMaxTextSize) {
                    if (nLabelWidth > 3) {
                        // Example: width 6 gives 4 ems; width 3 stays 3.
                        labelControl.setEms(nLabelWidth - 2);

                    } else {
                        labelControl.setEms(nLabelWidth);
                    }
                } else {
                    setEmsWidth(labelControl, nLabelWidth);
                }
            }

            ControlsUtils.applyGravityToView(labelControl, cssStyle.LabelAlign);
            if (cssStyle.LabelWrap) {
                labelControl.setMaxLines(10);
            } else {
                labelControl.setMaxLines(1);
                labelControl.setSingleLine(true);
            }
        } else {
            // Negative widths such as WRAP_CONTENT keep the current size and line settings.
            ControlsUtils.applyGravityToView(labelControl, cssStyle.LabelAlign);
        }
        /* / Align */
        labelControl.setTextColor(labelForegroundColor);
    }

    /**
     * Replays the owner collection's evaluated attributes that belong to currentObjName into
     * xUpdatableCssObject. Nothing happens when the collection has no evaluated set.
     */
    public static void fillEvaluatedProps(
            @NonNull IXoneObject xObject,
            @NonNull IUpdatableCssObject xUpdatableCssObject,
            @NonNull  String currentObjName) throws Exception {
        String cssName, cssValue;
        CopyOnWriteArraySet<String> evalNodes = xObject.getOwnerCollection().getEvaluatedAttributes();
        if (evalNodes == null) {
            return;
        }
        // The set is copied into an array and the loop walks that copy.
        String[] arrNodes = new String[evalNodes.size()];

        evalNodes.toArray(arrNodes);

        // Entries have the form "name:attribute"
        for (String s : arrNodes) {
            // Split at the first colon, so "grid:bgcolor" gives name "grid" and attribute
            // "bgcolor"; entries without a colon are skipped, and only exact, case-sensitive name
            // matches are passed on, with an empty last argument.
            int i = s.indexOf(':');
            if (i < 0) {
                continue;
            }
            cssName = s.substring(0, i);
            cssValue = s.substring(i + 1);

            if (cssName.equals(currentObjName)) {
                xUpdatableCssObject.updateAttribute(xObject, cssName, cssValue, "");
            }
        }
    }

    /**
     * Returns value for true and 0 for false; (true, 3) gives a 3 px side and (false, 3) gives
     * none.
     */
    public static int getIntFromBool(boolean bValue, int value) {
        return bValue ? value : 0;

    }


}
