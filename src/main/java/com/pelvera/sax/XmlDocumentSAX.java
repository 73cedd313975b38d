/*
 * Parses an XML stream with a SAX parser into a tree of XmlNodeSax nodes and keeps its root for
 * getRootNode. Deserialize stores the context, root path and translation flag, which LoadFile uses
 * during the parse to open included files. An element with an "ext-file" attribute is replaced by
 * the root of that file, which a fresh XmlDocumentSAX parses with the same settings. The inner
 * handler keeps the current node in _lastNode: startElement creates a child under it and descends,
 * and endElement stores the collected text and climbs back to the parent.
 */
package com.pelvera.sax;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.events.EventsList;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlDocument;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlDocumentSAX extends XmlDocument {

	/**
	 * These three fields are set by Deserialize before parsing starts, because LoadFile reads them
	 * while includes are being resolved.
	 */
	private String _rootPath;
	private Context _context;
	private boolean _useTranslation;

	/**
	 * SAX callbacks that build the node tree; one instance serves one parse.
	 */
	private class XoneXmlHandler extends DefaultHandler
	{

		private IXmlDocument _doc;
		
		private IXmlNode _lastNode = null;

		/**
		 * The first node created, which is the one made while _lastNode was still null.
		 */
		private IXmlNode _root;

		/**
		 * Only leaf elements get text: a child's startElement replaces this builder and its
		 * endElement nulls it, so the parent's endElement finds null.
		 */
		private StringBuilder _text;
		
		public XoneXmlHandler(XmlDocument doc)
		{
			super();
			_doc = doc;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void setDocumentLocator(Locator locator) 
		{

		}

		// External entities are never resolved
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			return new InputSource(new StringReader(""));
		}

		// Loads the file referenced by an "ext-file" attribute and attaches its root to the current node
		private IXmlNode getIncludeNode(String localName,String sFileName) throws SAXException
		{
			XmlDocumentSAX docNode = new XmlDocumentSAX();
			try {
				InputStream stream = LoadFile(sFileName);
				// The included file is parsed with this document's context, root path and
				// translation flag, so nested includes resolve against the same root.
				docNode.Deserialize(_context,_rootPath, stream,_useTranslation);
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Any load or parse failure is rethrown with only its message, which aborts the
				// outer parse.
				throw new SAXException(e.getMessage());
			} 
			IXmlNode nodeRet = docNode.getRootNode();
			// A root named "xml" is unwrapped to its first child; when it has no children, that
			// wrapper is returned without being attached to _lastNode.
			if (nodeRet.getName().equals("xml"))
			{
				if (nodeRet.getChildNodes().count()==0)
					return docNode.getRootNode();
				else
					nodeRet = nodeRet.getChildNodes().get(0);
			}
			// The node is attached under the current element and keyed by its "name" attribute
			// when that is non-empty; with no current element it becomes the document root.
			if (_lastNode!=null)
			{
				nodeRet.setParentNode(_lastNode);
				if (!nodeRet.attrExists("name") || TextUtils.isEmpty(nodeRet.getAttrValue("name")))
					_lastNode.addChild(nodeRet,localName,null,null);
				else
					_lastNode.addChild(nodeRet,localName,"name",nodeRet.getAttrValue("name"));
			}
			return nodeRet;
		}
		
		/**
		 * Returns the names of attributes that start with "on" and that
		 * EventsList.isEventAttribute accepts, or null rather than an empty list when there are
		 * none.
		 */
		private ArrayList<String> getEvents(Attributes attrs)
		{
			if(attrs==null || attrs.getLength()==0)
					return null;
			
			ArrayList<String> al=new ArrayList<String>();
			int len=attrs.getLength();
			for(int i=0;i<len;i++)
			{
				String attrName=attrs.getLocalName(i);
				if(attrName.startsWith("on") && EventsList.isEventAttribute(attrName))
					al.add(attrName);
			}
			
			if(al.size()==0)
			{
				return null;
			}
			
			return al;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			boolean bIsRoot=_lastNode==null;
			// In the include case, the element's other attributes are not copied; the included
			// node keeps its own.
			if(attributes.getIndex("ext-file")>=0)
			{
				_lastNode = getIncludeNode(localName,attributes.getValue(attributes.getIndex("ext-file")));
			}
			else
			{
				// A named element is registered with its parent under its "name" value and keeps
				// its event attribute list; an unnamed element gets no event list.
				if(Boolean.valueOf(!TextUtils.isEmpty(attributes.getValue("name"))))
					_lastNode = new XmlNodeSax(_doc,_lastNode,localName,"name",attributes.getValue("name"),getEvents(attributes));
				else
					_lastNode = new XmlNodeSax(_doc,_lastNode,localName);
				
				// The attributes are copied into a map because SAX only guarantees the Attributes
				// object for the length of this callback.
				_lastNode.setAttrs(new XoneAttributesImpl(attributes));
			}	
			if(bIsRoot)
				_root = _lastNode; 
			_text = new StringBuilder();
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (length > 5) {
				// Character data that arrives after a child has closed is dropped, because _text
				// is then null.
				if (_text!=null)
					_text.append(ch,start,length);
			}
			else
				if (_text!=null)
					_text.append(ch,start,length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (_text!=null)
			{
				_lastNode.setText(_text.toString());
				_text = null;
			}
			// After the root closes, _lastNode becomes the root's parent, which is null for a
			// parsed root.
			_lastNode = _lastNode.getParentNode();
		}

		public IXmlNode getRoot() {
			return _root;
		}

	}
	
	private IXmlNode m_root;
	public int getVersion() {
		return m_nVersion;
	}
	
	/**
	 * Starts at 1, and nothing in this class changes it.
	 */
	private Integer m_nVersion = 1; 
	
	public IXmlNode getRootNode()
	{
		return m_root;
	}
	
	public void setRootNode(IXmlNode node)
	{
		m_root = node;
	}
	
	@Override	
	public IXmlNode createNode(IXmlNode parent,String name)
	{
		return new XmlNodeSax(this,parent,name);
	}
	
	/**
	 * _rootPath and name are joined by plain concatenation, so _rootPath must end with its
	 * separator; LocalizationUtils chooses the actual file name according to the translation flag.
	 */
	public InputStream LoadFile(String name) throws Exception
	{
		File file = new File(LocalizationUtils.getLocaleFileName(_context,_rootPath + name,_useTranslation));
		return new FileInputStream(file.getAbsolutePath());
	}
	
	/**
	 * Returns 0 on every path; failures surface only as exceptions.
	 */
	@Override
	public int Deserialize(Context context,String rootPath, InputStream source,boolean useTranslationLayer) throws ParserConfigurationException, SAXException, IOException
	{
		// First, create a new SAXParserFactory and generate a SAXParser from
		// the factory.
		SAXParserFactory spf = SAXParserFactory.newInstance();

		_rootPath = rootPath;
		_context = context;
		_useTranslation = useTranslationLayer;
		SAXParser sp = spf.newSAXParser();
		XoneXmlHandler xoneXmlHandler = new XoneXmlHandler(this);		
		
		InputStreamReader isr  = null;
		try
		{
			// The encoding comes from the inherited getXmlEncoding and is used both to decode the
			// reader and to declare it on the InputSource.
			String encoding = getXmlEncoding(source);
			isr = new InputStreamReader(source, Charset.forName(encoding));
			InputSource is = new InputSource(isr);
			is.setEncoding(encoding);
			sp.parse(is, xoneXmlHandler);
		}
		finally
		{
			// Closing the reader also closes source.
			Utils.closeSafely(isr);
		}
		// This line runs only when parsing succeeds; if parsing throws, m_root keeps its previous
		// value.
		m_root = xoneXmlHandler.getRoot();
		return 0;
	}
}
