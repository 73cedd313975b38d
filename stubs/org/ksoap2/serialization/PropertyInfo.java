/*
 * Stand-in for kSOAP2 (org.ksoap2.serialization.PropertyInfo), which is not served. Name, namespace,
 * type and value of one SoapObject property.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class<?> OBJECT_CLASS = new Object().getClass();

    public String name;
    public String namespace;
    public Object type = OBJECT_CLASS;
    public Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
