/*
 * Updates an object from a data object, either one named attribute value with an optional page, or
 * a grid attribute using already evaluated attributes and a group CSS attribute.
 */
package xone.interfaces;

import androidx.annotation.NonNull;

import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.interfaces.IXoneObject;

public interface IUpdatableCssObject
{
    void updateAttribute (@NonNull IXoneObject xoneObject, @NonNull String szAttrName, @NonNull String szAttrValue, String szPageXone) throws Exception;
    void updateGridAttribute (@NonNull MapEvaluatedAttributes evaluatedAttributes, @NonNull IXoneObject xoneObject, @NonNull String szAttrValue, @NonNull String szGroupCssAttribute) throws Exception;
}
