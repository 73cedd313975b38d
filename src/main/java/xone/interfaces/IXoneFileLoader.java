/*
 * Checks for and opens files by path, with bFullPath choosing whether the path is taken as full.
 * It also resolves include file names and relative paths. The java.security and javax.crypto
 * exceptions in the throws clauses let implementations run cipher operations while checking or
 * reading.
 */
package xone.interfaces;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface IXoneFileLoader 
{
	/**
	 * Callers must also handle the cipher and key exceptions, because even an existence check may
	 * go through the crypto layer.
	 */
	boolean FileExist (String szPath, boolean bFullPath) throws IOException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException;
	
	InputStream LoadFile (String szPath, boolean bFullPath) throws IOException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException;
	
	/**
	 * An include name that cannot be resolved may surface as the declared FileNotFoundException.
	 */
	String getIncludeFilePath (String szIncludeFileName, boolean bFullPath) throws FileNotFoundException;
	String getAbsolutePath (String szRelativePath);
}
