/*
 * List adapter contract: items are added from data objects by item type or as ready list items,
 * and modified by position. Child items are kept under a sub-item group index. Changes are pushed
 * either per position or as a whole-set notification.
 */
package xone.interfaces;

import androidx.annotation.NonNull;

import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneObject;

public interface IXoneListAdapter
{
    void addItem(int itemType, @NonNull IXoneObject xone) throws Exception;
    void addItem (@NonNull IListItem listItem);
    void modifyItem (int position, @NonNull IXoneObject xone) throws Exception;
    void notifyItemChangedAtPosition (int position);
    void notifyItemInsertedAtPosition (int position);
    void addChildItem (@NonNull IListItem listItem, int subItemGroupIndex);

    void clearChildItems(int subItemGroupIndex);
    int getDataItemsCount();
    IListItem getItem (int position);
    void updateListItemCachedItemValue (Object objCallerCurrentItem, String szPropertyName, Object objObjectValue) throws Exception;
    void clear();
    void notifyDataSetChanged();
}
