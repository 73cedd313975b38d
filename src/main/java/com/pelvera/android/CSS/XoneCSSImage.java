/*
 * Collects the image settings for one property, either from a single object or from a collection,
 * into public fields that are read later. Both constructors use the same lookup pattern. A mask of
 * 2 switches every prefixed lookup to its "grid-" form. The image location is resolved against the
 * application path. The remaining values are then read with fallbacks: a cache timeout, the width
 * and height plus their gallery variants, four margins and, for objects only, a visibility-disable
 * formula.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;

import xone.utils.NumberUtils;

public class XoneCSSImage extends XoneCSSBaseObject {
    /**
     * Stays null when a configured path resolves to neither a file nor a directory; otherwise it
     * is trimmed before use.
     */
    public String src;
    /**
     * Set to -1 when the "cache-timeout" property is missing or cannot be read as a long.
     */
    public long cacheTimeOut;
    public String width;
    public String height;
    public String gallerywidth;
    public String galleryheight;
    public double lMargin;
    public double rMargin;
    public double tMargin;
    public double bMargin;
    public boolean disableVisible;

    public XoneCSSImage(IXoneObject XoneObject, String PropName, int Mask) throws Exception {
        super(XoneObject, PropName, Mask);

        // Mask 2 selects the grid variant of each property; any other mask uses the plain names.
        String prefix = (Mask == 2) ? "grid-" : "";

        // "src" takes precedence, and "path" is read only when "src" is empty.
        String pathValue = XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "src", prefix);
        if (TextUtils.isEmpty(pathValue)) {
            pathValue = XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "path", prefix);
        }
        if (!TextUtils.isEmpty(pathValue)) {
            String absolutePath = Utils.getAbsolutePath(XoneObject.getOwnerApp().getApplicationName(), XoneObject.getOwnerApp().getAppPath(), pathValue);
            File f = new File(absolutePath);
            if (f.isFile()) {
                this.src = f.getAbsolutePath();
            }
            else if (f.isDirectory()) {
                // A directory path is joined with the property's raw field value, so the field
                // holds a file name inside that directory.
                this.src = absolutePath + "/" + SafeGetRawStringField(XoneObject, PropName);
            }
        }
        else {
            // With no src or path configured, the raw field value itself is taken as the image
            // location.
            this.src = SafeGetRawStringField(XoneObject, PropName);
        }

        this.cacheTimeOut = NumberUtils.SafeToLong(XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "cache-timeout", prefix), -1);

        if (!TextUtils.isEmpty(this.src)) {
            this.src = this.src.trim();
        }

        this.width = XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "width", prefix);
        this.height = XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "height", prefix);

        // The gallery lookups always use the "gallery-" prefix whatever the mask, and the plain
        // width and height computed above are passed as the second candidate.
        this.gallerywidth = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "width", "gallery-"), this.width);
        this.galleryheight = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(XoneObject, PropName, "height", "gallery-"), this.height);

        // Missing or unparseable margins become 0.
        this.lMargin = Utils.getDoubleValue(SafeFieldPropertyValue(XoneObject, PropName, "lmargin"), 0);
        this.rMargin = Utils.getDoubleValue(SafeFieldPropertyValue(XoneObject, PropName, "rmargin"), 0);
        this.tMargin = Utils.getDoubleValue(SafeFieldPropertyValue(XoneObject, PropName, "tmargin"), 0);
        this.bMargin = Utils.getDoubleValue(SafeFieldPropertyValue(XoneObject, PropName, "bmargin"), 0);

        String strDisableVisible = SafeFieldPropertyValue(XoneObject, PropName, "disablevisible", true);
        // The formula is only evaluated when the property has text, so an absent "disablevisible"
        // yields false without touching the formula engine.
        this.disableVisible = !TextUtils.isEmpty(strDisableVisible) && (FormulaUtils.evalFormula(XoneObject, strDisableVisible));
    }

    /**
     * Mirrors the object constructor but reads from collection-level properties, so no field value
     * is available.
     */
    public XoneCSSImage(IXoneCollection collection, String PropName, int Mask) throws Exception {
        super(collection, PropName, Mask);

        String prefix = (Mask == 2) ? "grid-" : "";

        String src = XoneCSS.getPropertyWithPrefix(collection, PropName, "src", prefix);
        if (TextUtils.isEmpty(src)) {
            src = XoneCSS.getPropertyWithPrefix(collection, PropName, "path", prefix);
        }
        if (!TextUtils.isEmpty(src)) {
            String absolutePath = Utils.getAbsolutePath(collection.getOwnerApp().getApplicationName(), collection.getOwnerApp().getAppPath(), src);
            File f = new File(absolutePath);
            if (f.isFile()) {
                this.src = f.getAbsolutePath();
            }
            else if (f.isDirectory()) {
                // Unlike the object version, a directory is kept as-is because there is no field
                // value to append.
                this.src = absolutePath;
            }
        }
        else {
            // An empty string rather than null marks "no image configured" in this constructor.
            this.src = "";
        }

        this.cacheTimeOut = NumberUtils.SafeToLong(XoneCSS.getPropertyWithPrefix(collection, PropName, "cache-timeout", prefix), -1);

        if (!TextUtils.isEmpty(this.src)) {
            this.src = this.src.trim();
        }

        this.width = XoneCSS.getPropertyWithPrefix(collection, PropName, "width", prefix);
        this.height = XoneCSS.getPropertyWithPrefix(collection, PropName, "height", prefix);

        this.gallerywidth = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(collection, PropName, "width", "gallery-"), this.width);
        this.galleryheight = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(collection, PropName, "height", "gallery-"), this.height);

        // Margins are read straight from the collection without the Safe wrapper used for objects,
        // again defaulting to 0 when unparseable.
        this.lMargin = Utils.getDoubleValue(collection.FieldPropertyValue(PropName, "lmargin"), 0);
        this.rMargin = Utils.getDoubleValue(collection.FieldPropertyValue(PropName, "rmargin"), 0);
        this.tMargin = Utils.getDoubleValue(collection.FieldPropertyValue(PropName, "tmargin"), 0);
        this.bMargin = Utils.getDoubleValue(collection.FieldPropertyValue(PropName, "bmargin"), 0);

        // Visibility-disable formulas are not evaluated at collection level.
        this.disableVisible = false;
    }
}
