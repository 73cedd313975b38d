/*
 * Resolves relative paths against a per-app files directory and offers file helpers: opening,
 * existence checks, copying, frame-cache paths and joining images side by side into a PNG.
 * getFilesPath and getFilesDirectory take their base from getAbsoluteFilePath, while
 * getFormatPathFile and LoadFile take it from the caller. They share one rule set: a leading ./ or
 * ../ is dropped and the rest appended, a leading / is kept unchanged, and anything else is
 * appended as is.
 */
package com.pelvera.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils {
	@NonNull
	public static FileInputStream LoadFile(String szBasePath, String path) throws FileNotFoundException{
		// A null or empty resolved path, as from a null path, throws NullPointerException; the
		// caller must close the returned stream.
		String pathFormat=getFormatPathFile(szBasePath, path);
		if(TextUtils.isEmpty(pathFormat))throw new NullPointerException("SaveFile(): Empty path parameter");
		FileInputStream fis=new FileInputStream(pathFormat);
		return fis;
	}

	@NonNull
	public static String getAbsoluteFilePath(String szAppName){
		// From Android 10 with a context, the base is app_<name>/files beside the internal files
		// directory; otherwise it is under external storage in xone, and IllegalStateException is
		// thrown when storage is not mounted. Both end with a slash.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
			//Android 10
			Context context = Utils.getApplicationContext();
			if(context!=null) {
				File baseFile = context.getFilesDir().getParentFile();
				if (baseFile != null) {
					return new File(baseFile, "app_" + szAppName + "/files").getAbsolutePath() + "/";
				}
			}
		}

		StringBuilder sbBasePath=new StringBuilder();
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))throw new IllegalStateException("External storage not available");
		sbBasePath.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/xone/").append("app_").append(szAppName).append("/files/");

		return sbBasePath.toString();
	}

	@Nullable
	public static String getFormatPathFile(String szBasePath, String path){
		// No separator is inserted, so szBasePath should end with a slash, and it must be non-null
		// because the builder is made before the null-path check.
		StringBuilder sbBasePath=new StringBuilder(szBasePath);
		
		if(path==null)return null;
		
		if(path.startsWith("./")){
			sbBasePath.append(path.substring(2));
		}else if(path.startsWith("/")){
			return path;
		}else if(path.startsWith("../")){
			sbBasePath.append(path.substring(3));
		}else{
			sbBasePath.append(path);
		}
		return sbBasePath.toString();
	}

	@Nullable
	public static String getFilesPath(String szAppName, String path){
		StringBuilder sbBasePath=new StringBuilder(getAbsoluteFilePath(szAppName));
		
		if(path == null)return null;
		else if(path.equals(".")) return  sbBasePath.toString();
		else if(path.startsWith("./")) sbBasePath.append(path.substring(2));
		else if(path.startsWith("/")) return  path;
		else if(path.startsWith("../")) sbBasePath.append(path.substring(3));
		else
			sbBasePath.append(path);
		
		return sbBasePath.toString();
	}

	/**
	 * Same rules as getFilesPath, but a null path throws NullPointerException instead of returning
	 * null.
	 */
	@NonNull
	public static File getFilesDirectory(String szAppName, String szPath){
		StringBuilder sbBasePath=new StringBuilder(getAbsoluteFilePath(szAppName));
		
		if(szPath == null)throw new NullPointerException("getFilesDirectory(): Path to files not found");
		else if(szPath.equals(".")) return new File(sbBasePath.toString());
		else if(szPath.startsWith("./")) sbBasePath.append(szPath.substring(2));
		else if(szPath.startsWith("/")) return  new File(szPath);
		else if(szPath.startsWith("../")) sbBasePath.append(szPath.substring(3));
		else
			sbBasePath.append(szPath);
		
		return new File(sbBasePath.toString());
	}

    public static boolean existFile(String szFilePath){
        File f = new File(szFilePath);
        return f.exists() && f.isFile();
    }

    /**
     * Builds base/files/cache/frames/component/frame, creating the directory first and throwing
     * IOException if that fails; base /a, component main, frame f1 gives
     * /a/files/cache/frames/main/f1.
     */
    @NonNull
    public static String getFrameCacheFileName(String szBasePath, String szComponentName, String szFrameName) throws IOException {
        StringBuilder sbFrameCacheFileName = new StringBuilder(szBasePath);
        sbFrameCacheFileName.append("/files/cache/frames/");
        sbFrameCacheFileName.append(szComponentName);
        sbFrameCacheFileName.append("/");

        File file = new File(sbFrameCacheFileName.toString());
        if(!file.exists() && !file.mkdirs())throw new IOException("Cannot create directory " + file.getAbsolutePath());

        sbFrameCacheFileName.append(szFrameName);
        return sbFrameCacheFileName.toString();
    }

    public static boolean assetFileExist(Context context, String szAssetFile){
		try{
		    // Existence is tested by opening the asset; any exception yields false.
		    InputStream fis = context.getAssets().open(szAssetFile);
			fis.close();
		}catch(Exception ex){
			return false;
		}
		return true;
	}

	public static boolean copyFile(String szOriginalFile, String szNewOrigin) throws Exception {
		InputStream in = new FileInputStream(new File(szOriginalFile));
		// The destination is created or truncated, data moves in 1 KB chunks until read returns
		// -1, and failures surface as exceptions rather than false.
		OutputStream out = new FileOutputStream(new File(szNewOrigin));
		int count = 1;
		byte[] buffer = new byte[1024];

		while ((count = in.read(buffer)) > 0){
			out.write(buffer, 0, count);
		}

		in.close();
		out.close();
		return true;
	}

	public static void mergeImagesLeftToRight(String szDestImage,  ArrayList<String> arrImages) throws FileNotFoundException{
		ArrayList<Bitmap> arrBitmaps = new ArrayList<>();
		ArrayList<Integer> arrXPos = new ArrayList<>();

		// An empty list leaves both at 0, and the zero-width createBitmap below throws
		// IllegalArgumentException.
		int maxHeight = 0;
		int nLastXPos = 0;

		// Offsets are running width sums: widths 100 and 50 with heights 80 and 120 give offsets 0
		// and 100 and a 150 by 120 result.
		for(int x= 0; x<arrImages.size(); x++){
			arrBitmaps.add(BitmapFactory.decodeFile(arrImages.get(x)));
			if(arrBitmaps.get(x).getHeight() > maxHeight){
				maxHeight = arrBitmaps.get(x).getHeight();
			}

			arrXPos.add(nLastXPos);
			nLastXPos += arrBitmaps.get(x).getWidth();
		}

		//Rescalar si es necesario
		for(int x=0; x<arrImages.size(); x++){
			// Shorter images are stretched to the tallest height with their width kept, so aspect
			// ratio is not preserved.
			if(arrBitmaps.get(x).getHeight() < maxHeight){
				arrBitmaps.set(x, Bitmap.createScaledBitmap(arrBitmaps.get(x), arrBitmaps.get(x).getWidth(), maxHeight, false));
			}
		}

		//Crear el nuevo bitmap
		Bitmap combined = Bitmap.createBitmap(nLastXPos, maxHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combined);

		for(int x=0; x<arrBitmaps.size(); x++){
			canvas.drawBitmap(arrBitmaps.get(x), arrXPos.get(x), 0f, null);
		}

		// PNG is lossless, so quality 100 has no effect.
		combined.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(szDestImage));
	}



}
