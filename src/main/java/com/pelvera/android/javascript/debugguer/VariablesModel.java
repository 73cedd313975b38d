/*
 * Builds a tree of script variables for the debugger and turns one level of it into JSON. The
 * constructor resolves a dotted id to a root node. children() reads the property ids of a node's
 * value through the debugger, sorts them, filters them with the scope's exclude and include lists,
 * and caches the result on the node. toJSON then emits those children with name, value, type and
 * parent path. Wrapped IXoneObject and IXoneApp values get an extra synthetic child, and a "props"
 * child lists the collection's properties instead of script ids.
 */
package com.pelvera.android.javascript.debugguer;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

import xone.utils.StringUtils;

public class VariablesModel {
    /**
     * Names of the synthetic children: index 0 is used under a wrapped IXoneObject, index 1 under
     * a wrapped IXoneApp.
     */
    private static final String[] cSpecials = { "props", "collections" };
    private static final String[] cNames = { " Name", " Value" };
    private static final VariableNode[] CHILDLESS = new VariableNode[0];
    /**
     * Ids hidden for each scope. This table and the two below are searched with
     * Arrays.binarySearch, so each array must stay in natural String order (uppercase before
     * lowercase) or lookups can miss.
     */
    private static final Hashtable<String, String[]> GLOBAL_SID_EXCLUDE = new Hashtable<String, String[]>() {
        {
            put("locals", new String[] {             });
            put("globals", new String[] {
                    "Infinity", "JSON", "Math", "NaN", "Namespace",
                    "QName", "StopIteration", "XML",
                    "XMLList", "codeScanner", "systemSettings",
                    "undefined"
            });
        }};
    /**
     * Scriptable properties with these class names are hidden unless their id is in the include
     * table.
     */
    private static final Hashtable<String, String[]> GLOBAL_CLASSNAME_EXCLUDE = new Hashtable<String, String[]>() {
        {
            put("locals", new String[] {
                    "Arguments", "Function", "JavaObject", "JavaPackage"
            });
            put("globals", new String[] {
                    "Arguments", "Function", "JavaObject", "JavaPackage"
            });
        }};
    /**
     * Ids that stay listed even when their class name is excluded, for example a global "self"
     * that wraps a Java object.
     */
    private static final Hashtable<String, String[]> GLOBAL_OBJECT_INCLUDE = new Hashtable<String, String[]>() {
        {
            put("locals", new String[] {             });
            put("globals", new String[] {
                    "appData", "err", "self"
            });
        }};

    private String scopeType;
    private int type;
    private Dim debugger;
    private VariableNode root;

    /**
     * Leaves debugger null, so every accessor that checks it reports an empty tree or a leaf.
     */
    public VariablesModel() { }

    public VariablesModel(Dim debugger, Object o) {

        this.debugger = debugger;
        root = new VariableNode(o, "this", 1, "");
    }

    public VariablesModel(Dim debugger, final Object o, String sId, String sScope, int iType) {

        this.debugger = debugger;
        // With an empty id, scopeType stays null, and children() then uses empty exclusion lists.
        if(TextUtils.isEmpty(sId)){
            root = new VariableNode(o, "this", 1, "");
        } else {
            this.type = iType;
            this.scopeType = sScope;
            String[] refs = null;
            // Only a dot after the first character splits the id. "a.b.c" reads property "a" and
            // then "b" from o, giving a root named "c" on that object with parent path "a.b"; ".a"
            // stays a single id.
            if(sId.indexOf('.')>0){
                refs = TextUtils.split(sId, "\\.");
            } else {
                refs = new String[]{sId};
            }
            StringBuilder sb = new StringBuilder();
            Object value = o;
            for(int i=0; i<refs.length-1; i++){
                if(sb.length()>0){
                    sb.append(".");
                }
                sb.append(refs[i]);
                value = debugger.getObjectProperty(value, refs[i]);
            }
            root = new VariableNode(value, refs[refs.length-1], 1, sb.toString());
        }
    }

    /**
     * Returns null when the model was built with the no-argument constructor.
     */
    public VariableNode getRoot() {

        if (debugger == null) {
            return null;
        }
        return root;
    }

    /**
     * Children are computed on the first request and then read from the node's cache.
     */
    public int getChildCount(Object node) {

        if (debugger == null) {
            return 0;
        }
        return children((VariableNode) node).length;
    }

    public Object getChild(Object node, int index) {

        if (debugger == null) {
            return null;
        }
        return children((VariableNode) node)[index];
    }

    public boolean isLeaf(Object nodeObj) {

        if (debugger == null) {
            return true;
        }
        return children((VariableNode) nodeObj).length == 0;
    }

    /**
     * Matches by identity, so the child must be a node taken from this model's children array, not
     * an equal copy.
     */
    public int getIndexOfChild(Object parentObj, Object childObj) {

        if (debugger == null) {
            return -1;
        }

        VariableNode parent = (VariableNode) parentObj;
        VariableNode child = (VariableNode) childObj;
        VariableNode[] children = children(parent);
        for (int i = 0; i != children.length; ++i) {
            if (children[i] == child) {
                return i;
            }
        }
        return -1;
    }

    public int getColumnCount() {

        return cNames.length;
    }

    public String getColumnName(int column) {

        return cNames[column];
    }

    public boolean isCellEditable(Object node, int column) {

        return column == 0;
    }

    public Object getValueAt(Object nodeObj, int column) {

        if (debugger == null) {
            return null;
        }
        VariableNode node = (VariableNode) nodeObj;
        String result = null;
        switch (column) {
            case 0:
                result = node.toString();
                break;

            case 1:
                try {
                    // If reading or converting the value throws, the exception message is shown as
                    // the value text.
                    result = debugger.objectToString(getValue(node));
                } catch (RuntimeException exc) {
                    result = exc.getMessage();
                }
                // If result is a multi-line string, escape all
                // control symbols to prevent multiple lines in tree table
                int end = result.length();
                StringBuilder buf = new StringBuilder(end + 1);
                for (int i = 0; i != end; ++i) {
                    char c = result.charAt(i);
                    if (!Character.isISOControl(c)) {
                        buf.append(c);
                    } else {
                        buf.append(' ');
                    }
                }
                result = buf.toString();
                break;
        }
        return result;
    }

    public void setValueAt(Object value, Object node, int column) {

    }

    /**
     * Adds a "props" child under a wrapped IXoneObject or a "collections" child under a wrapped
     * IXoneApp. Their preset empty value keeps toJSON from reading them as properties.
     */
    private void fixExtraChildren(Scriptable object, List<VariableNode> children, String sParent) {

        if (object.getClassName() == "JavaObject") {

            NativeJavaObject javaObject = (NativeJavaObject) object;

            if (javaObject.unwrap() instanceof IXoneObject) {
                VariableNode node = new VariableNode(object, cSpecials[0], 1, true, sParent, "");
                children.add(node);
            } else if (javaObject.unwrap() instanceof IXoneApp) {
                VariableNode node = new VariableNode(object, cSpecials[1], 1, true, sParent, "");
                children.add(node);
            }
        }
    }

    private VariableNode[] children(VariableNode nodeObj) {

        if (nodeObj.children != null) {
            return nodeObj.children;
        }
        List<VariableNode> list = new ArrayList<>();

        // Synthetic nodes are handled before any property lookup, and their list is not stored on
        // the node, so it is rebuilt on every call.
        if (checkIfSpecialValue(nodeObj)) {
            return getChildrenSpecialValue(nodeObj);
        }
        Object object = getValue(nodeObj);
        // Children record the full dotted path of this node: a root "c" with parent "a.b" gives
        // its children the parent "a.b.c", and a root with no parent gives just its own name.
        String sParent = TextUtils.isEmpty(nodeObj.parent)?nodeObj.toString():nodeObj.parent + "." + nodeObj.toString();
        Object[] ids = debugger.getObjectIds(object);
        if (ids == null || ids.length == 0) {
            return nodeObj.children = CHILDLESS;
        }

        // Sort IDs
        Arrays.sort(ids, new Comparator<Object>() {
            @Override
            public int compare(Object l, Object r) {
                // Strings come before integer indexes, strings compare without regard to case and
                // integers compare numerically, so ids [2, "b", "A", 0] sort to "A", "b", 0, 2.
                if (l instanceof String) {
                    if (r instanceof Integer) {
                        return -1;
                    }
                    return ((String) l).compareToIgnoreCase((String) r);
                }
                if (r instanceof String) {
                    return 1;
                }
                return ((Integer) l).intValue() - ((Integer) r).intValue();
            }
        });

        String[] sObjectInclude = scopeList(GLOBAL_OBJECT_INCLUDE, this.scopeType);
        String[] sClassNameExclude = scopeList(GLOBAL_CLASSNAME_EXCLUDE, this.scopeType);
        String[] sSidExclude = scopeList(GLOBAL_SID_EXCLUDE, this.scopeType);

        for (int i = 0; i != ids.length; i++) {
            String sObjectId = StringUtils.SafeToString(ids[i]);

            // Ids starting with "__" are always skipped; the id exclude list is checked only when
            // it has entries.
            if (!sObjectId.startsWith("__") &&
                (sSidExclude.length <= 0 ||
                        Arrays.binarySearch(sSidExclude, sObjectId) < 0)) {

                Object property = debugger.getObjectProperty(object, ids[i]);

                if (property != null && property instanceof Scriptable) {

                    String sClassName = ((Scriptable)property).getClassName();

                    // A Scriptable property is dropped when its class name is excluded and its id
                    // is not in the include list; in globals, a JavaObject named "self" stays
                    // while other JavaObject globals are dropped. Null and non-Scriptable
                    // properties are not dropped by this check.
                    if (sClassNameExclude.length > 0 &&
                        Arrays.binarySearch(sClassNameExclude, sClassName) >= 0 &&
                        Arrays.binarySearch(sObjectInclude, sObjectId) < 0) {

                        continue;
                    }
                }

                // Type 1 marks properties that are wrapped Java objects and 0 marks everything
                // else; toJSON sends it as "t".
                VariableNode node = new VariableNode(object, ids[i], property instanceof NativeJavaObject ? 1 : 0, sParent);
                list.add(node);
            }
        }

        // Synthetic children are appended after the sorted ids, so they always come last.
        if (object instanceof NativeJavaObject) {
            fixExtraChildren((NativeJavaObject) object, list, sParent);
        }

        nodeObj.children = list.toArray(new VariableNode[0]);
        return nodeObj.children;
    }

    /**
     * Returns an empty array, never null, for a null scope or a scope with no entry, so callers
     * can test the length directly.
     */
    private static String[] scopeList(Hashtable<String, String[]> table, String sScope) {

        String[] values = sScope == null ? null : table.get(sScope);
        return values != null ? values : new String[0];
    }

    /**
     * For a "props" node under a wrapped IXoneObject, lists each property of the owner collection
     * by position, with its value read directly from the object and a parent path ending in
     * ".props". An exception stops the loop but keeps the entries built so far. Every other node,
     * "collections" included, gets an empty array.
     */
    private VariableNode[] getChildrenSpecialValue(VariableNode nodeObj) {

        List<VariableNode> list = new ArrayList<>();

        if (nodeObj.object instanceof NativeJavaObject &&
            ((NativeJavaObject)nodeObj.object).getClassName() == "JavaObject") {

            if (((NativeJavaObject)nodeObj.object).unwrap() instanceof IXoneObject) {

                if (TextUtils.equals(nodeObj.toString(), cSpecials[0])) {

                    IXoneObject xoneObj = (IXoneObject)((NativeJavaObject)nodeObj.object).unwrap();

                    try {
                        int iCount = xoneObj.getOwnerCollection().getPropertyCount();
                        for (int iPosition = 0; iPosition < iCount; iPosition++) {
                            String sName = xoneObj.getOwnerCollection().PropertyName(iPosition);

                            VariableNode node = new VariableNode(nodeObj.object, sName, 0, false, nodeObj.parent + "." + nodeObj.toString(), xoneObj.GetPropertyValue(sName));
                            list.add(node);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return list.toArray(new VariableNode[0]);
                }

            } else if (((NativeJavaObject)nodeObj.object).unwrap() instanceof IXoneApp) {

                if (TextUtils.equals(nodeObj.toString(), cSpecials[1])) {

                }
            }
        }

        return list.toArray(new VariableNode[0]);
    }

    /**
     * True only for a synthetic name under its matching wrapped type: "props" for IXoneObject,
     * "collections" for IXoneApp.
     */
    private boolean checkIfSpecialValue(VariableNode nodeObj) {

        if (nodeObj.object instanceof NativeJavaObject &&
            ((NativeJavaObject)nodeObj.object).getClassName() == "JavaObject") {

            if (((NativeJavaObject) nodeObj.object).unwrap() instanceof IXoneObject) {

                return TextUtils.equals(nodeObj.toString(), cSpecials[0]);

            } else if (((NativeJavaObject) nodeObj.object).unwrap() instanceof IXoneApp) {

                return TextUtils.equals(nodeObj.toString(), cSpecials[1]);
            }
        }

        return false;
    }

    /**
     * A failed property read returns the string "undefined" instead of throwing.
     */
    public Object getValue(VariableNode node) {
        Object retValue;
        try {
            retValue = debugger.getObjectProperty(node.object, node.id);
        } catch (Exception ex) {
            retValue = "undefined";
        }

        return retValue;
    }

    public JSONObject toJSON() throws JSONException {

        return toJSON(getRoot());
    }

    /**
     * Emits only the direct children of the node, as {id: [{"n": name, "v": value, "t": type, "p":
     * parent path}, ...]} keyed by the node's id. Preset values are used as they are; all other
     * values go through the debugger's objectToString.
     */
    public JSONObject toJSON(VariableNode nodeObj) throws JSONException {

        JSONArray jsonReturn = new JSONArray();
        VariableNode[] children = children(nodeObj);

        for (VariableNode n: children) {
            if(n != null) {
                JSONObject item =
                        new JSONObject()
                                .put("n", n.toString())
                                .put("v", n.value != null ? n.value : debugger.objectToString(getValue(n)))
                                .put("t", n.type)
                                .put("p", n.parent);
                jsonReturn.put(item);
            }
        }

        return new JSONObject()
                    .put(nodeObj.id.toString(), jsonReturn);
    }
}
