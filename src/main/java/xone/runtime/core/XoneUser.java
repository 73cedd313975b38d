/*
 * Represents a user record whose constructor reads the hash-type and encode properties of the PWD
 * field, then checks a supplied password against the stored PWD value. When a recognised hash type
 * is set, the candidate is digested and encoded before an exact string comparison; otherwise plain
 * text is compared.
 */
package xone.runtime.core;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import xone.interfaces.IUserCredentialValidator;
import xone.utils.StringUtils;

public class XoneUser extends XoneDataObject implements IUserCredentialValidator {
	protected String m_strHashType;
	private String m_strEncode;
	
	public XoneUser(XoneDataCollection dc)
	{
		super(dc);
		
		// Any failure reading the properties is swallowed, so the encoding falls back to base64
		// only when the read succeeds and returns empty.
		try {
			m_strHashType 	= dc.FieldPropertyValue("PWD", "hash-type");		
			m_strEncode 	= dc.FieldPropertyValue("PWD", "encode");
			if (StringUtils.IsEmptyString(m_strEncode))
				m_strEncode = "base64";
		}
		catch (Exception ex)
		{
		}
	} 

	@Override
	public boolean ValidateUserCredentials(Object[] aParams) throws Exception 
	{
		String strNewPwd = StringUtils.SafeToString(aParams[0]);
		String strPwd = StringUtils.SafeToString(get("PWD"));
		
		// An empty candidate matches only an empty stored password.
		if (StringUtils.IsEmptyString(strNewPwd))
		{
			if (!StringUtils.IsEmptyString(strPwd))
				return false;
			
			return true;
		}
			
		if (!StringUtils.IsEmptyString(m_strHashType))
		{			
			MessageDigest mdPwd = null;
			if (m_strHashType.equalsIgnoreCase("MD5"))
				mdPwd = MessageDigest.getInstance("MD5");
			else if (m_strHashType.equalsIgnoreCase("SHA1"))
				mdPwd = MessageDigest.getInstance("SHA1");
			else if (m_strHashType.equalsIgnoreCase("SHA2"))
				mdPwd = MessageDigest.getInstance("SHA-256");
			else if (m_strHashType.equalsIgnoreCase("SHA3"))
				mdPwd = MessageDigest.getInstance("SHA3-256");
			else if (m_strHashType.equalsIgnoreCase("SHA256"))
				mdPwd = MessageDigest.getInstance("SHA256");
			else if (m_strHashType.equalsIgnoreCase("SHA384"))
				mdPwd = MessageDigest.getInstance("SHA384");
			else if (m_strHashType.equalsIgnoreCase("SHA512"))
				mdPwd = MessageDigest.getInstance("SHA512");

			// An unrecognised hash type leaves mdPwd null, so the candidate is compared unhashed.
			if (mdPwd != null)
			{				
				// The buffer is sized to one byte per character of the candidate.
				byte[] bPwd = new byte[strNewPwd.length()];
				StringUtils.CopyAsBytes(strNewPwd, bPwd, 0);					
				
				mdPwd.update(bPwd);

				strNewPwd = StringUtils.encodeHash(mdPwd.digest(), m_strEncode);
			}
		}
		
		if (strPwd.equals(strNewPwd))
			return true;
		
		return false;
	}
	
	/**
	 * The sign argument 1 makes the digest read as unsigned, and the output is zero-padded to at
	 * least 32 hex digits, e.g. bytes {0x0A} give 31 zeros followed by "a".
	 */
	public static String MD5hash(byte[] bHash, boolean bLowerCase) throws NoSuchAlgorithmException 
	{
		if (bLowerCase)
			return String.format("%032x", new BigInteger(1, bHash));
		else
			return String.format("%032X", new BigInteger(1, bHash));
	}

}
