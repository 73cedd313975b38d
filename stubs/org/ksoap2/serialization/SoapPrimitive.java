/*
 * Stand-in for kSOAP2 (org.ksoap2.serialization.SoapPrimitive), which is not served. A text value
 * read from a response; toString() gives the text. The field mInfo is the code's own addition to
 * the library: the property info the value came with, filled in by its users.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    protected String namespace;
    protected String name;
    protected String value;
    public PropertyInfo mInfo;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value;
    }
}
