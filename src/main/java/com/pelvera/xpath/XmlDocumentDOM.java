/*
 * Parses an XML stream into a W3C DOM document and exposes its document element, wrapped as an
 * XmlNodeDOM, as the root node. Deserialize also stores the context, root path and translation
 * flag. LoadFile reads those fields to open further files, so it depends on Deserialize having run
 * first.
 */
package com.pelvera.xpath;

import android.content.Context;

import com.pelvera.android.utils.Utils;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlNode;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlDocumentDOM {
    /**
     * Starts at 1 and is never changed in this class.
     */
    private Integer m_nVersion = 1;
    private XmlNode m_root;

    public int getVersion() {return m_nVersion;}
    public XmlNode getRootNode() {return m_root;}
    public void setRootNode(XmlNode root) {m_root = root;}

    private String _rootPath;
    private boolean _useTranslation;
    private Context _context;

    /**
     * Joins the stored root path and the given name, lets LocalizationUtils pick the file
     * (locale-specific when translation is on), and returns an open stream that the caller must
     * close.
     */
    public InputStream LoadFile(String strFileName) throws Exception {
        File fileFormMap = new File(LocalizationUtils.getLocaleFileName(_context, _rootPath + strFileName, _useTranslation));
        return new FileInputStream(fileFormMap.getAbsolutePath());
    }

    /**
     * Returns 0 when parsing succeeds. Parser and I/O failures reach the caller as exceptions, and
     * in that case the fields set below are already updated but m_root is not.
     */
    public int Deserialize(Context contextParam, String rootPath, InputStream streamXmlFile, boolean useTranslation)
            throws IOException, ParserConfigurationException, SAXException {
        _rootPath = rootPath;
        _context = contextParam;
        _useTranslation = useTranslation;

        Document doc;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes element and attribute local names and URIs available from
            // the parsed nodes.
            dbf.setNamespaceAware(true);
            // Do not resolve external entities; ignored where the parser lacks these features
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();

            doc = docBuilder.parse(streamXmlFile);
        }finally{
            Utils.closeSafely((Closeable) null);
        }

        // The root element's "name" attribute becomes the root node's name.
        m_root = new XmlNodeDOM(doc,doc.getDocumentElement());
        return 0;
    }

}
