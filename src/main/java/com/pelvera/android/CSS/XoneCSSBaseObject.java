/*
 * Captures a property's name, type, frame, owning application name and app path, plus a mask, in
 * final fields that one of four constructors sets once. Subclasses pass an object or a collection
 * and a property name. The constructors read the "type" attribute and, in the mask variants, the
 * "frame" attribute and owner app details. The static Safe helpers wrap attribute lookups so that
 * a null source or a thrown exception yields an empty string instead of propagating.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

@SuppressWarnings("WeakerAccess" )
public abstract class XoneCSSBaseObject implements IXoneCSSBaseObject {

    /**
     * Each of these may be null: with a null source, or, for AppName and ExecutionPath, when the
     * value constructor or the frame-taking constructor is used.
     */
    public final String PropName;
    public final String PropType;
    public final String PropFrame;
    public final String AppName;
    public final String ExecutionPath;

    /**
     * Only the four-argument value constructor stores a caller's mask here; the object and
     * collection constructors always leave it 0.
     */
    public final int Mask;

    @Override
    public String getPropName() {
        return this.PropName;
    }

    @Override
    public String getPropFrame() {
        return this.PropFrame;
    }

    @Override
    public String getPropType() {
        return this.PropType;
    }

    /**
     * Builds the object from the given values without touching any data source, so AppName and
     * ExecutionPath stay null.
     */
    public XoneCSSBaseObject(String propName, String propFrame, String propType, int mask) {
        this.PropName = propName;
        this.PropType = propType;
        this.PropFrame = propFrame;
        this.AppName = null;
        this.ExecutionPath = null;
        this.Mask = mask;
    }

    /**
     * Reads only "type" from the object and takes the frame from the caller. TextUtils.isEmpty
     * rejects both null and "" names, but only when an object is given. With a null object the
     * name and frame are kept as passed and the type is null.
     */
    public XoneCSSBaseObject(IXoneObject ixoneObject, String propName, String propFrame) throws Exception {

        if (ixoneObject != null) {
            if (TextUtils.isEmpty(propName)) {
                throw new IllegalArgumentException("Property name cannot be null when creating a CSS object");
            }
            PropName = propName;
            PropType = ixoneObject.FieldPropertyValue(propName, "type");
            PropFrame = propFrame;
            AppName = null;
            ExecutionPath = null;
            Mask = 0;
        } else {
            PropName = propName;
            PropType = null;
            PropFrame = propFrame;
            AppName = null;
            ExecutionPath = null;
            Mask = 0;
        }
    }

    /**
     * The mask only picks the prefix and is not stored, so Mask is 0 on both paths; subclasses
     * that need it must keep their own copy. For mask 2 and property "btn", the frame comes from
     * getPropertyWithPrefix with "grid-", while "type" is read unprefixed. A null object, despite
     * the annotation, leaves every reference field null. Lookup exceptions propagate.
     */
    public XoneCSSBaseObject(@NonNull IXoneObject ixoneObject, @NonNull String propName, int mask) throws Exception {

        if (ixoneObject != null) {
            if (TextUtils.isEmpty(propName)) {
                throw new IllegalArgumentException("Property name cannot be null when creating a CSS object");
            }
            // Mask 2 marks a grid cell, whose attributes carry the "grid-" prefix
            String prefix = mask == 2 ? "grid-" : "";
            PropName = propName;
            PropType = ixoneObject.FieldPropertyValue(propName, "type");
            PropFrame = XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "frame", prefix);
            AppName = ixoneObject.getOwnerApp().getApplicationName();
            ExecutionPath = ixoneObject.getOwnerApp().getAppPath();
            Mask = 0;
        } else {
            PropName = null;
            PropType = null;
            PropFrame = null;
            AppName = null;
            ExecutionPath = null;
            Mask = 0;
        }
    }


    /**
     * Follows the same steps as the object variant, reading attributes and owner app details from
     * a collection.
     */
    public XoneCSSBaseObject(@NonNull IXoneCollection ixoneObject, String propName, int mask) throws Exception {

        if (ixoneObject != null) {
            if (TextUtils.isEmpty(propName)) {
                throw new IllegalArgumentException("Property name cannot be null when creating a CSS object");
            }
            String prefix = mask == 2 ? "grid-" : "";

            PropName = propName;
            PropType = ixoneObject.FieldPropertyValue(propName, "type");
            PropFrame = XoneCSS.getPropertyWithPrefix(ixoneObject, propName, "frame", prefix);
            AppName = ixoneObject.getOwnerApp().getApplicationName();
            ExecutionPath = ixoneObject.getOwnerApp().getAppPath();
            Mask = 0;
        } else {
            PropName = null;
            PropType = null;
            PropFrame = null;
            AppName = null;
            ExecutionPath = null;
            Mask = 0;
        }
    }


    /**
     * Returns "" for a null collection or when the lookup throws, after printing the stack trace;
     * otherwise it returns whatever the collection gives.
     */
    public static String SafePropertyTitle( @Nullable IXoneCollection ixoneCollection, @Nullable String propName) {
        if (ixoneCollection == null) {
            return "";
        }
        try {
            return ixoneCollection.PropertyTitle(propName);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    public static String SafePropertyTitle(@Nullable IXoneObject ixoneObject, @Nullable String propName) {
        if (ixoneObject == null) {
            return "";
        }
        try {
            return ixoneObject.PropertyTitle(propName);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Every SafeFieldPropertyValue overload keeps this rule: a null source or an exception gives
     * "", and any other result is returned as the source produced it. The boolean variants pass
     * acceptEmptyValues straight through.
     */
    public static String SafeFieldPropertyValue(@Nullable IXoneCollection ixoneCollection, @Nullable String propName, @Nullable String field) {
        if (ixoneCollection == null) {
            return "";
        }
        try {
            return ixoneCollection.FieldPropertyValue(propName, field);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String SafeFieldPropertyValue(@Nullable IXoneCollection ixoneCollection, @Nullable String propName, @Nullable String field, boolean acceptEmptyValues) {
        if (ixoneCollection == null) {
            return "";
        }
        try {
            return ixoneCollection.FieldPropertyValue(propName, field, acceptEmptyValues);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String SafeFieldPropertyValue(@Nullable IXoneObject ixoneObject, @Nullable String propName, @Nullable String field) {

        if (ixoneObject == null) {
            return "";
        }
        try {
            return ixoneObject.FieldPropertyValue(propName, field);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    public static String SafeFieldPropertyValue(@Nullable IXoneObject ixoneObject, @Nullable String propName, @Nullable String field, boolean acceptEmptyValues) {

        if (ixoneObject == null) {
            return "";
        }
        try {
            return ixoneObject.FieldPropertyValue(propName, field, acceptEmptyValues);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Applies the same empty-string fallback to raw field reads on an object.
     */
    public static String SafeGetRawStringField(@Nullable IXoneObject ixoneObject, @Nullable String propName) {
        if (ixoneObject == null) {
            return "";
        }
        try {
            return ixoneObject.GetRawStringField(propName);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
