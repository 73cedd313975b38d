/*
 * Builds a PictureDrawable from an SVG file by parsing it with AndroidSVG and rendering it into a
 * Picture once, at construction. The path constructor checks that the file exists, reporting its
 * absolute path if not, then delegates to the File overload. That overload opens the stream,
 * parses it and turns parse errors into the unchecked SvgParseException.
 */
package com.pelvera.android.svgparser;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SvgDrawable extends PictureDrawable
{
	private SvgDrawable(File fileSvg) throws FileNotFoundException
	{
		super(getSvgPicture(fileSvg));
	}

	public SvgDrawable(String strFileSvg) throws FileNotFoundException
	{
		super(getSvgPicture(strFileSvg));
	}

	@CheckResult
	private static Picture getSvgPicture(@NonNull String strFileSvg) throws FileNotFoundException
	{
		File fileSvg = new File(strFileSvg);
		if(!fileSvg.exists())
		{
			throw new FileNotFoundException("SVG file " + fileSvg.getAbsolutePath() + " not found");
		}

		return getSvgPicture(fileSvg);
	}

	@CheckResult
	private static Picture getSvgPicture(@NonNull File fileSvg) throws FileNotFoundException
	{
		// Opened before the try, so a failed open leaves nothing to close.
		FileInputStream hInputStream = new FileInputStream(fileSvg);
		try
		{
			return SVG.getFromInputStream(hInputStream).renderToPicture();
		}
		catch (SVGParseException e)
		{
			throw new SvgParseException(e.getMessage(), e);
		}
		finally
		{
			Utils.closeSafely(hInputStream);
		}
	}
	
	
}
