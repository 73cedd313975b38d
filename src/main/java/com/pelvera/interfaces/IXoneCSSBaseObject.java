/*
 * Exposes a CSS-styled item's name, frame and type as strings.
 */
package com.pelvera.interfaces;

public interface IXoneCSSBaseObject {
    public String getPropName();
    public String getPropFrame();
    public String getPropType();
}
