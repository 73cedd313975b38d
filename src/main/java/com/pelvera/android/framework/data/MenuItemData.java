/*
 * Builds one menu entry from an XML node. An "item" node supplies name, caption, icon and
 * background image from its own attributes or its props child, collection name, mode and mask from
 * its coll child, and a panel collection from its panel child. Image paths are resolved against
 * the app's resource path and then localized. Any other node becomes the main entry point, with
 * only a background image read and fixed defaults elsewhere.
 */
package com.pelvera.android.framework.data;

import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlUtils;

public class MenuItemData {
	private String sName;
	private String sCaption;
	private String sIconPath;
	private String sImageBackground;
	private String sCollName;
	private int nMode;
	private int nMask;
	private String sPanel;
	
	/**
	 * Looks for key1 then key2 on the first node and, only if neither exists there, on the second
	 * node; when the first node is null the second is never read and the default is returned.
	 * Exceptions are printed and the default or value found so far is kept.
	 */
	@SuppressWarnings("UnusedAssignment")
	private static String getAttrWithAlternative(IXmlNode container, IXmlNode container2, String key1, String key2, String defaultValue) {
		String sResult = defaultValue;
		
		try {
			if (container != null) {
				if (container.attrExists(key1))
					sResult = container.getAttrValue(key1);
				else if (container.attrExists(key2))
					sResult = container.getAttrValue(key2);
				else if (container2 != null) {
					if (container2.attrExists(key1))
						sResult = container2.getAttrValue(key1);
					else if (container2.attrExists(key2))
						sResult = container2.getAttrValue(key2);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return sResult;
	}
	
	public MenuItemData(xoneApp oApp, IXmlNode node) {
		if (node.getName().equals("item")) {
			IXmlNode nodeProps = node.SelectSingleNode("props");
			
			IXmlNode nodeColl = node.SelectSingleNode("coll");
			IXmlNode nodeCollProps = null;
			
			if (nodeColl != null)
				nodeCollProps = nodeColl.SelectSingleNode("props");
	
			// Search order is the node's name, its menu, then props name and props menu, falling
			// back to "no-menu".
			sName = getAttrWithAlternative(node, nodeProps, "name", "menu", "no-menu");
			// Example: props with neither caption nor name and an item node with name="Clients"
			// give the caption "Clients".
			sCaption = getAttrWithAlternative(nodeProps != null ? nodeProps : node, node, "caption", "name", "");
	
			try {
				// If icon resolution throws, the background image below is never read and stays
				// null.
				sIconPath = getAttrWithAlternative(nodeProps != null ? nodeProps : node, node, "icon", "icon", "");
				
				// An empty or missing icon is stored as null rather than as an empty string.
				if (!TextUtils.isEmpty(sIconPath)) {
					sIconPath = Utils.getResourcesPath(oApp.getAppName(),
							oApp.getExecutionPath(), sIconPath);
					sIconPath = LocalizationUtils.getLocaleFileName(oApp,
							sIconPath, oApp.useTranslation());
				} else
					sIconPath = null;
				
				sImageBackground = getAttrWithAlternative(nodeProps != null ? nodeProps : node, node, "imgbk", "imgbk", "");
				
				if (!TextUtils.isEmpty(sImageBackground)) {
					sImageBackground = Utils.getResourcesPath(oApp.getAppName(),
							oApp.getExecutionPath(), sImageBackground);
					sImageBackground = LocalizationUtils.getLocaleFileName(oApp,
							sImageBackground, oApp.useTranslation());
				} else
					sImageBackground = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	
			// Null when there is no coll child or it lacks a name.
			sCollName = getAttrWithAlternative(nodeColl, null, "name", null, null);
			
			try {
				// A missing or non-numeric mode becomes 0.
				nMode = Integer.valueOf(getAttrWithAlternative(nodeColl, null, "mode", null, "0"));
			} catch (Exception ex) {
				nMode = 0;
			}
	
			try {
				// A missing or non-numeric mask becomes 255, as does a missing props child under
				// coll.
				nMask = Integer.valueOf(getAttrWithAlternative(nodeCollProps, null, "mask", null, "255"));
			} catch (Exception ex) {
				nMask = 255;
			}
	
			IXmlNode nodePanel = node.SelectSingleNode("panel");
			sPanel = XmlUtils.GetNodeAttr(nodePanel, "coll", null);
		} else {
			// Any node not named "item" is treated as the app's main entry point.
			sName = "##MAINENTRYPOINT##";
			sCaption = null;
			
			sIconPath = null;
			sImageBackground = null;
			
			try {
				// If path resolution or localization throws, the background image stays null.
				String sBackgroundImage = Utils.getAbsolutePath(oApp.getAppName(), oApp.getExecutionPath(), node.getAttrValue("imgbk"), false, 2);
				sImageBackground = LocalizationUtils.getLocaleFileName(oApp, sBackgroundImage, oApp.useTranslation());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			sCollName = null;
			nMode = 0;
			nMask = 0xFF;
			sPanel = null;
		}
	}
	
	public String getName() {
		return sName;
	}
	
	public String getCaption() {
		return sCaption;
	}
	
	public String getIconPath() {
		return sIconPath;
	}
	
	public String getImagenBKPath() {
		return sImageBackground;
	}
	
	public String getCollName() {
		return sCollName;
	}
	
	public int getMode() {
		return nMode;
	}
	public int getMask() {
		return nMask;
	}
	
	public String getPanel() {
		return sPanel;
	}
}
