/*
 * Stand-in for kSOAP2 (org.ksoap2.serialization.SoapSerializationEnvelope), which is not served.
 * Writes a SoapObject body in SOAP encoding (xsi:type attributes, arrays for Vectors) and reads a
 * response body back into SoapObject/SoapPrimitive/Vector trees. getResponseSoaDB() is the code's
 * own addition to the library: the response body's content, or the SOAP fault as an IOException.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String ANY_TYPE_LABEL = "anyType";
    private static final String ARRAY_MAPPING_NAME = "Array";
    private static final String ARRAY_TYPE_LABEL = "arrayType";
    private static final String ITEM_LABEL = "item";
    private static final String ID_LABEL = "id";
    private static final String ROOT_LABEL = "root";
    private static final String TYPE_LABEL = "type";
    private static final String NIL_LABEL = "nil";
    private static final String NULL_LABEL = "null";

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * Null for an empty response, the only value when there is one, otherwise a Vector of all.
     */
    public Object getResponseSoaDB() throws IOException {
        if (!(bodyIn instanceof SoapObject))
            return bodyIn;
        SoapObject body = (SoapObject) bodyIn;
        if ("Fault".equals(body.getName()) && env.equals(body.getNamespace()))
            throw new IOException("SOAP fault: " + body);
        int nCount = body.getPropertyCount();
        if (nCount == 0)
            return null;
        if (nCount == 1)
            return body.getProperty(0);
        Vector<Object> lstValues = new Vector<>();
        for (int i = 0; i < nCount; i++)
            lstValues.addElement(body.getProperty(i));
        return lstValues;
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            // Unlike kSOAP2, id and href attributes are not read here, so multi-ref values are not
            // joined up. An element carrying only an href becomes an empty SoapObject.
            String sRoot = parser.getAttributeValue(enc, ROOT_LABEL);
            Object o = read(parser, parser.getNamespace(), parser.getName());
            if ("1".equals(sRoot) || bodyIn == null)
                bodyIn = o;
            parser.nextTag();
        }
    }

    /**
     * Reads the element the parser is on and leaves the parser on its end tag. Text becomes a
     * SoapPrimitive, child elements a SoapObject, an encoded array a Vector, nil null.
     */
    private Object read(XmlPullParser parser, String sTypeNamespace, String sTypeName) throws IOException, XmlPullParserException {
        String sName = parser.getName();
        String sNamespace = parser.getNamespace();
        String sNil = parser.getAttributeValue(xsi, NIL_LABEL);
        if (sNil == null)
            sNil = parser.getAttributeValue(xsi, NULL_LABEL);
        if ("true".equals(sNil) || "1".equals(sNil)) {
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, sNamespace, sName);
            return null;
        }
        // kSOAP2 would build a class registered by addMapping for this type. The stub has no
        // mappings, so every value stays a SoapPrimitive, SoapObject or Vector.
        String sType = parser.getAttributeValue(xsi, TYPE_LABEL);
        if (sType != null) {
            int nCut = sType.indexOf(':');
            sTypeName = sType.substring(nCut + 1);
            sTypeNamespace = parser.getNamespace(nCut == -1 ? "" : sType.substring(0, nCut));
        }
        if (parser.getAttributeValue(enc, ARRAY_TYPE_LABEL) != null) {
            Vector<Object> lstItems = new Vector<>();
            parser.nextTag();
            while (parser.getEventType() == XmlPullParser.START_TAG) {
                lstItems.addElement(read(parser, xsd, ANY_TYPE_LABEL));
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, sNamespace, sName);
            return lstItems;
        }

        Object result = null;
        String sText = null;
        parser.next();
        if (parser.getEventType() == XmlPullParser.TEXT) {
            sText = parser.getText();
            result = new SoapPrimitive(sTypeNamespace, sTypeName, sText);
            parser.next();
        } else if (parser.getEventType() == XmlPullParser.END_TAG) {
            result = new SoapObject(sTypeNamespace, sTypeName);
        }
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            if (sText != null && sText.trim().length() != 0)
                throw new IOException("Malformed input: Mixed content");
            SoapObject so = new SoapObject(sTypeNamespace, sTypeName);
            while (parser.getEventType() != XmlPullParser.END_TAG) {
                so.addProperty(parser.getName(), read(parser, xsd, ANY_TYPE_LABEL));
                parser.nextTag();
            }
            result = so;
        }
        parser.require(XmlPullParser.END_TAG, sNamespace, sName);
        return result;
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut == null)
            return;
        SoapObject body = (SoapObject) bodyOut;
        writer.startTag(body.getNamespace(), body.getName());
        writer.attribute(null, ID_LABEL, "o0");
        writer.attribute(enc, ROOT_LABEL, "1");
        writeObjectBody(writer, body);
        writer.endTag(body.getNamespace(), body.getName());
    }

    /**
     * Writes one element per property; a nested SoapObject takes its own name and namespace where
     * the property gives none.
     */
    public void writeObjectBody(XmlSerializer writer, SoapObject obj) throws IOException {
        for (int i = 0, nCount = obj.getPropertyCount(); i < nCount; i++) {
            PropertyInfo info = obj.getPropertyInfo(i);
            if (info.value instanceof SoapObject) {
                SoapObject nested = (SoapObject) info.value;
                String sName = info.name != null && info.name.length() > 0 ? info.name : nested.getName();
                String sNamespace = info.namespace != null && info.namespace.length() > 0 ? info.namespace : nested.getNamespace();
                writer.startTag(sNamespace, sName);
                writer.attribute(xsi, TYPE_LABEL, writer.getPrefix(nested.getNamespace(), true) + ":" + nested.getName());
                writeObjectBody(writer, nested);
                writer.endTag(sNamespace, sName);
            } else {
                writer.startTag(info.namespace, info.name);
                writeProperty(writer, info.value);
                writer.endTag(info.namespace, info.name);
            }
        }
    }

    private void writeProperty(XmlSerializer writer, Object value) throws IOException {
        if (value == null) {
            writer.attribute(xsi, version >= VER12 ? NIL_LABEL : NULL_LABEL, "true");
            return;
        }
        String[] qName = getInfo(value);
        // Always written here. kSOAP2 leaves xsi:type out when implicitTypes is set, a switch this
        // stub does not offer.
        writer.attribute(xsi, TYPE_LABEL, writer.getPrefix(qName[0], true) + ":" + qName[1]);
        if (value instanceof SoapObject) {
            writeObjectBody(writer, (SoapObject) value);
        } else if (value instanceof Vector) {
            Vector<?> lstItems = (Vector<?>) value;
            writer.attribute(enc, ARRAY_TYPE_LABEL, writer.getPrefix(xsd, true) + ":" + ANY_TYPE_LABEL + "[" + lstItems.size() + "]");
            for (Object item : lstItems) {
                writer.startTag(null, ITEM_LABEL);
                writeProperty(writer, item);
                writer.endTag(null, ITEM_LABEL);
            }
        } else {
            writer.text(value.toString());
        }
    }

    /**
     * Namespace and name of the xsi:type written for a value.
     */
    private String[] getInfo(Object value) {
        if (value instanceof SoapObject)
            return new String[]{((SoapObject) value).getNamespace(), ((SoapObject) value).getName()};
        if (value instanceof SoapPrimitive)
            return new String[]{((SoapPrimitive) value).getNamespace(), ((SoapPrimitive) value).getName()};
        if (value instanceof Vector)
            return new String[]{enc, ARRAY_MAPPING_NAME};
        if (value instanceof String)
            return new String[]{xsd, "string"};
        if (value instanceof Integer)
            return new String[]{xsd, "int"};
        if (value instanceof Long)
            return new String[]{xsd, "long"};
        if (value instanceof Boolean)
            return new String[]{xsd, "boolean"};
        return new String[]{xsd, ANY_TYPE_LABEL};
    }
}
