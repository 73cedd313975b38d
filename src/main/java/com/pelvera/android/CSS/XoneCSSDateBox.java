/*
 * CSS settings for date boxes, built entirely by the text-box parent. Its constructors and the
 * loadCssTextBox override only pass their arguments on to that parent.
 */
package com.pelvera.android.CSS;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

public class XoneCSSDateBox extends XoneCSSTextBox
{
    public XoneCSSDateBox(IXoneCollection xoneObject, String sPropName, int nType, boolean bSaveCssData) throws Exception
    {
       super(xoneObject, sPropName, nType, bSaveCssData);
    }

    public XoneCSSDateBox(String sObjName, String sFormName, String sPropName, int nType) throws Exception
    {
        super(sObjName, sFormName, sPropName, nType);
    }

    @Override
    public void loadCssTextBox(IXoneObject xoneObject) throws Exception
    {
         super.loadCssTextBox(xoneObject);
    }
}
