/*
 * Declares the runtime application model. It covers startup and teardown, loading configuration
 * documents, logging users in, loading master data, collection lookup, CSS stylesheet lookup,
 * visual conditions, caches of collection property values, entity identifiers, and security and
 * error state. Because it extends IDebugger and IXoneDebuggingHost, any implementation is itself a
 * debugger and debugging host, besides exposing getDebugContext() and getDebugger().
 * getAndroidApp() links back to the Android host.
 */
package com.pelvera.interfaces;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.pelvera.security.SecurityConfig;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import xone.interfaces.IRuntimeObject;
import xone.utils.IniFileHandler;

public interface IXoneApp extends IDebugger,IXoneDebuggingHost{

    public String getDownloadFileURL();

    public String getLoginCollectionName(String aLoginRule);

    public IXmlNode getConfigFile();

    public int getMappingVersion();

    public String DevelopObjectValue(Object aObject, String value);
    public String getDefaultScriptLanguage();

    public Object GetConnection();

    public void SetVisualConditions(String aName, boolean aValue);

    public void AddNewCssParserByFileName(XoneCssParser aXCP);

    public boolean isbusy();
    
    public void setisbusy(boolean aBusy);
    public boolean IsScriptExecute();
    public void setUserInterface(Object aValue);
    public void setReplicaDebugMode(boolean aValue);
    public boolean Initialize() throws Exception;
    public boolean Initialize(String appName) throws Exception;
    public boolean IniciarApp(String appName) throws Exception;
    public void TerminateApp() throws Exception;
    public IXmlNode GetConfigurationNode();
    /**
     * The schema and the configuration arrive as separate streams, with aIsIncludedFile and
     * version passed alongside. Any failure surfaces as a checked Exception.
     */
    public IXmlDocument LoadConfigFile(String aFileName, InputStream schemaStream, InputStream configStream, boolean aIsIncludedFile, int version) throws Exception;
    public IXoneObject LogonUser(String UserName, String Pwd, String aCompany) throws Exception;
    /**
     * This overload adds the aCompressed flag. Both overloads return the logged-on user as an
     * IXoneObject and declare Exception.
     */
    public IXoneObject LogonUser(String UserName, String Pwd, String aCompany,boolean aCompressed) throws Exception;
    /**
     * Master data can come from a parsed ini file, a File or a raw InputStream. Each overload
     * reports an int result and declares no checked exception.
     */
    public int InitMasterData(IniFileHandler aIniFile);
    public int InitMasterData(File aFile);
    public int InitMasterData(InputStream aFile);
    public IXoneObject getUser();
    public Object getCurrency();
    public IXoneObject getCompany();
    public String getApplicationName();
    public void setApplicationName(String applicationName);
    public String getAppPath();
    public boolean isEncryptFiles();

    public String getDataBasePath();
    public int getTabsMode();
    public String getDatemask();
    public void setDatemask(String datemask);
    public void setPushExit(boolean aValue);
    public boolean getPushExit();
    public HashMap<String,Object> getCryptoData();
    public IXmlNode getAppNode();
    /**
     * Caches can be cleared at three levels: one named cache here, a name filtered by attribute
     * and value below, and every cache through the no-argument form. A further single-name
     * ClearCollPropValueCaches overload appears later.
     */
    public void ClearCollPropValueCache(String CollPropValueCacheName);
    public void ClearCollPropValueCaches(String CollPropValueCacheName,String filterAttr,String filterValue);
    public void ClearCollPropValueCaches();

    public void setAppPath(String aPath);

    /**
     * ContainsError gives a quick boolean test. getError is marked Nullable and may return null,
     * so check it before reading its number or description.
     */
    public boolean ContainsError();
    public int getScriptOptimizationLevel();
    public IMessageHolder getMessageHolder();
    public String getEntryPointCollection(String aOwnerColl);
    public String getUserIdColl();
    public void setUserIdColl(String userIdColl);
    public void setFilesPath(String aPath);

    /**
     * Register and unregister AsyncTask instances as a pair. The wildcard types accept tasks of
     * any parameter, progress and result type.
     */
    public void addToRunningThreads(AsyncTask<?, ?, ?> aThread);
    public void removeFromRunningThreads(AsyncTask<?, ?, ?> aThread);
    public void setGlobalMacro(String aValue, String aValue2);
    public boolean WrapLoadIncludeFile(Object[] params) throws Exception;
    public IXoneObject getCurrentCompany();
    public boolean isSqlProfilerMode();
    public void setSDCardPath(String aPath);
    public Object PopValue() throws Exception;

    public boolean isReplicaDebugMode();
    public void setEntIdLevel(String entIdLevel);

    public String getEntIdLevel();

    public String getEntIdOwner();

    public void setEntIdOwner(String entIdOwner);

    public String getEntIdColl();

    public void setEntIdColl(String entIdColl);

    public String GetApplicationId();
    public IXoneDebugContext getDebugContext();
    public IDebugger getDebugger();

    public void setObjectPrefix(String objectPrefix);
    public void setOverridenEntryPoint(String entryPoint);
    public void addEntryPointCollection(IXmlNode xonenode, String id);
    public void addLoginCollection(IXmlNode aXmlNode,String name);

    public void setIsEncrypt(boolean aValue);

    public boolean checkStackValueClass(Class<?> className);

    /**
     * A Hashtable rejects null keys and values with NullPointerException, so descriptor names and
     * lists put into the returned table must be non-null.
     */
    public Hashtable<String,List<String>> GetVisualConditionsDescriptors();

    public List<String> GetCurrentVisualConditionsDescriptors();

    public String GetCurrentVisualConditions();

    public String CompeteFilename(String aFileName);

    public boolean isDebugMode();
    public Object GetDbmsNode(String aNodedbms);

    public int getMaxDexFiles();

    public void setCharWidthCompatiblity(boolean CharWidthCompatiblity);

    public boolean isCharWidthCompatiblity();

    public IXoneCollection GetCollection(String aCol) throws Exception;

    public void ClearCollPropValueCaches(String aCollName);

    public XoneCssRule FindStylesheetByClassName(String aCSS_fileName, String aClassName);

    public XoneCssRule FindStylesheetByFileAndClassName(String aCSS_fileName, String aClassName);

    public XoneCssParser FindCssParserByFileName(String aCSS_fileName);

    public void setTabsMode(int tabsMode);

    public IRuntimeObject getUserInterface();

    @Nullable
    public IXoneError getError();

    public IXoneAndroidApp getAndroidApp();

    public SecurityConfig getSecurityConfig();
}
