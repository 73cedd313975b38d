/*
 * One node in a menu tree: a menu item plus its child nodes and an optional list of user
 * properties. The children list is returned as the same instance, so changes made through it
 * change this node.
 */
package com.pelvera.android.framework.data;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class MenuParentItem  {
	
	@NonNull
	private MenuItemData menuItemData;
	
	@NonNull
    private ArrayList<MenuParentItem> lstMenuParentItems;
	
	/**
	 * Null until setUserProps is called.
	 */
	private ArrayList<Pair<String, String>> lstUserProperties;
	
	public MenuParentItem(@NonNull MenuItemData menuItemData, @NonNull ArrayList<MenuParentItem> lstMenuParentItems){
		this.menuItemData = menuItemData;
		this.lstMenuParentItems = lstMenuParentItems;
		this.lstUserProperties = null;
	}
	
	@NonNull
	public MenuItemData getParentMenu(){
		return this.menuItemData;
	}
	
	@NonNull
	public ArrayList<MenuParentItem> getMenuList(){
		return this.lstMenuParentItems;
	}
	
	public ArrayList<Pair<String, String>> getUserProps(){
		return lstUserProperties;
	}
	
	public void setUserProps(ArrayList<Pair<String, String>> pLstUserProperties){
		this.lstUserProperties = pLstUserProperties;
	}
}
