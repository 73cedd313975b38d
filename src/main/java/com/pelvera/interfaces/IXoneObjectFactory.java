/*
 * Creates runtime objects by name or from an argument array, and fetches reserved objects by id
 * name.
 */
package com.pelvera.interfaces;

import xone.interfaces.IRuntimeObject;

public interface IXoneObjectFactory {
    public IRuntimeObject CreateObject(String objectName);
    public IRuntimeObject CreateObjectEx(Object[] params);
    public IRuntimeObject GetReservedObject(String aIDName);
}
