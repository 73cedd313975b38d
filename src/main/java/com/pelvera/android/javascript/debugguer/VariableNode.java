/*
 * Holds one entry of the variable tree: the object the property is read from, the property id, a
 * display type, the dotted path of its parent and an optional preset value, with a children array
 * that VariablesModel fills and caches.
 */
package com.pelvera.android.javascript.debugguer;

public class VariableNode {

    protected final Object object;
    protected final Object id;
    protected VariableNode[] children;
    /**
     * When set, VariablesModel.toJSON shows this value instead of reading the property through the
     * debugger.
     */
    protected Object value;
    protected final int type;
    protected final boolean special;
    protected final String parent;

    public VariableNode(Object object, Object id, int type, String parent) {

        this(object, id, type, false, parent);
    }

    public VariableNode(Object object, Object id, int type, boolean special, String parent) {

        this(object, id, type, special, parent, null);
    }

    public VariableNode(Object object, Object id, int type, boolean special, String parent, Object value) {

        this.object = object;
        this.id = id;
        this.type = type;
        this.special = special;
        this.value = value;
        this.parent = parent;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        if (id == null) {
            return "";
        }

        // An id that is not a String must be an Integer and is shown in brackets, so index 3
        // becomes "[3]".
        return id instanceof String ? (String) id : "[" + ((Integer) id).intValue() + "]";
    }
}
