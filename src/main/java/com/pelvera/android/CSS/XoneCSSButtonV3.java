/*
 * Reads a button's image paths and corner radius from CSS-style properties. Property names get a
 * "grid-" prefix when the type is 2. The two constructors fill the same fields, one from a
 * collection and one from an object plus its layout data. updateAttribute and updateGridAttribute
 * later re-read one attribute at a time, and the grid variant also copies the value into the
 * evaluated attribute map. For the selected image, an empty "img-sel" always falls back to
 * "imgsel".
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

public class XoneCSSButtonV3 extends XoneCSSButton
{
    //region Properties
    public String sImage, sImageDisabled, sImageSelected, title;
    public int nCornerRadius;
    //endregion

    //region Constructor
    public XoneCSSButtonV3(IXoneCollection browser, String sPropName, int nType) throws Exception
   {
       super(browser, sPropName, nType);
       // An empty prefix means plain names such as "img"; for grids the lookup becomes "grid-img"
       // style names.
       String sField = "";

       // Type 2 is a grid
       if (nType == 2)
           sField = "grid-";

        sImage = XoneCSS.getPropertyWithPrefix(browser, sPropName, "img", sField);
        sImageDisabled = XoneCSS.getPropertyWithPrefix(browser, sPropName, "img-disabled", sField);
        sImageSelected = XoneCSS.getPropertyWithPrefix(browser, sPropName, "img-sel", sField);
       // The selected image accepts both spellings; "imgsel" is read only when "img-sel" yields
       // nothing.
       if (TextUtils.isEmpty(sImageSelected))
           sImageSelected = XoneCSS.getPropertyWithPrefix(browser, sPropName, "imgsel", sField);

        // The "border-corner-radius" string is resolved against the fallback "-1", so the radius
        // has a value even when the property is unset.
        nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(browser,
                sPropName, sField, "border-corner-radius"), "-1");
   }

    public XoneCSSButtonV3(IXoneObject xoneObject, XoneDataLayout dataLayout, int nType) throws Exception
    {
        super(xoneObject, dataLayout, nType);
        // This constructor takes no name argument, so the property name comes from the layout's
        // prop data.
        String sPropName = dataLayout.getPropData().getPropName();

        String sField = "";
        // Type 2 is a grid
        if (nType == 2)
            sField = "grid-";
        sImage = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "img", sField);
        sImageDisabled = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "img-disabled", sField);
        sImageSelected = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "img-sel", sField);

        if (TextUtils.isEmpty(sImageSelected))
            sImageSelected = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "imgsel", sField);

        nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(xoneObject,
                sPropName, sField, "border-corner-radius"), "-1");
    }

    // endregion

    @Override
    public void updateAttribute(@NonNull IXoneObject xoneObject, @NonNull String sPropName, @NonNull String sAttr, String sField) throws Exception
    {
        if (TextUtils.isEmpty(sAttr))
            return;
        // title is only ever filled here or in updateGridAttribute; neither constructor reads it.
        switch (sAttr)
        {
            case "img":
                sImage = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "img", sField);
                break;
            case "img-sel":
                sImageSelected = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "img-sel", sField);
                if (TextUtils.isEmpty(sImageSelected))
                    sImageSelected = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "imgsel", sField);
                break;
            case "img-disabled":
                sImageDisabled = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "img-disabled", sField);
                break;
            // This case is the last in the switch, so it needs no break.
            case "title":
                title = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "title", sField);
        }

        // The parent also runs for every non-empty attribute, including the image and title cases
        // handled above.
        super.updateAttribute(xoneObject, sPropName, sAttr, sField);
    }

    @Override
    public void updateGridAttribute(@NonNull MapEvaluatedAttributes grAttrs, @NonNull IXoneObject xoneObject, @NonNull String sPropName, @NonNull String sAttr) throws Exception
    {
        if (TextUtils.isEmpty(sAttr))
            return;
        switch (sAttr)
        {
            case "img":
                // The "grid-" prefix is fixed here whatever type the instance was built with.
                sImage = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "img", "grid-");
                grAttrs.addAttribute(sPropName, "img", sImage);
                break;
            case "img-sel":
                sImageSelected = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "img-sel", "grid-");
                if (TextUtils.isEmpty(sImageSelected))
                    sImageSelected = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "imgsel", "grid-");

                // The map stores the value under "img-sel" even when it came from the "imgsel"
                // fallback.
                grAttrs.addAttribute(sPropName, "img-sel", sImageSelected);
                break;
            case "img-disabled":
                sImageDisabled = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "img-disabled", "grid-");
                grAttrs.addAttribute(sPropName, "img-disabled", sImageDisabled);
                break;
            case "title":
                title = XoneCSS.getPropertyWithPrefix(xoneObject, sPropName, "title", "grid-");
                grAttrs.addAttribute(sPropName, "title", title);
                break;
            // Unlike updateAttribute, the parent only sees attributes this class does not handle.
            default:
                super.updateGridAttribute(grAttrs, xoneObject, sPropName, sAttr);
                break;
        }
    }
}
