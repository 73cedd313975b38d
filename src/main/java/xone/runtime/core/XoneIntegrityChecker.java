/*
 * Verifies a signed file list in an XML document when the object is built, then checks files on
 * disk against the hashes that list holds. The constructor throws SecurityException unless the
 * signature verifies, so an instance exists only after a successful check. checkDocumentSignature
 * fills m_files with each listed name and its Base64 hash. checkFileIntegrity turns a full path
 * into that relative name, hashes the file with SHA-1, compares the result with the stored hash
 * and caches the outcome per file.
 */
package xone.runtime.core;

import com.pelvera.android.script.plugins.XOnePluginLoader;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.xml.XmlDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Hashtable;

import javax.security.cert.X509Certificate;

import xone.utils.Base64;

public class XoneIntegrityChecker
{
	private boolean m_bSignatureChecked;
	private XmlDocument m_doc;
	/**
	 * Keyed by the relative name from each file node; a repeated name keeps only its last hash,
	 * though every node's hash still enters the signed digest.
	 */
	private Hashtable<String, XoneFileInfo> m_files;

	public XoneIntegrityChecker(XmlDocument doc)
	{
		m_doc = doc;
		m_files = new Hashtable<>();

		if(!checkDocumentSignature())
		{
			throw new SecurityException("Error checking file signature.");
		}
		m_bSignatureChecked = true;
	}

	public boolean signatureChecked()
	{
		return m_bSignatureChecked;
	}

	private boolean checkDocumentSignature()
	{
		try
		{
			IXmlNode xmlSignature = m_doc.getRootNode().SelectSingleNode("signature");
			String strAlgorithm = xmlSignature.getAttrValue("algorithm");
			Signature sig;
			String strSigAlgorithm;
			// Only these two values are accepted; any other algorithm makes the method return
			// false.
			if(strAlgorithm.equals("SHA1"))
			{
				strSigAlgorithm = "SHA1withRSA";
			}
			else if(strAlgorithm.equals("SHA256"))
			{
				strSigAlgorithm = "SHA256withRSA";
			}
			else
			{
				return false;
			}
			sig = Signature.getInstance(strSigAlgorithm);

			PublicKey publicKey = null;
			IXmlNode xmlCert = m_doc.getRootNode().SelectSingleNode("certinfo");
			if (xmlCert != null)
			{
				try
				{
					byte[] arrCertData = Base64.decode(xmlCert.getText());
					X509Certificate cert = X509Certificate.getInstance(arrCertData);
					// Only a certificate trusted for plugins (the app's or the maker's) is trusted, not any the document carries
					if (((IXoneAndroidApp) Utils.getApplicationContext()).getTrustedSigningCertificates()
							.contains(XOnePluginLoader.toHexFormattedString(MessageDigest.getInstance("SHA1").digest(cert.getEncoded()))))
						publicKey = cert.getPublicKey();
				}
				catch (Exception e) {}
			}

			// The list digest is always SHA-1, whatever the algorithm attribute says; with
			// SHA256withRSA, the signature covers a SHA-256 hash of this 20-byte digest.
			MessageDigest md = MessageDigest.getInstance("SHA1");

			//Resumen de fichero
			IXmlNode xmlFileList = m_doc.getRootNode().SelectSingleNode("filelist");
			IXmlNodeList xmlNodeList = xmlFileList.SelectNodes("file");

			for(int i = 0; i < xmlNodeList.count(); i++)
			{
				IXmlNode xmlFile = xmlNodeList.get(i);

				String strFileName = xmlFile.getAttrValue("name");
				String strFileHash = xmlFile.getAttrValue("hash-value");
				byte[] arrData = Base64.decode(strFileHash);

				// Decoded hashes are fed in document order, so reordering the file nodes changes
				// the digest and breaks verification.
				md.update(arrData);
				XoneFileInfo fileInfo = new XoneFileInfo();
				fileInfo.FileName = strFileName;
				fileInfo.FileHash = strFileHash;

				m_files.put(strFileName, fileInfo);
			}

			byte[] digest = md.digest();
			String strSignature = xmlSignature.getText();
			byte[] arrSignature = Base64.decode(strSignature);

			sig.initVerify(publicKey);
			sig.update(digest);

			return sig.verify(arrSignature);
		}
		catch (Exception e)
		{

		}
		return false;
	}

	public boolean checkFileIntegrity(String strFullPath, String strApp)
	{
		if(!strApp.endsWith("/"))
		{
			strApp += "/";
		}
		// For example, "/data/app1/scripts/a.js" with app "/data/app1" gives "scripts/a.js";
		// replace removes every occurrence of the prefix, not only the leading one.
		String strRelPath = strFullPath.replace(strApp, "");

		if(m_files.containsKey(strRelPath))
		{
			try
			{
				XoneFileInfo fileInfo = m_files.get(strRelPath);
				// A file is hashed once, so a change made after its first check is not detected.
				if(fileInfo.IsChecked)
				{
					return fileInfo.IsValid;
				}
				String strActualFileHash = generateFileHash(strApp + strRelPath);

				fileInfo.IsValid = strActualFileHash.equals(fileInfo.FileHash);
				fileInfo.IsChecked = true;
				return fileInfo.IsValid;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		// A file missing from the signed list is reported as invalid.
		return false;
	}

	private String generateFileHash(String strFileName) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA1");
		InputStream in = null;
		try
		{
			File f = new File(strFileName);
			in = new FileInputStream(f);

			byte buffer[] = new byte[16384];
			int r;
			do
			{
				r = in.read(buffer, 0, buffer.length);
				if(r > 0)
				{
					// A short read hashes only the first r bytes, so bytes left from an earlier
					// read are kept out of the hash.
					if(r < buffer.length)
					{
						md.update(Arrays.copyOf(buffer, r));
					}
					else
					{
						md.update(buffer);
					}
				}
			} while(r > 0);
		}
		finally
		{
			try
			{
				if(in != null)
					in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// The Base64 text has the same form as hash-value, so the caller compares strings
		// directly.
		return Base64.encodeBytes(md.digest());
	}

}
