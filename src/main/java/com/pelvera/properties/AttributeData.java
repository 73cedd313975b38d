/*
 * Holds one named attribute as either a boolean or a string, each with a default. The most recent
 * setValue call decides which pair is current, and isBoolValue records that choice.
 */
package com.pelvera.properties;

public class AttributeData
{
    public AttributeData(String sName, boolean bValue, boolean bDefault)
    {
        Name = sName;
        setValue(bValue, bDefault);
    }

    public AttributeData(String sName, String sValue, String sDefault)
    {
        Name = sName;
        setValue(sValue, sDefault);
    }

    public void setValue(boolean bValue, boolean bDefault)
    {
        boolValue = bValue;
        boolDefault = bDefault;
        isBoolValue = true;
    }

    public void setValue(String strValue, String strDefault)
    {
        this.strValue = strValue;
        this.strDefault = strDefault;
        // The boolean fields keep their old values here, so readers must check isBoolValue before
        // trusting either pair.
        isBoolValue = false;
    }

    public boolean isBoolValue;
    public boolean boolValue;
    public boolean boolDefault;
    public String strValue;
    public String strDefault;
    public String Name;
}
