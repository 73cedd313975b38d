package com.android.xone.statesaver;

import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

/**
 * XmlSerializer over the platform one (android.util.Xml) whose stream output goes through a
 * buffer, so the many small writes of a bundle reach the file in large blocks. flush() must be
 * called before the stream is closed.
 */
public class FastXmlSerializer implements XmlSerializer {

    /**
     * 8 KB blocks.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Each wrapper has its own platform serializer, and every call is passed straight to it.
     */
    private final XmlSerializer m_serializer = Xml.newSerializer();

    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException, IllegalArgumentException, IllegalStateException {
        // The buffer wraps the caller's stream and belongs to no one else. Closing os alone leaves
        // buffered bytes unwritten unless flush() has pushed them through.
        m_serializer.setOutput(new BufferedOutputStream(os, BUFFER_SIZE), encoding);
    }

    @Override
    public void setFeature(String name, boolean state) throws IllegalArgumentException, IllegalStateException {
        m_serializer.setFeature(name, state);
    }

    @Override
    public boolean getFeature(String name) {
        return m_serializer.getFeature(name);
    }

    @Override
    public void setProperty(String name, Object value) throws IllegalArgumentException, IllegalStateException {
        m_serializer.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return m_serializer.getProperty(name);
    }

    @Override
    public void setOutput(Writer writer) throws IOException, IllegalArgumentException, IllegalStateException {
        // Writer output goes to the serializer as it is, with no buffering added here.
        m_serializer.setOutput(writer);
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.startDocument(encoding, standalone);
    }

    @Override
    public void endDocument() throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.endDocument();
    }

    @Override
    public void setPrefix(String prefix, String namespace) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.setPrefix(prefix, namespace);
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) throws IllegalArgumentException {
        return m_serializer.getPrefix(namespace, generatePrefix);
    }

    @Override
    public int getDepth() {
        return m_serializer.getDepth();
    }

    @Override
    public String getNamespace() {
        return m_serializer.getNamespace();
    }

    @Override
    public String getName() {
        return m_serializer.getName();
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.startTag(namespace, name);
        // Returns the wrapper, not the inner serializer, so chained calls keep going through this
        // object. The other tag and text methods do the same.
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.attribute(namespace, name, value);
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.endTag(namespace, name);
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.text(text);
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.text(buf, start, len);
        return this;
    }

    @Override
    public void cdsect(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.cdsect(text);
    }

    @Override
    public void entityRef(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.entityRef(text);
    }

    @Override
    public void processingInstruction(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.processingInstruction(text);
    }

    @Override
    public void comment(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.comment(text);
    }

    @Override
    public void docdecl(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.docdecl(text);
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        m_serializer.ignorableWhitespace(text);
    }

    @Override
    public void flush() throws IOException {
        // Passes the flush on to the platform serializer, which writes its pending output into the
        // buffered stream.
        m_serializer.flush();
    }
}
