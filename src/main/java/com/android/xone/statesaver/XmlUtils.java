package com.android.xone.statesaver;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes and reads the values of a bundle map as XML, one element per value with its key in the
 * name attribute: null, string (as text), int, long, double and boolean (in a value attribute),
 * and arrays of those (an -array element with num and one item per entry, null for a null
 * string). Any other value goes to the caller's callback.
 */
public class XmlUtils
{
    private static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";
    private static final String ATTR_NUM = "num";
    private static final String TAG_NULL = "null";
    private static final String TAG_ITEM = "item";
    /**
     * For example, an int[] is written as an int-array element.
     */
    private static final String ARRAY_SUFFIX = "-array";

    /**
     * Value types by tag, the first one being string; arrays use the element type at the same
     * index.
     */
    private static final List<String> TAGS = Arrays.asList("string", "int", "long", "double", "boolean");
    /**
     * All three lists line up with TAGS by index, and parseValue's case numbers depend on that
     * order. TYPES holds boxed classes, while ARRAY_TYPES holds primitive ones, so int[] matches
     * but Integer[] does not.
     */
    private static final List<Class<?>> TYPES = Arrays.<Class<?>>asList(String.class, Integer.class, Long.class, Double.class, Boolean.class);
    private static final List<Class<?>> ARRAY_TYPES = Arrays.<Class<?>>asList(String.class, int.class, long.class, double.class, boolean.class);

    public interface WriteMapCallback
    {
        /**
         * Writes a value of a type XmlUtils does not know, with its key.
         */
        void writeUnknownObject(Object v, String name, XmlSerializer out)
                throws XmlPullParserException, IOException;
    }

    public interface ReadMapCallback
    {
        /**
         * Reads the value whose start tag the parser is on, and leaves the parser on its end tag.
         */
        Object readThisUnknownObjectXml(XmlPullParser in, String tag)
                throws XmlPullParserException, IOException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException;
    }

    /**
     * Writes the entries only; the caller writes any enclosing element.
     */
    public static void writeMapXml(Map<String, ?> map, XmlSerializer out, WriteMapCallback callback)
            throws XmlPullParserException, IOException
    {
        if (map == null)
            return;

        for (Map.Entry<String, ?> entry : map.entrySet())
            writeValueXml(entry.getValue(), entry.getKey(), out, callback);
    }

    private static void writeValueXml(Object value, String sName, XmlSerializer out, WriteMapCallback callback)
            throws XmlPullParserException, IOException
    {
        final String sTag;
        if (value == null)
            sTag = TAG_NULL;
        else if (value.getClass().isArray() && ARRAY_TYPES.contains(value.getClass().getComponentType()))
            sTag = TAGS.get(ARRAY_TYPES.indexOf(value.getClass().getComponentType())) + ARRAY_SUFFIX;
        else if (TYPES.contains(value.getClass()))
            sTag = TAGS.get(TYPES.indexOf(value.getClass()));
        else if (callback != null) {
            // The callback writes the whole element, including the name.
            callback.writeUnknownObject(value, sName, out);
            return;
        }
        else
            throw new XmlPullParserException("writeValueXml: unable to write value " + value);

        out.startTag(null, sTag);
        // With a null name the attribute is left out, and the value reads back under a null key.
        if (sName != null)
            out.attribute(null, ATTR_NAME, sName);

        // An empty string gives an element with no text, which reads back as "".
        if (value instanceof String)
            out.text((String) value);
        else if (value != null && value.getClass().isArray()) {
            final int nLength = Array.getLength(value);
            out.attribute(null, ATTR_NUM, Integer.toString(nLength));
            for (int i = 0; i < nLength; i++) {
                final Object item = Array.get(value, i);
                // Only String arrays can hold null items. Primitive items are written with
                // toString, which the matching valueOf in parseValue reads back.
                final String sItemTag = item == null ? TAG_NULL : TAG_ITEM;
                out.startTag(null, sItemTag);
                if (item != null)
                    out.attribute(null, ATTR_VALUE, item.toString());
                out.endTag(null, sItemTag);
            }
        }
        else if (value != null)
            out.attribute(null, ATTR_VALUE, value.toString());

        out.endTag(null, sTag);
    }

    /**
     * Reads values until the end tag endTag and returns them by key, with the parser left on that
     * end tag. name receives the key of the last value read. With a null endTag the map ends with
     * the document.
     */
    public static HashMap<String, Object> readThisMapXml(XmlPullParser in, String endTag, String[] name, ReadMapCallback callback)
            throws XmlPullParserException, IOException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException
    {
        final HashMap<String, Object> map = new HashMap<>();
        int nEventType = in.getEventType();
        do {
            // name must have at least one element; the value reader sets name[0] before the put
            // uses it.
            if (nEventType == XmlPullParser.START_TAG) {
                final Object value = readThisValueXml(in, name, callback);
                map.put(name[0], value);
            }
            else if (nEventType == XmlPullParser.END_TAG) {
                // With a null endTag, any end tag met at this level throws.
                if (in.getName().equals(endTag))
                    return map;
                throw new XmlPullParserException("Expected " + endTag + " end tag at: " + in.getName());
            }
            // The value reader stops on the value's own end tag, so next() moves past it.
            nEventType = in.next();
        } while (nEventType != XmlPullParser.END_DOCUMENT);

        if (endTag == null)
            return map;
        throw new XmlPullParserException("Document ended before " + endTag + " end tag");
    }

    /**
     * Reads the value whose start tag the parser is on and leaves the parser on its end tag.
     */
    private static Object readThisValueXml(XmlPullParser in, String[] name, ReadMapCallback callback)
            throws XmlPullParserException, IOException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException
    {
        final String sName = in.getAttributeValue(null, ATTR_NAME);
        final String sTag = in.getName();
        final boolean bArray = sTag.endsWith(ARRAY_SUFFIX);
        // For example, "int-array" becomes "int", which is index 1. "null" is not in TAGS and
        // gives -1.
        final int nType = TAGS.indexOf(bArray ? sTag.substring(0, sTag.length() - ARRAY_SUFFIX.length()) : sTag);
        Object value = null;

        // A null element has type -1 but is still handled here, with a value of null.
        if (nType < 0 && !TAG_NULL.equals(sTag)) {
            if (callback == null)
                throw new XmlPullParserException("Unknown tag: " + sTag);
            value = callback.readThisUnknownObjectXml(in, sTag);
            name[0] = sName;
            return value;
        }

        if (bArray)
            value = Array.newInstance(ARRAY_TYPES.get(nType), Integer.parseInt(in.getAttributeValue(null, ATTR_NUM)));
        else if (nType > 0)
            value = parseValue(nType, in.getAttributeValue(null, ATTR_VALUE));

        // Up to the end tag: the text of a string, the items of an array
        final StringBuilder sbText = new StringBuilder();
        int nIndex = 0;
        while (true) {
            final int nEventType = in.next();
            if (nEventType == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("Document ended before " + sTag + " end tag");
            if (nEventType == XmlPullParser.END_TAG && sTag.equals(in.getName()))
                break;
            if (nEventType == XmlPullParser.TEXT)
                sbText.append(in.getText());
            else if (nEventType == XmlPullParser.START_TAG && bArray) {
                // A null item still advances the index, so its slot keeps null, 0 or false. More
                // items than num throw ArrayIndexOutOfBoundsException.
                if (TAG_ITEM.equals(in.getName()))
                    Array.set(value, nIndex, parseValue(nType, in.getAttributeValue(null, ATTR_VALUE)));
                nIndex++;
            }
        }

        // Text that arrives in several TEXT events is joined into one string.
        if (nType == 0 && !bArray)
            value = sbText.toString();
        name[0] = sName;
        return value;
    }

    /**
     * nType is the TAGS index. Boolean.valueOf gives false for anything but "true" in any case,
     * while a missing or malformed number throws NumberFormatException.
     */
    private static Object parseValue(int nType, String sValue)
    {
        switch (nType) {
            case 1:
                return Integer.valueOf(sValue);
            case 2:
                return Long.valueOf(sValue);
            case 3:
                return Double.valueOf(sValue);
            case 4:
                return Boolean.valueOf(sValue);
            default:
                return sValue;
        }
    }
}
