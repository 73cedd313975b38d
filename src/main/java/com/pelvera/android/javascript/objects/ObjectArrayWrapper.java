/*
 * A growable list exposed to scripts under the class name ObjectArray. push and add append, and
 * pop removes from the end, so it can serve as a stack.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.annotations.ScriptAllowed;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.ScriptableObject;

public class ObjectArrayWrapper extends ScriptableObject {
    private List<Object> mWrapper;

    /**
     * The name scripts see for this type, returned by getClassName.
     */
    private static String NAME = "ObjectArray";

    public ObjectArrayWrapper() {
        mWrapper = new ArrayList<>();
    }

    public ObjectArrayWrapper(int capacity) {
        mWrapper = new ArrayList<>(capacity);
    }

    @Override
    public String getClassName() {
        return NAME;
    }

    @ScriptAllowed
    public void push(Object obj) {
        add(obj);
    }

    @ScriptAllowed
    public void add(Object obj) {
        mWrapper.add(obj);
    }

    @ScriptAllowed
    public Object pop() {
        // On an empty list pop returns null instead of throwing. For example, after push(a) and
        // push(b), successive pops return b, then a, then null.
        if(this.mWrapper.size() > 0) {
            final Object ret = this.mWrapper.get(this.mWrapper.size() - 1);
            this.mWrapper.remove(this.mWrapper.size() - 1);
            return ret;
        }

        return null;
    }

    @ScriptAllowed
    public Object get(int index) {
        // An index outside 0 to size minus 1 throws IndexOutOfBoundsException from the list.
        return mWrapper.get(index);
    }
}
