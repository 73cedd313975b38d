/*
 * Names a view container and stores an untyped object id.
 */
package com.pelvera.interfaces;

public interface IXoneViewContainer {
    void setObjectId(Object id);
    public String getName();
    Object getObjectId();
}
