/*
 * Gives access to a view's XoneViewInfo.
 */
package com.pelvera.interfaces;

public interface IXoneViewInfo {
    public XoneViewInfo getXoneViewInfo();
}
