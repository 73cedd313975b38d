/*
 * Exposes user-interface functions to the script runtime under the object name "UserInterface".
 * The constructor registers type information for each function, keyed by lowercase name. Invoke
 * dispatches on the lowercased name: msgbox and msgboxex print the title and message to standard
 * output and return 0. A few other names return null, sometimes after printing a note, and every
 * other name throws XoneScriptException. GetPropertyManager creates one property manager per
 * lowercase name and caches it for reuse.
 */
package xone.runtime.core;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeParameterType;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Registered names and Invoke's branches are separate sets: "openurl" has type info but reaches
 * Invoke's final else, while "openmenu" has a branch but no type info.
 */
@ScriptAllowed
public class XoneUserInterface implements IRuntimeObject {
	private IScriptRuntime m_runtime;
	/**
	 * Function name in lowercase mapped to its parameter description; filled once by
	 * CreateTypeInfoData.
	 */
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
	/**
	 * Cache of property managers keyed by lowercase name, filled lazily by GetPropertyManager.
	 */
	private Hashtable<String, IRuntimePropertyManager> m_propManagers;

	public XoneUserInterface(IScriptRuntime runtime) {
		m_runtime = runtime;
		m_propManagers = new Hashtable<String, IRuntimePropertyManager>();
		this.CreateTypeInfoData();
	}

	/**
	 * Each entry is stored under getName().toLowerCase(), so a later GetTypeInfo call matches
	 * names regardless of case. Parameters are added in calling order.
	 */
	private void CreateTypeInfoData() {
		XoneVBSTypeInfoHolder oInfo;

		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

		oInfo = new XoneVBSTypeInfoHolder("MsgBox",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("MessageText", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("Caption", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("Options", RuntimeParameterType.RTTI_PARAM_LONG, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("MsgBoxEx",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("MessageText", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("Caption", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("Options", RuntimeParameterType.RTTI_PARAM_LONG, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);

		oInfo = new XoneVBSTypeInfoHolder("ShowCollection",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("CollName", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("Options", RuntimeParameterType.RTTI_PARAM_LONG, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);

		oInfo = new XoneVBSTypeInfoHolder("GetInputString",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("MessageText", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("Caption", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("Options", RuntimeParameterType.RTTI_PARAM_LONG, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("MsgBoxWithSound",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("MessageText", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("Caption", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("Options", RuntimeParameterType.RTTI_PARAM_LONG, false);		
		oInfo.AddParam("Sound", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("Vibrate", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("Repeat", RuntimeParameterType.RTTI_PARAM_LONG, false);				
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);		
	
		oInfo = new XoneVBSTypeInfoHolder("PlaySoundAndVibrate",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		
		oInfo.AddParam("Sound", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("Vibrate", RuntimeParameterType.RTTI_PARAM_STRING, false);			
		oInfo.AddParam("Repeat", RuntimeParameterType.RTTI_PARAM_LONG, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);		

		// Functions that take no arguments are registered without any AddParam calls.
		oInfo = new XoneVBSTypeInfoHolder("StopPlaySoundAndVibrate", 
				RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);	
		
		oInfo = new XoneVBSTypeInfoHolder("StartGPS",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("StopGPS",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("SignDataObject", RuntimeTypeInfoType.RTTI_FUNCTION);		
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("openfile", RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);

		oInfo = new XoneVBSTypeInfoHolder("openurl", RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);	
		
		oInfo = new XoneVBSTypeInfoHolder("ensurevisible", RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("target", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("targettype", RuntimeParameterType.RTTI_PARAM_STRING, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("startscanner", RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("scanertype", RuntimeParameterType.RTTI_PARAM_STRING, false);
		oInfo.AddParam("barcodetype", RuntimeParameterType.RTTI_PARAM_STRING, true);		
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(), oInfo);
	}

	/**
	 * The first call for a name in any letter case builds the manager with arrParams and that
	 * name's type info, which is null for unregistered names. Later calls return the cached
	 * manager and ignore the new arrParams. Example: ("Foo", a) followed by ("FOO", b) returns the
	 * same manager, still holding a.
	 */
	public Object GetPropertyManager(String strName, Object[] arrParams)
			throws XoneScriptException {
		if (m_propManagers.containsKey(strName.toLowerCase()))
			return m_propManagers.get(strName
					.toLowerCase());

		// #BUG: Aqui hay problema: no se estan comprobando los tipos de las
		// propiedades validas de AppendUI
		// ni nada parecido.
		XoneVBSPropertyManager manager = new XoneVBSPropertyManager(strName,
				this, m_runtime, GetTypeInfo(strName));
		manager.setParameters(arrParams);
		m_propManagers.put(strName.toLowerCase(), manager);

		return manager;
	}

	public String getDefaultMethod() {
		return "";
	}

	public String getName() {
		return "UserInterface";
	}

	/**
	 * Returns null for any name that CreateTypeInfoData did not register.
	 */
	public IRuntimeTypeInfo GetTypeInfo(String strName) {
		String strKey;

		strKey = strName.toLowerCase();
		if (m_lstTypeInfoList.containsKey(strKey))
			return m_lstTypeInfoList.get(strKey);

		return null;
	}

	public Object Invoke(String strName, int nFlags, Object[] arrParams)
			throws Exception {

		// Every comparison lowercases strName, so "MsgBox" and "MSGBOX" take the same branch.
		if (strName.toLowerCase().equals("msgbox")) {
			return this.WrapMessageBox(arrParams);
		} else if (strName.toLowerCase().equals("msgboxex")) {
			return this.WrapMessageBox(arrParams);
		} else if (strName.toLowerCase().equals("msgboxwithsound")) {			
			// #TODO			
		}
		else if (strName.toLowerCase().equals("playsoundandvibrate")){
			// #TODO				
		}
		else if (strName.toLowerCase().equals("stopplaysoundandvibrate")){
			// #TODO		
		}
		else if (strName.toLowerCase().equals("startgps")){
			// #TODO							
		}
		else if (strName.toLowerCase().equals("stopgps")){
			// #TODO							
		}		
		else if (strName.toLowerCase().equals("showcollection")) {
			// showcollection, getinputstring and openmenu print a note and return null instead of
			// throwing.
			System.out.println("No está implementado '" + strName + "' en esta versión.");
		} else if (strName.toLowerCase().equals("getinputstring")) {
			System.out.println("No está implementado '" + strName + "' en esta versión.");
		} else if (strName.toLowerCase().equals("openmenu")) {
			System.out.println("No está implementado '" + strName + "' en esta versión.");
		}
		else {
			// Any other name ends here, including registered ones such as "openfile", with the
			// runtime's current code line attached.
			throw new XoneScriptException("Funci\u0097n/M\u008etodo/Propiedad '"
					+ strName + "' no implementada.", -1, m_runtime
					.getCurrentCodeLine());
		}		
		
		return null;
	}

	/**
	 * The null check runs before the count check, so a null array gives error -92113 rather than a
	 * NullPointerException. Exactly three arguments are required, otherwise -92119. The values are
	 * converted through SafeToString and SafeToInt, and the int result of MessageBox is returned
	 * boxed.
	 */
	private Object WrapMessageBox(Object[] arrParams) throws Exception {
		String strMsg;
		String strTitle;
		int nStyle;

		this.CheckNullParameters("MessageBox", arrParams);
		this.CheckIncorrectParamCount("MessageBox", arrParams, 3);

		strMsg = StringUtils.SafeToString(arrParams[0]);
		strTitle = StringUtils.SafeToString(arrParams[1]);
		nStyle = NumberUtils.SafeToInt(arrParams[2]);
		return new Integer(this.MessageBox(strMsg, strTitle, nStyle));			
	}

	/**
	 * Delegates to the runtime, so the result follows whatever scope the runtime currently has.
	 */
	public IRuntimeScope getScope() {
		return m_runtime.getCurrentScope();
	}

	private void CheckIncorrectParamCount(String strName, Object[] arrParams,
			int nCount) throws Exception {
		if (arrParams.length != nCount) {
			throw new XoneGenericException(-92119,
					"Error de ejecución. Número incorrecto de parámetros para '"
							+ strName + "'");
		}
	}

	private void CheckNullParameters(String strName, Object[] arrParams)
			throws Exception {
		if (arrParams == null) {
			throw new XoneGenericException(-92113,
					"Error de ejecución. Faltan parámetros para '" + strName
							+ "'");
		}
	}

	/**
	 * Writes "title:::message" to standard output and returns 0 for every input; for example
	 * ("Hi", "Info", 0) prints "Info:::Hi".
	 */
	public int MessageBox(String strMsg, String strTitle, int nStyle) {
		String out = strTitle + ":::" + strMsg;
		System.out.println(out);
		return 0;
	}

}
