/*
 * Builds gradient backgrounds and pressed/disabled state lists for views, and loads drawables from
 * external files with a fallback to app resources. Every gradient except drawBackgroundColors's is
 * made by getBackgroundColors, which the state-list builders call once per state. The file loaders
 * try candidate paths in a fixed order and fall back to the resource id, returning null when that
 * id is 0. The most complete loader also accepts http(s) URLs and picks the drawable type from the
 * file extension.
 */
package com.pelvera.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.pelvera.android.svgparser.SvgDrawable;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.NinePatchBitmapFactory;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.ui.gifsupport.GifDecoder;
import com.pelvera.ui.gifsupport.GifDrawable;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class DrawUtils
{
	/**
	 * The gradient fades from solidColor to black in the middle and back, with a stroke in
	 * solidColor.
	 */
	public static void drawBackgroundCompanyColors(final int solidColor , View view )
	{

		drawBackgroundColors(view, solidColor, Color.BLACK, solidColor);
    }

    public static void drawBackgroundColors(View view , int startColor , int endColor , int strokeColor)
    {
		// Three stops give a symmetric band: startColor at top and bottom, endColor in the middle.
		GradientDrawable gradient = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { startColor , endColor , startColor }
		);

		// Eight values are x/y radius pairs for the four corners; this call and setCornerRadius(6)
		// below give the same 6-pixel rounding.
		float outerR[] = new float[] { 6, 6, 6, 6, 6, 6, 6, 6 };		
		gradient.setCornerRadii(outerR);
			
		gradient.setCornerRadius(6);
			
		gradient.setShape(GradientDrawable.RECTANGLE);
		// Stroke is 1 pixel wide.
		gradient.setStroke(1, strokeColor);
			
		view.setBackgroundDrawable(gradient);
    }

    /**
     * Colors run top to bottom; cornerRadius is handed unchanged to setCornerRadii, which takes
     * eight x/y values, two per corner.
     */
    public static Drawable getBackgroundColors
		(int colors[] , int strokeSize , int strokeColor , float[] cornerRadius , int iShape)
    {
		GradientDrawable gradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				colors
		);

        float outerR[] = cornerRadius;

		gradient.setCornerRadii(outerR);
		gradient.setAlpha(255);
		gradient.setColorFilter(null);
		gradient.setDither(true);

		// One color cannot form a gradient, so it is applied as a solid fill.
		if (colors.length == 1)
			gradient.setColor(colors[0]);

		// Only a zero or negative iShape sets the rectangle shape here; positive values leave the
		// shape untouched.
		if (iShape <= 0)
			gradient.setShape(GradientDrawable.RECTANGLE);

		gradient.setStroke(strokeSize, strokeColor);

		return gradient;
    }

    /**
     * The not-pressed state uses the given colors; the pressed state uses the colors darkened with
     * factor 0.3 and a lightened stroke color.
     */
    public static void applyMultipleStateToView
			(
					View view,
					int colors[],
					int strokeSize,
					int strokeColor,
					float[] cornerRadius,
					int iShape
			)
    {
        StateListDrawable listStateBackground = new StateListDrawable();

        //NORMAL STATE
		Drawable normal = getBackgroundColors(colors, strokeSize, strokeColor, cornerRadius, iShape);
        listStateBackground.addState(new int[] {-android.R.attr.state_pressed}, normal);

		int[] darkColors = UtilsColors.darkColors(colors, 0.3f);
		//PRESSED
		Drawable tmpDrawable = getBackgroundColors(darkColors, strokeSize, UtilsColors.lightColors(new int[] { strokeColor })[0], cornerRadius, iShape);
        listStateBackground.addState(new int[] {android.R.attr.state_pressed}, tmpDrawable);

		view.setBackgroundDrawable(listStateBackground);
    }

	/**
	 * StateListDrawable uses the first added entry whose spec matches, so the order below decides
	 * the result: disabled-and-not-pressed, then pressed, then any other not-pressed state.
	 */
	public static StateListDrawable getMultipleStateColorV3
			(
					int normalColor[],
					int pressedColor[],
					int disabledColor[],
					int strokeSize,
					int strokeColor,
					float[] cornerRadius,
					int iShape
			)
	{
		StateListDrawable listStateBackground = new StateListDrawable();

		//DISABLED STATE
		Drawable disable = getBackgroundColors(disabledColor, strokeSize, strokeColor, cornerRadius, iShape);
		// Example: an enabled, unpressed view fails this spec on -state_enabled and the pressed
		// spec, then matches normal; a disabled, pressed view gets the pressed drawable.
		listStateBackground.addState(new int[] {-android.R.attr.state_enabled, -android.R.attr.state_pressed }, disable);

		//PRESSED
		Drawable pressed = getBackgroundColors(pressedColor, strokeSize, strokeColor, cornerRadius, iShape);
		listStateBackground.addState(new int[] {android.R.attr.state_pressed}, pressed);

		//NORMAL STATE
		Drawable normal = getBackgroundColors(normalColor, strokeSize, strokeColor, cornerRadius, iShape);
		listStateBackground.addState(new int[] {-android.R.attr.state_pressed}, normal);

		return listStateBackground;
	}

	/**
	 * The file is used if it exists; otherwise the resource is cast to BitmapDrawable, so resId
	 * must name a bitmap resource.
	 */
	@Nullable
	public static BitmapDrawable loadExternalResFile(Context context, String baseFolder, String fileName, int resId)
    {
    	String fullFileName = FileUtils.getFormatPathFile(baseFolder, fileName);

		if (!TextUtils.isEmpty(fullFileName))
		{
			File fileToLoad = new File(fullFileName);
			if (fileToLoad.exists() && fileToLoad.isFile())
			{
				return new BitmapDrawable
					(
						context.getApplicationContext().getResources(),
						PicturesUtils.getPicture(fileToLoad, 0, 0, false)
					);
			}
		}

		if (resId == 0)
			return null;

		return (BitmapDrawable)context.getResources().getDrawable(resId);
    }

    @Nullable
	private static Drawable getDrawableOrNull(Context context, int resId)
	{
		Resources resources = context.getResources();
		return getDrawableOrNull(resources, resId);
	}

	@Nullable
	private static Drawable getDrawableOrNull(Resources resources, int resId)
	{
		return resId == 0 ? null : resources.getDrawable(resId);
	}

	/**
	 * Lookup order is baseFolderIcons/fileName, then "icons/" + fileName under
	 * baseFolderIconsAndroid, then resId. An empty first path skips both file checks.
	 */
	@Nullable
    public static Drawable loadAllExternalResFile(Context context, String baseFolderIcons, String baseFolderIconsAndroid,
                                                  String fileName, int resId)
    {
        Resources mRes = context.getApplicationContext().getResources();
		String sPathFile = FileUtils.getFilesPath(baseFolderIcons, fileName);
		if (TextUtils.isEmpty(sPathFile))
			return getDrawableOrNull(mRes, resId);

        if (FileUtils.existFile(sPathFile))
        {
        	return new BitmapDrawable(mRes, PicturesUtils.getPicture(sPathFile, 0, 0, false));
        }

        sPathFile = FileUtils.getFormatPathFile(baseFolderIconsAndroid, "icons/" + fileName);
		if (FileUtils.existFile(sPathFile))
			return new BitmapDrawable(mRes, PicturesUtils.getPicture(sPathFile, 0, 0, false));

        return getDrawableOrNull(mRes, resId);
    }

    @Nullable
    public static Drawable loadExternalFixedDrawableFile
		(Context context,
		 String baseFolder,
		 String fileName,
		 int resId,
		 int width,
		 int height) throws IOException
	{
		// A scaleIcon of 1 is passed, so this overload never takes the early resource-only return.
		return loadExternalFixedDrawableFile(context, baseFolder, fileName, resId, width, height, 1);
    }

    /**
     * A scaleIcon below 1 skips all file lookups. Otherwise an http(s) name loads a remote bitmap;
     * a local file is decoded by extension; anything else falls back to the resource, scaled to
     * keep its aspect ratio.
     */
    @Nullable
	public static Drawable loadExternalFixedDrawableFile
		(
				Context context,
				String baseFolder,
				String fileName,
				int resId,
				int width,
				int height,
				int scaleIcon
		)
		throws IOException
	{
		if (scaleIcon < 1)
			return getDrawableOrNull(context, resId);

		if (!TextUtils.isEmpty(fileName))
		{
			try
			{
				// Plain file names throw MalformedURLException and continue as local paths, as do
				// URLs with non-http protocols.
				URL url = new URL(fileName);
				String protocol = url.getProtocol();

				// startsWith("http") accepts both http and https.
				if (protocol.startsWith("http"))
				{
					return new BitmapDrawable(PicturesUtils.getPicture(url, width, height));
				}
			}
			catch (MalformedURLException ignored) {}

			String parsedFileName = LocalizationUtils.getLocaleFileName
					(
					context,
					FileUtils.getFormatPathFile(baseFolder, fileName),
					false
			);

			if (FileUtils.existFile(parsedFileName))
			{
				// Locale.US keeps the extension checks independent of the device language.
				String lowerFileName = parsedFileName.toLowerCase(Locale.US);

				// An IOException returns null without trying the resource. An invalid GIF falls
				// through to the later checks and ends in the plain bitmap decode.
				if (lowerFileName.endsWith(".gif"))
				{
					try 
					{
						GifDrawable tmpGiflDrawable = new GifDrawable(parsedFileName);
						tmpGiflDrawable.setSize(width, height);
						return tmpGiflDrawable;
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						return null;
					} 
					catch (GifDecoder.InvalidGifFile e)
					{
						e.printStackTrace();

					}
				}

				// Nine-patch files are decoded at native size; width and height are ignored here
				// and for SVG.
				if (lowerFileName.endsWith(".9.png"))
				{
					Bitmap bitmap = BitmapFactory.decodeFile(parsedFileName);

					return NinePatchBitmapFactory.createNinePatchDrawable(context.getResources(), bitmap);
				}
				
				if (lowerFileName.endsWith(".svg"))
				{
					return new SvgDrawable(parsedFileName);
				}

				Bitmap bitmap = PicturesUtils.getPicture(parsedFileName, width, height, false);
				// A null bitmap falls through to the resource fallback.
				if (bitmap != null)
					return new BitmapDrawable(context.getResources(), bitmap);
			}
		}					
		
		if (resId == 0)
			return null;
		
		BitmapDrawable resDraw = (BitmapDrawable)context.getResources().getDrawable(resId);
		//Aplicar el algoritmo para conservar la relación de aspecto en el caso de las imagenes
				
		int realWidth = resDraw.getBitmap().getWidth();
		int realHeight = resDraw.getBitmap().getHeight();
		
		int finalWidth = width;
		int finalHeight = height;
		
		// Example for a 200x100 resource: width 0, height 50 gives 200*50/100 = 100 wide; width
		// 80, height 0 gives 100*80/200 = 40 high. Integer division truncates, and if both sizes
		// are set or both are zero, the natural size is kept.
		if (width == 0 && height > 0)
			finalWidth = (realWidth * height / realHeight);
		else if (width > 0 && height == 0)
			finalHeight = (realHeight * width / realWidth);
		else
		{
			finalWidth = realWidth;
			finalHeight = realHeight;
		}

        Bitmap bitmap = Bitmap.createScaledBitmap(resDraw.getBitmap(), finalWidth, finalHeight, false);
        resDraw = new BitmapDrawable(bitmap);
        return resDraw;
    }
}
