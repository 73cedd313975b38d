/*
 * Reports for a control name whether it is disabled or hidden.
 */
package com.pelvera.interfaces;

public interface IDynamicLayout {
	public boolean isDisabled(String controlName);
	public boolean isHidden(String controlName);
}
