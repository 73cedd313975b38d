/*
 * Builds a tree of XmlNodePull nodes from an XML stream with an XmlPullParser. Deserialize stores
 * the base path, context and translation flag, skips a leading byte order mark and then runs
 * parse. parse feeds each token to the inner handler, which tracks the open element, collects text
 * and takes the first start tag as the root. An element with an ext-file attribute is replaced by
 * the tree of another file, which a fresh instance loads through LoadFile and deserializes with
 * the same base path and flag. That tree is then hung under the current node.
 */
package com.pelvera.pull;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.events.EventsList;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlDocument;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlDocumentPull extends XmlDocument
{
    public int getVersion()
    {
        return m_nVersion;
    }

    @SuppressWarnings("unused")
    public XmlDocumentPull() 
    {

    }
    
    private Context _context;

    @Override
    public IXmlNode getRootNode()
    {
        return _root; 
    }
    
    @Override
    public void setRootNode(IXmlNode node)
    {
        _root = node;
    }

    @Override
    public IXmlNode createNode(IXmlNode parent, String name)
    {
        return new XmlNodePull (this, parent, name);
    }
    
    /**
     * The file name is appended to the base path and passed through LocalizationUtils with the
     * translation flag. This means Deserialize must already have set _rootPath, _context and
     * _useTranslation.
     */
    public FileInputStream LoadFile(String fileName) throws FileNotFoundException
    {
        FileInputStream is = null;
        File file = new File(LocalizationUtils.getLocaleFileName(_context, _rootPath + fileName, _useTranslation));
        is = new FileInputStream(file);
        
        return is;
    }

    /**
     * Encodes the BOM character with the default charset and compares the stream's first bytes
     * with it. On a match those bytes stay consumed. On a mismatch resetInputStream is called to
     * go back to the mark.
     */
    private static void skipByteOrderMarkIfPresent(InputStream inputStream) throws IOException
    {
        String strBOM = "\uFEFF";
        final byte[] byteBOM = strBOM.getBytes();
        byte[] buffer = new byte[byteBOM.length];
        inputStream.mark(1);
        if (inputStream.read(buffer) == -1)
        {
            // An empty stream stops here with EOFException, before any parser is created.
            throw new EOFException("End of input stream reached");
        }
        if (!Arrays.equals(buffer, byteBOM))
        {
            resetInputStream(inputStream);
        }
    }

    private IXmlNode _root;
    private String _rootPath;
    private Integer m_nVersion = 1;
    private boolean  _useTranslation;

    /**
     * Receives parse callbacks in SAX style. _lastNode is the innermost open element: startElement
     * descends into a new node and endElement climbs back to its parent.
     */
    private class private_handler
    {

        private XmlDocument doc;
        private StringBuilder _text;
        private IXmlNode _root;
        private IXmlNode _lastNode = null;

        private private_handler(XmlDocument doc)
        {
            this.doc = doc;
        }

        /**
         * Deserializes the named file into a separate document. If that document's root is named
         * "xml", its first child is embedded instead. When the xml root has no children, it is
         * returned without being attached. The embedded node is keyed in the current node by its
         * non-empty name attribute when it has one. Because the result becomes _lastNode, later
         * child elements of the ext-file element are added under the included node.
         */
        private IXmlNode getIncludeNode(String node, String fileName) throws IOException,  XmlPullParserException
        {
            XmlDocumentPull doc = new XmlDocumentPull();
            FileInputStream fileInputStream = LoadFile(fileName);

            try
            {
                // The nested load reuses this document's context, base path and translation flag,
                // so nested includes resolve against the same base path.
                doc.Deserialize(_context, _rootPath, fileInputStream, _useTranslation);
            }
            finally
            {
                // The stream is closed in finally, so it is closed even when the included file
                // fails to parse.
                Utils.closeSafely(fileInputStream);
            }
            
            IXmlNode node2embed = doc.getRootNode();

            if (node2embed.getName().equals("xml"))
            {
                IXmlNode root = doc.getRootNode();
                int nChilds = root.getChildNodes().count();
                if (nChilds == 0)
                    return doc.getRootNode();
                else
                    node2embed = root.getChildNodes().get(0);
            }
            
            // When ext-file is on the outermost element, no node is open yet. The included node
            // then stays unattached and becomes the root.
            if (_lastNode != null)
            {
                node2embed.setParentNode(_lastNode);
                
                if ((node2embed.attrExists("name")) &&
                        !TextUtils.isEmpty(node2embed.getAttrValue("name")))
                {
                    _lastNode.addChild(node2embed, node, "name", node2embed.getAttrValue("name"));
                }
                else
                {
                    _lastNode.addChild(node2embed, node, null, null);
                }
            }

            return node2embed;
        }

        /**
         * Collects the names of attributes that start with "on" and that EventsList accepts as
         * events. For example, "name" is skipped by the prefix test. Returns null rather than an
         * empty list when none qualify.
         */
        @Nullable
        private ArrayList<String>  getEvents (Attributes attrs)
        {
            if (attrs == null || attrs.getLength() <= 0)
                return null;

            ArrayList<String> lstEvents = new ArrayList<String>();
            int nLength = attrs.getLength();

            for (int i=0; i<nLength; i++)
            {
                String attrName = attrs.getLocalName(i);
                
                if (!attrName.startsWith("on"))
                    continue;

                if (EventsList.isEventAttribute(attrName))
                    lstEvents.add(attrName);
            }

            if (lstEvents.size() == 0)
                return null;

            return lstEvents;
        }

        public void startElement(String name,
                                 XoneAttributesImpl attrs)
                throws IOException, XmlPullParserException
        {
            //Enter only once
            boolean bRootNode = _lastNode == null;
            // getIndex returns -1 when the attribute is absent, so only elements that carry
            // ext-file are treated as includes.
            if (attrs.getIndex("ext-file") >= 0)
            {
                _lastNode = getIncludeNode(name, attrs.getValue(attrs.getIndex("ext-file")));
            }
            else
            {
                // A non-empty name attribute registers the node in its parent under that name, and
                // only such named nodes receive their event attribute list.
                if (!TextUtils.isEmpty(attrs.getValue("name")))
                {
                    _lastNode = new XmlNodePull(doc, _lastNode, name, "name", attrs.getValue("name"), getEvents(attrs));
                }
                else
                {
                    _lastNode = new XmlNodePull(doc, _lastNode, name);
                }
    
                // Attributes are copied only onto ordinary nodes. An included node keeps its own
                // attributes, not those of the ext-file element.
                _lastNode.setAttrs(attrs);
            }

            // _lastNode is null only before the first element opens, so the root is set once.
            if (bRootNode)
                _root = _lastNode;

            // A fresh buffer at every start tag discards text gathered for the parent so far.
            // endElement clears it, so only elements with no child elements get text.
            _text = new StringBuilder();
        }
        

        public void startDocument()
        {

        }

        public void endElement()
        {
            if (_text != null)
            {
                _lastNode.setText(_text.toString());
                _text = null;
            }

            // For an included node, the parent is the node it was attached under, so the tree walk
            // resumes in the right place.
            _lastNode = _lastNode.getParentNode();
        }

        public void characters(String str)
        {

            // Only text containing "Contrase" after its first character has any literal "&gt;"
            // turned into ">".
            if (str.indexOf("Contrase") > 0)
            {
                str = str.replace("&gt;", ">");
            }

            // Text that arrives while no leaf element is collecting, such as text after a child's
            // end tag, is dropped.
            if (_text != null)
                _text.append(str);
        }

        public IXmlNode getRoot()
        {
            return _root;
        }
    }

    @Override
    public int Deserialize(Context context, String strUrl, InputStream fileInputStream, boolean translate) throws XmlPullParserException, IOException
    {
        _rootPath = strUrl;
        _context = context;
        _useTranslation = translate;

        // The handler gets this document, so every node it creates refers back here.
        private_handler handler = new private_handler(this);

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespace awareness on, getName and the attribute names are local names without
        // prefixes.
        factory.setNamespaceAware (true);
        XmlPullParser parser = factory.newPullParser();

        skipByteOrderMarkIfPresent(fileInputStream);

        parser.setInput(fileInputStream, getXmlEncoding(fileInputStream));
        parse(parser, handler);

        // The root stays null if the stream holds no element.
        _root = handler.getRoot();

        // Always returns 0. Failures surface only as the declared exceptions.
        return 0;
    }

    /**
     * nextToken is used instead of next, so TEXT, CDSECT and ENTITY_REF arrive as separate events
     * and are all appended as text.
     */
    private void parse(final XmlPullParser parser, private_handler handler) throws XmlPullParserException, IOException
    {
        // process the XML
        int eventType;
        // The current event is read first and the parser advances at the end of each pass. Other
        // token types, such as comments or ignorable whitespace, fall through the switch
        // unhandled.
        while ((eventType = parser.getEventType ()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:

                    handler.startDocument();
                    break;
                case XmlPullParser.START_TAG:
                    String strName = parser.getName();

                    // Attributes are copied into a map immediately, because the parser exposes
                    // them only while it sits on this START_TAG.
                    handler.startElement(strName, new XoneAttributesImpl(parser));

                    break;
                case XmlPullParser.END_TAG:

                    handler.endElement();

                    break;

                case XmlPullParser.TEXT:
                case XmlPullParser.CDSECT:
                case XmlPullParser.ENTITY_REF:
                    handler.characters(parser.getText());
                    break;
            }
            parser.nextToken ();
        }
    }
}
