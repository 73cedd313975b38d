package com.pelvera.xml;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlDocument;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.pull.XmlDocumentPull;
import com.pelvera.sax.XmlDocumentSAX;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for Xml document manipulation
 */
public abstract class XmlDocument implements IXmlDocument
{
	private final static String DEFAULT_CHARSET  = "UTF-8";
	private final static String XML_START_MARK  = "<?xml ";
	public static final String REGEX_MATCH_ENCODING = "^<\\?xml.+?encoding\\s*=\\s*[\"']([^\"']+)[\"'].*?\\?>";

	/** Returns a specific type of {@link XmlDocument} object.
	 * <br/> The abstract class {@link XmlDocument} cannot be instantiated by its own.
	 * <br/> An example of how to acquire a usable {@link XmlDocument} object:
	 * <blockquote><pre>
	 *  XmlDocument xmlDocument = XmlDocument.getInstance();
	 * </pre></blockquote>
	 * @see XmlDocumentPull#XmlDocumentPull()
	 * 
	 * @return {@link XmlDocument} object.
	 */
	public static <T extends XmlDocument> T getInstance()
	{
		return (T) (new XmlDocumentPull());
	}

	/** Returns the {@link XmlDocument} implementation named by sType ("pull" or "sax").
	 * <br/> The abstract class {@link XmlDocument} cannot be instantiated by its own.
	 * <br/> An example of how to acquire a usable {@link XmlDocument} object:
	 * <blockquote><pre>
	 *  XmlDocument xmlDocument = XmlDocument.getInstance("pull");
	 * </pre></blockquote>
	 * @see XmlDocumentPull#XmlDocumentPull()
	 * 
	 * @return {@link XmlDocument} object, or null for an unknown type name.
	 */
	public static <T extends XmlDocument> T getInstance(String sType)
	{
        if (sType.equals("pull") )
        	return (T) (new XmlDocumentPull());
        else if (sType.equals("sax") )
        	return (T) (new XmlDocumentSAX());
        else 
        	return null;
     }
	
	public static <T extends XmlDocument> T getInstance(Class<T> cType)
	{
        // Classes are compared by identity, so subclasses of either implementation give null.
        if (cType==XmlDocumentPull.class )
        	return (T) (new XmlDocumentPull());
        else if (cType==XmlDocumentSAX.class )
        	return (T) (new XmlDocumentSAX());
        else 
        	return null;
     }	
	
	public abstract IXmlNode createNode(IXmlNode parent, String sName);
	
	public abstract int Deserialize(Context context, String sType,
			InputStream istr, boolean bValidate) throws XmlPullParserException, IOException, ParserConfigurationException, SAXException;

    public abstract IXmlNode getRootNode();
    public abstract void setRootNode(IXmlNode newRootNode);

    /**
     * Returns xml file encoding as in <?xml ... encoding='value' ?> header
     */
	protected static String getXmlEncoding(InputStream aStream) throws IOException
	{
		try
        {
        	// The reader uses the platform charset, which is enough to read the ASCII declaration;
        	// its buffering can read past the header, which is why the stream is rewound
        	// afterwards.
        	InputStreamReader isr = new InputStreamReader(aStream);
        	BufferedReader br = new BufferedReader(isr);
        
        	String line;
            Pattern regex = Pattern.compile(REGEX_MATCH_ENCODING);
        	while ((line = br.readLine()) != null)
        	{
        		// Leading blank lines are skipped; any other first content means there is no
        		// declaration and the default applies.
        		if (line.trim().startsWith(XML_START_MARK))
        		{
        			Matcher m = regex.matcher(line);
        			// find() needs only the declaration at the start of the line, so other
        			// content after "?>" on the same line does not prevent a match.
        			if (m.find())
        			{
        				String sEncoding = m.group(1);
        				if (!TextUtils.isEmpty(sEncoding))
        					return sEncoding.toUpperCase(Locale.ROOT);
        			}
        		}
        		else if (line.trim().length() > 0)
        			return DEFAULT_CHARSET;
        	}	
	    	return DEFAULT_CHARSET;
        } finally
        {
        	// reset to initial position
        	resetInputStream(aStream);
        }	 	
	}
	
	protected static void resetInputStream(InputStream aStream) throws IOException
	{
		// File streams are rewound through their channel, which needs no mark.
		if (aStream instanceof FileInputStream) 
		{
			FileChannel thisChannel = ((FileInputStream) aStream).getChannel();             
			thisChannel.position(0);                       
		} else 
		{
			// Other streams need a mark set by the caller before this read; without mark support
			// reset() throws IOException after the debug log.
			if (!aStream.markSupported())                          
	            Utils.DebugLog("XoneAndroidFramework", "XmlDocument.getXmlEncoding(): Marks are not supported on " + aStream.getClass().getName());
			aStream.reset();                                
		}		
	}
}
