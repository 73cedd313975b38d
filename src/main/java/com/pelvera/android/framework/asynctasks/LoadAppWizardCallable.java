/*
 * Reads the app wizard XML file, possibly encrypted, and turns each menus node into a menu tree,
 * which is registered on the app together with that node's user properties. Every failure leaves
 * as LoadAppWizardException: its own are rethrown unchanged and any other exception is wrapped. A
 * loading message goes to the load screen first, and the app data must already be loaded.
 */
package com.pelvera.android.framework.asynctasks;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.exceptions.LoadAppWizardException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class LoadAppWizardCallable implements Callable<Void> {
  private static final String TAG = "LoadAppWizardCallable";
  private static final String APPWIZARD_FILE_NAME = "appwizard.xml";

  @Override
  @WorkerThread
  public Void call() throws LoadAppWizardException {
    Thread.currentThread().setName(TAG);

    try {
      LoadAppActivity.sendLoadAppMessage(R.string.loadingmenu);

      xoneApp app = xoneApp.get();
      IXoneApp appData = xoneApp.getAppData();
      if (appData == null) {
        throw new LoadAppWizardException("Error in loadAppWizard(), appData is not loaded yet");
      }

      boolean isEncryptFiles = appData.isEncryptFiles();

      // The file name on disk depends on the encryption mode through getCryptoFormatFile, while
      // LoadFile below takes the plain name plus the flag.
      File fileAppWizard = app.getFilePath(LocalizationUtils.getCryptoFormatFile(APPWIZARD_FILE_NAME, isEncryptFiles));

      if (!fileAppWizard.exists()) {
        /* No entry point defined and none was found (appwizard.xml) */
        throw new LoadAppWizardException("Error, no entry-point collection was defined and no appwizard.xml file was found. Cannot launch application.");
      }

      // An empty file is rejected by the else branch with a size 0 error.
      if (fileAppWizard.length() > 0) {
        IXmlNode rootNodeAppWizard = null;
        InputStream inputStreamAppWizard = null;
        try {
          inputStreamAppWizard = app.LoadFile(APPWIZARD_FILE_NAME, isEncryptFiles);

          XmlDocument xmlDocument = XmlDocument.getInstance();
          xmlDocument.Deserialize(app, app.getExecutionPath(), inputStreamAppWizard, app.useTranslation());
          rootNodeAppWizard = xmlDocument.getRootNode();
        } finally {
          /* Important closeSafely in finally to avoid file descriptor leak */
          Utils.closeSafely(inputStreamAppWizard);
        }

        if (rootNodeAppWizard == null) {
          throw new LoadAppWizardException(getString(R.string.errorloading) + " appwizard.xml\nmRootNodeAppWizard == null");
        }

        IXmlNodeList mMenusNodeList = rootNodeAppWizard.SelectNodes("menus");

        if (mMenusNodeList == null) {
          throw new LoadAppWizardException(getString(R.string.errorloading) + " appwizard.xml\nmMenusNodeList == null");
        }
        else if (mMenusNodeList.count() == 0) {
          throw new LoadAppWizardException(getString(R.string.errorloading) + " appwizard.xml\nNo menu nodes defined");
        }
        else {
          // A menus node whose tree comes back null is skipped without error.
          for (int i = 0; i < mMenusNodeList.count(); i++) {
            IXmlNode node = mMenusNodeList.get(i);
            MenuParentItem menuParentItem = createListMenu(node);

            if (menuParentItem != null) {
              app.setMenusItem(menuParentItem, getUserProps(node));
            }
          }
        }
      }
      else {
        throw new LoadAppWizardException("Error, appwizard.xml size is 0");
      }
    }
    catch (LoadAppWizardException e){
      throw e;
    }
    catch(Exception e){
      throw new LoadAppWizardException(e);
    }

    return null;
  }


  /**
   * Collects name/value pairs from the children of the user node, skipping any child that lacks
   * either attribute. It returns null, not an empty list, when there is no user node, no children
   * or no valid pair; for example, two children where one lacks value give a list of one pair.
   */
  @Nullable
  private static ArrayList<Pair<String, String>> getUserProps(IXmlNode node) {
    IXmlNode nodeUser = node.SelectSingleNode("user");

    if (nodeUser == null) {
      return null;
    }

    IXmlNodeList userNodes = nodeUser.getChildNodes();

    if (userNodes == null) {
      return null;
    }

    if (userNodes.count() == 0) {
      return null;
    }

    ArrayList<Pair<String, String>> userProps = null;
    for (int i = 0; i < userNodes.count(); i++) {
      IXmlNode userPropNode = userNodes.get(i);
      String name = XmlUtils.GetNodeAttr(userPropNode, "name");
      if (TextUtils.isEmpty(name)) {
        continue;
      }

      String value = XmlUtils.GetNodeAttr(userPropNode, "value");
      if (TextUtils.isEmpty(value)) {
        continue;
      }

      if (userProps == null) {
        userProps = new ArrayList<>();
      }

      userProps.add(new Pair<>(name, value));

    }

    return userProps;
  }

  /**
   * Recurses into each item child, so nested items form a tree and a leaf gets an empty child
   * list; a null child result makes the whole subtree null.
   */
  @Nullable
  private MenuParentItem createListMenu(IXmlNode node) {

    MenuItemData parent = new MenuItemData(xoneApp.get(), node);
    IXmlNodeList sbItems = node.SelectNodes("item");

    int count = sbItems.count();
    if (count <= 0) {
      return new MenuParentItem(parent, new ArrayList<MenuParentItem>());
    }

    ArrayList<MenuParentItem> children = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      MenuParentItem menu = createListMenu(sbItems.get(i));
      if (menu == null) {
        return null;
      }

      children.add(menu);
    }

    return new MenuParentItem(parent, children);
  }

  /**
   * Resolves a resource string through the app object for the error messages above.
   */
  @NonNull
  private String getString(int resourceId) {
    return xoneApp.get().getString(resourceId);
  }

}
