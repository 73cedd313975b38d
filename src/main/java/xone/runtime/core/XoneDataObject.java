package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.events.EventHolder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.sqlparser.SqlType;
import com.pelvera.android.utils.ParcelableUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.exceptions.XoneScriptFailedException;
import com.pelvera.interfaces.FormulaToken;
import com.pelvera.interfaces.IFormulaParseStack;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneEvaluatorNotifier;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;
import com.pelvera.scriphelpers.ScriptDebuggerUtils;
import com.pelvera.xml.XmlUtils;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.InvokeType;
import xone.interfaces.RuntimeParameterType;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.runtime.viewmodel.XOneViewModel;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Implementación del objeto de datos: un registro de una colección.
 */
@ScriptAllowed
public class XoneDataObject implements IXoneObject, IRuntimeObject, IXoneEvaluatorNotifier, Parcelable {

	public static final Parcelable.Creator<XoneDataObject> CREATOR = new Parcelable.Creator<XoneDataObject>() {
		@Override
		public XoneDataObject createFromParcel(Parcel in) {
			return new XoneDataObject(in);
		}

		@Override
		public XoneDataObject[] newArray(int size) {
			return new XoneDataObject[size];
		}
	};

	/**
	 * Built once for all objects; keys are the lower-cased names that GetTypeInfo looks up.
	 */
	private final static Hashtable<String, XoneVBSTypeInfoHolder> m_lstTypeInfoList = createTypeInfoData();

	private static Hashtable<String, XoneVBSTypeInfoHolder> createTypeInfoData() {
		Hashtable<String, XoneVBSTypeInfoHolder> lstData = new Hashtable<String, XoneVBSTypeInfoHolder>();

		XoneVBSTypeInfoHolder xti = new XoneVBSTypeInfoHolder("Item", RuntimeTypeInfoType.RTTI_PROPERTY);
		xti.AddParam("PropName", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstData.put("item", xti);
		xti = new XoneVBSTypeInfoHolder("Variables", RuntimeTypeInfoType.RTTI_PROPERTY);
		xti.AddParam("Name", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstData.put("variables", xti);
		xti = new XoneVBSTypeInfoHolder("Contents", RuntimeTypeInfoType.RTTI_PROPERTY);
		xti.AddParam("Name", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstData.put("contents", xti);
		xti = new XoneVBSTypeInfoHolder("ExecuteNode", RuntimeTypeInfoType.RTTI_FUNCTION);
		xti.AddParam("Node", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstData.put("executenode", xti);
		xti = new XoneVBSTypeInfoHolder("FieldPropertyValue", RuntimeTypeInfoType.RTTI_FUNCTION);
		xti.AddParam("PropName", RuntimeParameterType.RTTI_PARAM_STRING, false);
		xti.AddParam("AttrName", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstData.put("fieldpropertyvalue", xti);
		xti = new XoneVBSTypeInfoHolder("PropertyTitle", RuntimeTypeInfoType.RTTI_FUNCTION);
		xti.AddParam("PropName", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstData.put("propertytitle", xti);
		lstData.put("save", new XoneVBSTypeInfoHolder("Save", RuntimeTypeInfoType.RTTI_FUNCTION));
		lstData.put("deleteobject", new XoneVBSTypeInfoHolder("DeleteObject", RuntimeTypeInfoType.RTTI_FUNCTION));
		lstData.put("clone", new XoneVBSTypeInfoHolder("Clone", RuntimeTypeInfoType.RTTI_FUNCTION));
		lstData.put("ownercollection", new XoneVBSTypeInfoHolder("OwnerCollection", RuntimeTypeInfoType.RTTI_PROPERTY));
		lstData.put("ownerapp", new XoneVBSTypeInfoHolder("OwnerApp", RuntimeTypeInfoType.RTTI_PROPERTY));
		lstData.put("objectindex", new XoneVBSTypeInfoHolder("ObjectIndex", RuntimeTypeInfoType.RTTI_PROPERTY));

		return lstData;
	}

	private XoneDataCollection m_owner;

	// Valores de las propiedades; un valor nulo no se guarda, se quita
	private ConcurrentHashMap<String, Object> m_lstValues;
	private ConcurrentHashMap<String, Object> m_lstOldValues;
	private HashSet<String> m_lstDirtyFields;
	private XoneObjectList m_lstVariables;

	private Hashtable<String, XoneEvalData> m_lstFormulas;
	private Hashtable<String, XoneDataCollection> m_lstContents;
	private Hashtable<String, LinkData> m_lstLinks;
	private ConcurrentHashMap<String, EventHolderList> mapEvents;

	private XOneViewModel m_viewModel;

	private boolean m_bNew;
	private boolean m_bIsCurrentItem;
	private boolean m_bFollowRules;

	public XoneDataObject(XoneDataCollection dc) {
		m_owner = dc;
		m_lstValues = new ConcurrentHashMap<String, Object>();
		m_lstVariables = new XoneObjectList();
		Init();
		m_bNew = true;
	}

	protected XoneDataObject(Parcel in) {
		m_lstValues = new ConcurrentHashMap<String, Object>();
		ParcelableUtils.readValuesConcurrentMap(in, m_lstValues);
		m_lstVariables = in.readParcelable(XoneObjectList.class.getClassLoader());
		// Read in the same order writeToParcel writes: values, variables, then the new flag. The
		// owner collection is not in the parcel, so m_owner stays null until setOwnerCollection is
		// called.
		m_bNew = in.createBooleanArray()[0];
		Init();
	}

	private void Init() {
		m_lstOldValues = new ConcurrentHashMap<String, Object>();
		m_lstDirtyFields = new HashSet<String>();
		m_lstFormulas = new Hashtable<String, XoneEvalData>();
		m_lstContents = new Hashtable<String, XoneDataCollection>();
		m_lstLinks = new Hashtable<String, LinkData>();
		m_bFollowRules = true;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The owner collection is not written; XoneDataCollection.setOwnerApp sets it again.
		ParcelableUtils.writeValuesConcurrentMap(dest, m_lstValues);
		dest.writeParcelable(m_lstVariables, flags);
		dest.writeBooleanArray(new boolean[]{m_bNew});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	//*************
	// Creación y carga
	//*************

	/**
	 * bNew is true for an object created to be filled and inserted, false for one about to be
	 * loaded from a row.
	 */
	public void OnCreate(boolean bNew) {
		m_bNew = bNew;
	}

	public void OnNormalSearh() {
		// Nothing to do after a lookup by key; the row has already been loaded.
	}

	/**
	 * Copies every column of the current row into the object, typed after the property
	 * declarations. Values put before the call and not read from the row, such as MAP_SYS_ORDER,
	 * are kept.
	 */
	public boolean Load(ResultSet rs) throws Exception {
		int nCount = rs.getColumnCount();
		for (int i = 0; i < nCount; i++) {
			String strColumn = rs.getColumnName(i);
			if (StringUtils.IsEmptyString(strColumn))
				continue;

			Object oValue = rs.getValue(strColumn, m_owner.getTypeFromXml(m_owner.PropType(strColumn)));
			// Row values are converted to the declared type like any put.
			oValue = CheckType(strColumn, oValue);
			if (oValue == null)
				m_lstValues.remove(strColumn);
			else
				m_lstValues.put(strColumn, oValue);
		}

		// A loaded object is no longer new and starts with no changes.
		m_bNew = false;
		m_bIsCurrentItem = false;
		ResetChanges();
		return true;
	}

	/**
	 * With deferred load the collection reuses one object for every row and values are read from
	 * the row the collection stands on.
	 */
	public void setIsCurrentItem(boolean bIsCurrentItem) {
		m_bIsCurrentItem = bIsCurrentItem;
		if (bIsCurrentItem) {
			m_bNew = false;
			// Values changed on the row left behind go, but not the MAP_SYS_ORDER just put for this row
			for (String strName : m_lstDirtyFields) {
				if (!strName.equals("MAP_SYS_ORDER"))
					m_lstValues.remove(strName);
			}
			ResetChanges();
		}
	}

	private void ResetChanges() {
		m_lstDirtyFields.clear();
		m_lstOldValues.clear();
		m_lstLinks.clear();
		synchronized (m_lstFormulas) {
			for (XoneEvalData evalData : m_lstFormulas.values())
				evalData.Invalidate();
		}
	}

	/**
	 * With bLoaded the copy keeps the state of this object; otherwise it is a new object without
	 * key, to be inserted.
	 */
	public XoneDataObject Clone(boolean bLoaded) throws Exception {
		// CreateObject receives the new flag: true when the copy is to be inserted.
		XoneDataObject pNew = m_owner.CreateObject(!bLoaded);
		pNew.m_lstValues.putAll(m_lstValues);
		// A current item's unchanged values live in the collection's row, so they are copied field
		// by field.
		if (m_bIsCurrentItem) {
			for (String strName : m_owner.GetFields()) {
				Object oValue = get(strName);
				if (oValue != null)
					pNew.m_lstValues.put(strName, oValue);
			}
		}

		if (bLoaded) {
			pNew.m_bNew = m_bNew;
		} else {
			// Every field of a composite key is removed, so the copy gets a new key when saved.
			for (String strPk : m_owner.getIdFieldName().split(","))
				pNew.m_lstValues.remove(strPk.trim());
		}

		for (Enumeration<String> keys = m_lstVariables.keys(); keys.hasMoreElements(); ) {
			String strKey = keys.nextElement();
			pNew.setVariables(strKey, m_lstVariables.get(strKey));
		}

		return pNew;
	}

	//*************
	// Valores
	//*************

	@Override
	public Object get(String strName) throws Exception {
		if (strName == null)
			return null;
		// On the shared current-item object a field not changed since the row was entered is read
		// from the collection's row. Once changed it is dirty and its own value in m_lstValues
		// wins.
		if (m_bIsCurrentItem && !m_lstDirtyFields.contains(strName)) {
			Object oValue = m_owner.GetCurrentItemValue(strName);
			if (oValue != null)
				return CheckType(strName, oValue);
		}

		if (m_owner.IsFormulaProperty(strName))
			return EvaluateFormulaProperty(strName);

		Object oValue = m_lstValues.get(strName);
		if (oValue != null)
			return oValue;

		if (m_owner.IsMappedField(strName))
			return GetLinkedValue(strName);

		return null;
	}

	@Override
	public void put(String strName, long lValue) throws Exception {
		put(strName, Long.valueOf(lValue));
	}

	@Override
	public void put(String strName, Object oValue) throws Exception {
		oValue = CheckType(strName, oValue);

		// A current item keeps its unchanged values in the collection's row, not in m_lstValues,
		// so the old value has to come through get() there.
		Object oOldValue = m_bIsCurrentItem ? get(strName) : m_lstValues.get(strName);
		// Putting the same value again marks nothing dirty and notifies no one.
		if (ObjUtils.EqualObj(oOldValue, oValue))
			return;

		if (oValue == null)
			m_lstValues.remove(strName);
		else
			m_lstValues.put(strName, oValue);

		// Se guarda el valor anterior al primer cambio, para poder deshacerlo
		if (oOldValue != null && !m_lstOldValues.containsKey(strName))
			m_lstOldValues.put(strName, oOldValue);
		m_lstDirtyFields.add(strName);

		// Linked fields that hang from this one must be looked up again
		m_lstLinks.remove(strName);
		// Only a field with mapcol can have other fields linked to it. Their copies in m_lstValues
		// are dropped so they are looked up again through the new key.
		if (!StringUtils.IsEmptyString(m_owner.FieldPropertyValue(strName, "mapcol"))) {
			IXmlNodeList lstLinked = m_owner.GetNodeList("prop", "linkedto", strName);
			if (lstLinked != null) {
				for (int i = 0; i < lstLinked.count(); i++)
					m_lstValues.remove(lstLinked.get(i).getAttrValue("name"));
			}
		}

		// Only formulas that name this field as a trigger are marked for recalculation.
		synchronized (m_lstFormulas) {
			for (XoneEvalData evalData : m_lstFormulas.values()) {
				if (evalData.getFormula().IsTrigger(strName))
					evalData.Invalidate();
			}
		}

		// postValue may be called from any thread; observers get the change on the main thread.
		if (m_viewModel != null)
			m_viewModel.getLiveData().postValue(new DataObjectHolder(strName, this));
	}

	@Override
	public Object GetPropertyValue(String strName) throws Exception {
		return get(strName);
	}

	@Override
	public void SetPropertyValue(String strName, Object oValue) throws Exception {
		put(strName, oValue);
	}

	/**
	 * Value as stored in the object, without linked-field or formula evaluation.
	 */
	public Object GetRawPropertyValue(String strName) {
		if (m_bIsCurrentItem && !m_lstDirtyFields.contains(strName)) {
			Object oValue = m_owner.GetCurrentItemValue(strName);
			if (oValue != null)
				return oValue;
		}
		return m_lstValues.get(strName);
	}

	@Override
	public long GetLong(String strName) throws Exception {
		return NumberUtils.SafeToLong(get(strName));
	}

	@Override
	public double GetDblVal(String strName) throws Exception {
		return NumberUtils.SafeToDouble(get(strName));
	}

	@Override
	public int GetRawNumberField(String strName) throws Exception {
		return NumberUtils.SafeToInt(get(strName));
	}

	@Override
	public String GetRawStringField(String strName) throws Exception {
		return StringUtils.SafeToString(get(strName));
	}

	@ScriptAllowed
	public Object getValue(String strName) throws Exception {
		return get(strName);
	}

	@ScriptAllowed
	public void setValue(String strName, Object oValue) throws Exception {
		SetPropertyValue(strName, oValue);
	}

	@Override
	public Object getOldItem(String strName) {
		return m_lstOldValues.get(strName);
	}

	@Override
	public boolean getDirty() {
		return m_lstDirtyFields.size() > 0;
	}

	/**
	 * Values follow the declared type: numbers for N types, calendars for dates. Undeclared fields
	 * keep what they are given.
	 */
	private Object CheckType(String strName, Object oValue) throws Exception {
		if (oValue == null)
			return null;
		// Builders and other CharSequences become Strings so the String checks below apply to
		// them.
		if (oValue instanceof CharSequence && !(oValue instanceof String))
			oValue = oValue.toString();

		String strType = m_owner.PropType(strName);
		// Types starting with D, except DR, and TT are dates. An empty string is stored as no
		// value, and strings and Dates become calendars.
		if ((strType.startsWith("D") && !strType.equals("DR")) || strType.equals("TT")) {
			if (oValue instanceof String && ((String) oValue).length() == 0)
				return null;
			return oValue instanceof String || oValue instanceof java.util.Date ? ObjUtils.SafeToDate(oValue) : oValue;
		}
		if (strType.startsWith("N") && oValue instanceof String) {
			if (((String) oValue).length() == 0)
				return null;
			// N and NC hold whole numbers, so "12.5" is passed to SafeToLong. Any other N type is
			// converted to a double.
			if (strType.equals("N") || strType.equals("NC"))
				return NumberUtils.SafeToLong(oValue);
			return NumberUtils.SafeToDouble(oValue);
		}
		return oValue;
	}

	@Override
	public void FieldEvaluationCompleted(Object objId, String strFieldName, Object oValue) {
		// Results stored here bypass put, so they do not mark the field dirty or notify the view
		// model.
		if (oValue == null)
			m_lstValues.remove(strFieldName);
		else
			m_lstValues.put(strFieldName, oValue);
	}

	/**
	 * A formula starting with SELECT is a query answered through CXoneFormulaEvaluator; any other
	 * formula is parsed by the collection and evaluated with this object's values.
	 */
	private Object EvaluateFormulaProperty(String strName) throws Exception {
		String strFormula = m_owner.FieldPropertyValue(strName, "formula").trim();
		if (StringUtils.IsEmptyString(strFormula))
			return null;

		if (strFormula.toUpperCase(Locale.US).startsWith("SELECT ")) {
			String strType = m_owner.PropType(strName);
			String strSql = m_owner.EvaluateAllMacros(PrepareSqlString(strFormula), true);
			new CXoneFormulaEvaluator(m_owner.getConnection(), GetObjectIdString(), strName, strType,
					null, m_owner.getTypeFromXml(strType), strSql, this).run();
			// CXoneFormulaEvaluator reports back through FieldEvaluationCompleted, which stores
			// the result in m_lstValues. That is why the value is read from there after run().
			return m_lstValues.get(strName);
		}

		if (!m_owner.AddFormula(strFormula))
			return null;

		IFormulaParser parser = m_owner.getFormulas().get(strFormula);
		// The parser is shared by every object of the collection, so its stack is cloned before
		// this object's field values are written into the tokens.
		IFormulaParseStack stack = parser.getStack().Clone();
		for (FormulaToken token : stack.getTokenList()) {
			if (token.isField())
				token.setRawToken(get(token.getFieldName()));
		}
		return parser.EvaluateFormula(stack);
	}

	/**
	 * A field with linkedto and linkedfield shows linkedfield of the object that the linkedto
	 * field points at through its mapcol and mapfld.
	 */
	private Object GetLinkedValue(String strName) throws Exception {
		String strLinkedTo = m_owner.FieldPropertyValue(strName, "linkedto");
		String strLinkedField = m_owner.FieldPropertyValue(strName, "linkedfield");
		if (StringUtils.IsEmptyString(strLinkedTo) || StringUtils.IsEmptyString(strLinkedField))
			return null;

		LinkData link = m_lstLinks.get(strLinkedTo);
		if (link == null) {
			String strMapCol = m_owner.FieldPropertyValue(strLinkedTo, "mapcol");
			String strMapFld = m_owner.FieldPropertyValue(strLinkedTo, "mapfld");
			// The key used to find the main object is the current value of the linkedto field,
			// itself possibly linked or from the row.
			Object oKey = get(strLinkedTo);
			if (StringUtils.IsEmptyString(strMapCol) || StringUtils.IsEmptyString(strMapFld) || oKey == null)
				return null;

			XoneDataCollection pColl = getOwnerApp().GetCollection(strMapCol);
			XoneDataObject pMain = pColl == null ? null : pColl.GetObject(strMapFld, oKey);
			if (pMain == null)
				return null;

			link = new LinkData(pMain);
			// The main object is kept until the linkedto field changes or the changes are reset.
			m_lstLinks.put(strLinkedTo, link);
		}

		link.getFields().put(strName, strLinkedField);
		return link.getMain().get(strLinkedField);
	}

	@Override
	public Hashtable<String, XoneEvalData> getFormulas() {
		// The owner's formula table is locked while it is walked. One XoneEvalData is made per
		// formula text, only on first sight.
		Hashtable<String, IFormulaParser> lstFormulas = m_owner.getFormulas();
		synchronized (lstFormulas) {
			for (Map.Entry<String, IFormulaParser> entry : lstFormulas.entrySet()) {
				if (!m_lstFormulas.containsKey(entry.getKey()))
					m_lstFormulas.put(entry.getKey(), new XoneEvalData(entry.getValue(), this));
			}
		}
		return m_lstFormulas;
	}

	public void setViewModel(XOneViewModel viewModel) {
		m_viewModel = viewModel;
	}

	//*************
	// Variables
	//*************

	@Override
	@ScriptAllowed
	public Object getVariables(String strKey) {
		return m_lstVariables.get(strKey);
	}

	@Override
	@ScriptAllowed
	public void setVariables(String strKey, Object oValue) {
		m_lstVariables.put(strKey, oValue);
	}

	@Override
	public void putVariables(String strKey, Object oValue) {
		setVariables(strKey, oValue);
	}

	public void ClearAllVariables() {
		m_lstVariables.clear();
	}

	//*************
	// Identificadores
	//*************

	@Override
	public long getId() {
		// Any failure reading the key gives 0.
		try {
			return NumberUtils.SafeToLong(get(m_owner.getIdFieldName()));
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public String GetObjectIdString() throws Exception {
		return GetObjectIdString(false);
	}

	/**
	 * The key as a SQL literal, the same text the collection keys its objects with: 5 or 'ABC'.
	 * An object without key gives "NULL". The id is worked out on every call, so bRefresh changes
	 * nothing.
	 */
	public String GetObjectIdString(boolean bRefresh) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String strPk : m_owner.getIdFieldName().split(",")) {
			Object oValue = get(strPk.trim());
			// If any key field is missing or empty the whole result is "NULL". For keys "ID,LINE"
			// with 5 and 2 the result is "5,2".
			if (oValue == null || StringUtils.IsEmptyString(oValue.toString()))
				return "NULL";

			if (sb.length() > 0)
				sb.append(",");
			sb.append(m_owner.DevelopObjectValue(m_owner.getStringKey() ? oValue.toString() : NumberUtils.SafeToLongObj(oValue)));
		}
		return sb.toString();
	}

	@ScriptAllowed
	public int getObjectIndex() {
		return m_owner.ObjectIndex(this);
	}

	/**
	 * Expands ##FLD_name## with the developed value of the field and ##ID## with the object key.
	 */
	@Override
	public String PrepareSqlString(String strText) throws Exception {
		// Text without "##" is returned as given.
		if (StringUtils.IsEmptyString(strText) || strText.indexOf("##") == -1)
			return strText;

		int nStart = strText.indexOf("##FLD_");
		while (nStart != -1) {
			// Skips the 6 characters of "##FLD_" so the closing "##" is searched after the field
			// name. Without a closing "##" the rest is left unexpanded.
			int nEnd = strText.indexOf("##", nStart + 6);
			if (nEnd == -1)
				break;

			String strValue = m_owner.DevelopObjectValue(get(strText.substring(nStart + 6, nEnd)));
			strText = StringUtils.Replace(strText, strText.substring(nStart, nEnd + 2), strValue);
			// The search goes on after the inserted value, so a value that itself contains ##FLD_
			// is not expanded again. For "A=##FLD_X## AND B=##FLD_Y##" with X = 5 the text becomes
			// "A=5 AND B=##FLD_Y##" and the search resumes just past the 5.
			nStart = strText.indexOf("##FLD_", nStart + strValue.length());
		}

		if (strText.indexOf("##ID##") != -1)
			strText = StringUtils.Replace(strText, "##ID##", GetObjectIdString());

		return strText;
	}

	/**
	 * Rule nodes of macros: the rule holds when the field named by "field" has the text of
	 * "value".
	 */
	public boolean EvaluateRule(IXmlNode xmlRule) throws Exception {
		String strField = XmlUtils.GetNodeAttr(xmlRule, "field");
		// A rule without a field always holds.
		if (StringUtils.IsEmptyString(strField))
			return true;
		return StringUtils.SafeToString(get(strField)).equals(XmlUtils.GetNodeAttr(xmlRule, "value"));
	}

	//*************
	// Grabación y borrado
	//*************

	public void setFollowRules(boolean bFollowRules) {
		m_bFollowRules = bFollowRules;
	}

	/**
	 * A new object is inserted; a loaded one updates only its changed fields. Values go to the
	 * connection in a parsed sentence.
	 */
	@Override
	public boolean Save() throws Exception {
		// Special collections are not backed by a table, so there is nothing to write.
		if (m_owner.getSpecial())
			return true;

		XoneConnectionData connection = m_owner.getConnection();
		String strPk = m_owner.getUpdateIdFieldName();
		// A comma in the update key marks a composite key.
		boolean bSingleKey = strPk.indexOf(',') == -1;
		SqlParser parser = new SqlParser(connection.getRowIdFieldName(), getOwnerApp().getMessageHolder());
		parser.SetTableName(GetFixedTableName(connection));

		if (m_bNew) {
			// A single string key is generated before the insert because the database cannot
			// supply one. Composite keys must already be set.
			if (bSingleKey && m_owner.getStringKey() && get(strPk) == null)
				put(strPk, m_owner.GenerateRowId());

			parser.SetSqlType(SqlType.SQLTYPE_INSERT);
			for (Map.Entry<String, Object> entry : m_lstValues.entrySet()) {
				if (IsSavedField(entry.getKey()))
					parser.SetFieldValue(m_owner.MapField(entry.getKey()), connection.DevelopObjectValue(entry.getValue()));
			}
			// Sin valores, la clave a NULL: un INSERT sin columnas no es válido
			if (parser.GetFields().size() == 0)
				parser.SetFieldValue(m_owner.MapField(strPk), "NULL");
		} else {
			parser.SetSqlType(SqlType.SQLTYPE_UPDATE);
			// An update sends only dirty fields. A field that was set to null is sent with the
			// value m_lstValues gives for it, since null values are removed.
			for (String strName : m_lstDirtyFields) {
				if (IsSavedField(strName))
					parser.SetFieldValue(m_owner.MapField(strName), connection.DevelopObjectValue(m_lstValues.get(strName)));
			}
			// With no changed saved column there is no sentence to run. The changes are still
			// dropped.
			if (parser.GetFields().size() == 0) {
				ResetChanges();
				return true;
			}
			parser.SetWhereSentence(GetKeyWhere());
		}

		try {
			long nNewId = ExecuteParsedSql(connection, parser);
			// Only a single key that was not set and was not generated takes the key the database
			// reports.
			if (m_bNew && bSingleKey && get(strPk) == null && nNewId > 0)
				m_lstValues.put(strPk, Long.valueOf(nNewId));
		} catch (XoneGenericException e) {
			throw e;
		} catch (Exception e) {
			String strMessage = getOwnerApp().getMessageHolder().GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::Save");
			throw new XoneGenericException(-1100, e, strMessage + StringUtils.SafeToString(e.getMessage()));
		}

		// The object stops being new and clears its changes only after the sentence succeeded. The
		// key is registered after that, since an insert may have just filled it.
		m_bNew = false;
		ResetChanges();
		m_owner.RegisterObjectKey(this);
		return true;
	}

	/**
	 * Deletes the row of this object. Removing it from the collection is left to the collection.
	 */
	public boolean DeleteObject() {
		// A new object has no row yet, so there is nothing to delete.
		if (m_bNew || m_owner.getSpecial())
			return true;

		try {
			XoneConnectionData connection = m_owner.getConnection();
			SqlParser parser = new SqlParser(connection.getRowIdFieldName(), getOwnerApp().getMessageHolder());
			parser.SetTableName(GetFixedTableName(connection));
			parser.SetSqlType(SqlType.SQLTYPE_DELETE);
			parser.SetWhereSentence(GetKeyWhere());
			ExecuteParsedSql(connection, parser);
		} catch (XoneGenericException e) {
			throw e;
		} catch (Exception e) {
			String strMessage = getOwnerApp().getMessageHolder().GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::DeleteObject");
			throw new XoneGenericException(-1101, e, strMessage + StringUtils.SafeToString(e.getMessage()));
		}
		return true;
	}

	/**
	 * " WHERE ID=5", or every field of a composite key joined with AND.
	 */
	private String GetKeyWhere() throws Exception {
		StringBuilder sb = new StringBuilder(" WHERE ");
		String[] arrKeys = m_owner.getUpdateIdFieldName().split(",");
		for (int i = 0; i < arrKeys.length; i++) {
			if (i > 0)
				sb.append(" AND ");
			// For keys "ID,LINE" with values 5 and 2 this gives " WHERE ID=5 AND LINE=2".
			sb.append(arrKeys[i].trim()).append("=").append(m_owner.DevelopObjectValue(get(arrKeys[i].trim())));
		}
		return sb.toString();
	}

	/**
	 * The update object (or the object name) with the collection's object prefix in place of the
	 * connection prefix.
	 */
	private String GetFixedTableName(XoneConnectionData connection) {
		String strTable = m_owner.getUpdateObjectName();
		if (StringUtils.IsEmptyString(strTable))
			strTable = m_owner.getObjectName();
		return connection.FixObjectName(strTable, m_owner.getPrefix());
	}

	/**
	 * Only declared properties are columns: not mapped or linked fields, formulas, bits, buttons
	 * or contents.
	 */
	private boolean IsSavedField(String strName) throws Exception {
		for (String strPk : m_owner.getUpdateIdFieldName().split(",")) {
			// Key fields are always written, declared as prop or not.
			if (strName.equals(strPk.trim()))
				return true;
		}
		if (m_owner.GetNode("prop", "name", strName) == null)
			return false;
		if (m_owner.IsMappedField(strName) || m_owner.IsFormulaProperty(strName) || m_owner.IsBitProperty(strName))
			return false;
		String strType = m_owner.PropType(strName);
		// Properties of type B, and types starting with Z, are not columns.
		return !strType.equals("B") && !strType.startsWith("Z");
	}

	/**
	 * Replicated collections go through the connection, which queues the sentence and fills the
	 * ROWID. Otherwise the sentence runs on a statement, where insert and update values are bound
	 * and not written into the SQL text. Returns the key of an inserted row, or -1.
	 */
	private long ExecuteParsedSql(XoneConnectionData connection, SqlParser parser) throws Exception {
		if (m_owner.getReplicate()) {
			connection.ExecuteParsedSql(parser);
			// Only a replicated insert with a numeric key looks the new key up, by the ROWID the
			// connection filled in.
			if (parser.GetSqlType() != SqlType.SQLTYPE_INSERT || m_owner.getStringKey())
				return -1;
			return connection.RetrieveNumericKey(parser.GetTableName(), m_owner.getUpdateIdFieldName(),
					connection.getRowIdFieldName(), parser.GetFieldValue(connection.getRowIdFieldName()));
		}

		Connection conn = connection.GetNewConnection(false);
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(parser);
		} finally {
			stmt.close();
		}
		// The inserted id is asked of the same connection that ran the insert.
		return parser.GetSqlType() == SqlType.SQLTYPE_INSERT ? conn.LastInsertedRowId() : -1;
	}

	//*************
	// Colección, contenidos y nodos
	//*************

	@Override
	@ScriptAllowed
	public XoneDataCollection getOwnerCollection() {
		return m_owner;
	}

	public void setOwnerCollection(XoneDataCollection owner) {
		m_owner = owner;
	}

	@Override
	@ScriptAllowed
	public XoneApplication getOwnerApp() {
		return m_owner.getOwnerApp();
	}

	@Override
	public XoneDataCollection Contents(int nIndex) throws Exception {
		IXmlNodeList lstContents = m_owner.GetNodeList("contents");
		// An index out of range, or no contents nodes, gives null.
		if (lstContents == null || nIndex < 0 || nIndex >= lstContents.count())
			return null;
		return Contents(lstContents.get(nIndex).getAttrValue("name"));
	}

	/**
	 * A contents node names its source collection in "src" (its own name otherwise). Each object
	 * keeps its own copy, owned by it, with the node's filter added to the link filter.
	 */
	@Override
	public XoneDataCollection Contents(String strName) throws Exception {
		XoneDataCollection pColl = m_lstContents.get(strName);
		if (pColl != null)
			return pColl;

		IXmlNode xmlContents = m_owner.GetNode("contents", "name", strName);
		if (xmlContents == null)
			return null;

		String strSource = xmlContents.getAttrValue("src");
		if (StringUtils.IsEmptyString(strSource))
			strSource = strName;

		XoneDataCollection pSource = getOwnerApp().GetCollection(strSource);
		if (pSource == null)
			return null;

		// The copy is loaded before taking this object as owner. A failed load caches nothing, so
		// the next call tries again.
		pColl = new XoneDataCollection(pSource, strName, pSource.m_nVersionXml);
		if (!pColl.Load())
			return null;
		pColl.setOwnerObject(this);

		String strFilter = xmlContents.getAttrValue("filter");
		if (!StringUtils.IsEmptyString(strFilter)) {
			String strLinkFilter = pColl.getLinkFilter();
			// With link filter "A=1" and filter "B=2" the result is "(A=1) AND (B=2)".
			pColl.setLinkFilter(StringUtils.IsEmptyString(strLinkFilter) ? strFilter : "(" + strLinkFilter + ") AND (" + strFilter + ")");
		}
		String strSort = xmlContents.getAttrValue("sort");
		if (!StringUtils.IsEmptyString(strSort))
			pColl.setSort(strSort);

		// Cached per object until ClearCaches.
		m_lstContents.put(strName, pColl);
		return pColl;
	}

	@Override
	public void ClearCaches() {
		m_lstContents.clear();
		m_lstLinks.clear();
		m_lstFormulas.clear();
	}

	public void PrepareSpecialCollection(XoneDataCollection pColl) {
		// Special contents hold the objects put in them; there is nothing to prepare here.
	}

	@Override
	public IXmlNode GetNode(String strName) {
		return m_owner.GetNode(strName);
	}

	@Override
	public IXmlNodeList GetNodeList(String strNodePath, String strAttrName, String strAttrValue, boolean bSearchInAppNode) {
		return m_owner.GetNodeList(strNodePath, strAttrName, strAttrValue, bSearchInAppNode);
	}

	@Override
	public boolean FieldExists(String strName) throws Exception {
		return m_owner.FieldExists(strName);
	}

	@Override
	public String FieldPropertyValue(String strField, String strPropName) throws Exception {
		return m_owner.FieldPropertyValue(strField, strPropName);
	}

	@Override
	public String FieldPropertyValue(String strField, String strPropName, boolean bAdvanced) throws Exception {
		return m_owner.FieldPropertyValue(strField, strPropName, bAdvanced);
	}

	@Override
	public String NodePropertyValue(String strNode, String strName, String strPropName, boolean bAdvanced) throws Exception {
		return m_owner.NodePropertyValue(strNode, strName, strPropName, bAdvanced);
	}

	@Override
	public String NodePropertyValue(String strNode, String strName, String strPropName) throws Exception {
		return m_owner.NodePropertyValue(strNode, strName, strPropName);
	}

	@Override
	public String PropertyTitle(String strName) throws Exception {
		return m_owner.PropertyTitle(strName);
	}

	@Override
	public String PropertyGroup(String strName) throws Exception {
		return m_owner.PropetyGroup(strName);
	}

	/**
	 * Changes the attribute in the collection's XML, so it applies to every object of it.
	 */
	@Override
	public void SetFieldPropertyValue(String strField, String strPropName, String strValue) {
		IXmlNode xmlProp = m_owner.GetNode("prop", "name", strField);
		if (xmlProp == null)
			return;
		xmlProp.setAttrValue(strPropName, strValue);
		// Cached property values of the collection are cleared so the new attribute is read.
		getOwnerApp().ClearCollPropValueCache(m_owner.getName());
	}

	//*************
	// Ejecución de nodos y scripts
	//*************

	/**
	 * The node name may carry its arguments, as in "nodo(1,'a')".
	 */
	@Override
	public boolean ExecuteNode(String strNode) throws Exception {
		String strName = strNode.trim();
		Object[] arrParams = null;

		int nOpen = strName.indexOf('(');
		// nOpen > 0 requires a name before the parenthesis. Arguments are split at every comma,
		// quoted or not.
		if (nOpen > 0 && strName.endsWith(")")) {
			String strParams = strName.substring(nOpen + 1, strName.length() - 1).trim();
			strName = strName.substring(0, nOpen).trim();
			if (strParams.length() > 0) {
				arrParams = strParams.split(",");
				for (int i = 0; i < arrParams.length; i++) {
					String strParam = ((String) arrParams[i]).trim();
					// The first and last characters are dropped when the argument starts with a
					// quote: "'a'" gives "a".
					if (strParam.length() > 1 && (strParam.startsWith("'") || strParam.startsWith("\"")))
						strParam = strParam.substring(1, strParam.length() - 1);
					arrParams[i] = strParam;
				}
			}
		}

		return ExecuteNode(GetNode(strName), arrParams);
	}

	@Override
	public boolean ExecuteNode(String strNode, Object[] arrParams) throws Exception {
		return ExecuteNode(GetNode(strNode), arrParams);
	}

	/**
	 * Runs the node's actions in order; a node without actions (a ui event, say) is run as an
	 * action itself. A missing node gives false.
	 */
	@Override
	public boolean ExecuteNode(IXmlNode xmlNode, Object[] arrParams) throws Exception {
		if (xmlNode == null)
			return false;

		IXmlNodeList xmlActions = xmlNode.SelectNodes("action");
		// A node without action children is run as an action itself.
		if (xmlActions.count() == 0) {
			DoRunScript(xmlNode, arrParams);
			return true;
		}

		for (int i = 0; i < xmlActions.count(); i++) {
			IXmlNode xmlAction = xmlActions.get(i);
			String strType = XmlUtils.GetNodeAttr(xmlAction, "type");
			// Actions of any other type are not run here.
			if (StringUtils.IsEmptyString(strType) || strType.equals("runscript"))
				DoRunScript(xmlAction, arrParams);
		}

		return true;
	}

	/**
	 * Same steps as XoneDataCollection.DoRunScript, with this object as the script host.
	 */
	private <T> T DoRunScript(IXmlNode xmlNode, Object[] pArgs) throws Exception {
		XoneApplication app = getOwnerApp();
		ScriptContext pCtx = new ScriptContext(this);
		IXmlNodeList xmlIncludes = xmlNode.SelectNodes("include");

		for (int iCount = 0; iCount < xmlIncludes.count(); iCount++) {
			IXmlNode xmlInclude = xmlIncludes.get(iCount);
			String strIncludeFile = xmlInclude.getAttrValue("file");
			if (StringUtils.IsEmptyString(strIncludeFile))
				continue;

			String strIncLang = StringUtils.SafeToString(xmlInclude.getAttrValue("language"), "vbscript").toLowerCase();
			String strIncEncoding = xmlInclude.getAttrValue("encoding");
			if (strIncLang.equals("javascript")) {
				app.LoadJavascriptIncludeFile(strIncludeFile, strIncEncoding,
						StringUtils.ParseBoolValue(xmlInclude.getAttrValue("delay-compilation"), false),
						StringUtils.ParseBoolValue(xmlInclude.getAttrValue("compile"), true), new ScriptContext(this));
			} else {
				VbsScript oScript = app.LoadIncludeFile(strIncludeFile, null, "vbscript", strIncEncoding);
				// A vbscript include that cannot be loaded stops the run. Javascript includes are
				// handed to the application instead.
				if (oScript == null) throw new XoneScriptFailedException(-1, "Script execution failed in LoadIncludeFile(), file name " + strIncludeFile);
				pCtx.getLocalIncludes().addElement(oScript);
			}
		}

		if (pArgs != null)
			pCtx.ExtractArguments(xmlNode, pArgs);

		IXmlNodeList xmlList = xmlNode.SelectNodes("script");
		for (int iCount = 0; iCount < xmlList.count(); iCount++) {
			IXmlNode xmlAux = xmlList.get(iCount);

			// Los scripts con nombre se buscan en la colección
			String strScriptName = XmlUtils.GetNodeAttr(xmlAux, "name");
			if (!StringUtils.IsEmptyString(strScriptName))
				xmlAux = m_owner.GetNode("script", "name", strScriptName);

			// A named script not found in the collection is skipped.
			if (xmlAux == null) continue;

			String strScriptLang = XmlUtils.GetNodeAttr(xmlAux, "language");
			if (StringUtils.IsEmptyString(strScriptLang))
				strScriptLang = app.getDefaultScriptLanguage();

			// Only the first script that resolves runs, and its result is returned.
			return app.RunScript(ScriptDebuggerUtils.GenerateFunctionName(xmlNode), strScriptLang, xmlAux.getText(), pCtx);
		}

		return null;
	}

	/**
	 * Runs script text: aModule is the language, aFunction the name shown in errors and aParams
	 * the code.
	 */
	@Override
	public <T> T DoRunScriptFunction(CharSequence aModule, CharSequence aFunction, CharSequence aParams, Object[] aObjs) throws Exception {
		ScriptContext pCtx = new ScriptContext(this);
		if (aObjs != null)
			pCtx.ExtractArguments(aObjs);

		return getOwnerApp().RunScript(StringUtils.SafeToString(aFunction), StringUtils.SafeToString(aModule), StringUtils.SafeToString(aParams), pCtx);
	}

	/**
	 * A bound javascript function runs with "self" set to this object, as
	 * XoneBaseActivity.invokeScriptCallback does; bound text runs through DoRunScriptFunction.
	 */
	@Override
	public <T> T DoRunScriptFunction(EventHolder anEH, Object[] aObjs) throws Exception {
		Object oFirst = anEH.getFirst();
		if (!(oFirst instanceof Function)) {
			// A first element that is not a Function is javascript text. With no first element the
			// holder's vbscript text runs instead.
			if (oFirst != null)
				return DoRunScriptFunction("javascript", anEH.getEventName(), oFirst.toString(), aObjs);
			return DoRunScriptFunction("vbscript", anEH.getEventName(), anEH.getFunctionText(), aObjs);
		}

		// The caller's array is cloned so unwrapping name-value pairs into their values does not
		// change it.
		Object[] arrArgs = aObjs == null ? new Object[0] : aObjs.clone();
		for (int i = 0; i < arrArgs.length; i++) {
			if (arrArgs[i] instanceof CXoneNameValuePair)
				arrArgs[i] = ((CXoneNameValuePair) arrArgs[i]).Value;
		}

		ScriptableObject global = XOneJavascript.getGlobalScope();
		// Without a global scope the function runs without "self" being set.
		if (global == null)
			return XOneJavascript.run((Function) oFirst, arrArgs);

		// "self" is put back in finally, so after a nested call or an exception it again names the
		// object it named before.
		Object oldSelf = ScriptableObject.getProperty(global, "self");
		ScriptableObject.putProperty(global, "self", this);
		try {
			return XOneJavascript.run((Function) oFirst, arrArgs);
		} finally {
			ScriptableObject.putProperty(global, "self", oldSelf);
		}
	}

	//*************
	// Eventos
	//*************

	@ScriptAllowed
	public void bind(Object... arrParams) {
		// Handlers bound from script are added without dropping those from the XML.
		bind(false, arrParams);
	}

	/**
	 * bind(prop, event, handler[, data]) keeps the handler under the event and prop, which is how
	 * the views ask for it; bind(event, handler) keeps it under the event alone.
	 */
	@Override
	public void bind(boolean bFirst, Object... arrParams) {
		Utils.CheckNullParameters("bind", arrParams);
		Utils.CheckIncorrectParamRange("bind", arrParams, 2, 4);

		EventHolder holder;
		String strKey;
		if (arrParams.length == 2) {
			// Event names are lower-cased; prop names keep their case.
			strKey = StringUtils.SafeToString(arrParams[0]).toLowerCase();
			holder = new EventHolder(arrParams[1], null, strKey, null, bFirst);
		} else {
			String strProp = StringUtils.SafeToString(arrParams[0]);
			String strEvent = StringUtils.SafeToString(arrParams[1]).toLowerCase();
			strKey = Utils.generateEventKey(strEvent, strProp);
			// The fourth argument, when given, is data kept with the handler.
			holder = new EventHolder(arrParams[2], arrParams.length > 3 ? arrParams[3] : null, strEvent, strProp, bFirst);
		}

		if (TextUtils.isEmpty(strKey))
			throw new IllegalArgumentException("bind" + "(): Empty event name");

		AddEventHolder(strKey, holder, Utils.ScriptLanguage.JAVASCRIPT, bFirst);
	}

	/**
	 * Called as EventsManager does: the prop, the event and the script text.
	 */
	@Override
	public void bindVbscript(boolean bFirst, String strProp, String strEvent, String strScript) {
		if (TextUtils.isEmpty(strEvent))
			throw new IllegalArgumentException("bind" + "(): Empty event name");

		// Without a prop the handler is kept under the event name alone.
		String strKey = TextUtils.isEmpty(strProp) ? strEvent : Utils.generateEventKey(strEvent, strProp);
		AddEventHolder(strKey, new EventHolder(strScript, strEvent, strProp, bFirst), Utils.ScriptLanguage.VBSCRIPT, bFirst);
	}

	/**
	 * Synchronized so two binds cannot each create the map or the list for the same key.
	 */
	private synchronized void AddEventHolder(String strKey, EventHolder holder, Utils.ScriptLanguage language, boolean bFirst) {
		if (mapEvents == null)
			mapEvents = new ConcurrentHashMap<String, EventHolderList>();

		EventHolderList list = mapEvents.get(strKey);
		if (list == null) {
			list = new EventHolderList(language);
			mapEvents.put(strKey, list);
		}

		// Binding first drops the handlers that came from the XML
		if (bFirst)
			list.clearEventFromXml();

		list.add(holder);
	}

	@Override
	public EventHolderList getEventCallback(String strEventName, String strElementName) {
		return getEventCallback(Utils.generateEventKey(strEventName, strElementName));
	}

	@Override
	public EventHolderList getEventCallback(String strEventName) {
		if (mapEvents != null && mapEvents.containsKey(strEventName))
			return mapEvents.get(strEventName);

		return null;
	}

	//*************
	// Javascript
	//*************

	@ScriptAllowed
	public boolean save() throws Exception {
		return Save();
	}

	@ScriptAllowed
	public boolean deleteObject() {
		return DeleteObject();
	}

	/**
	 * Object.clone no puede declarar Exception: lo que lance Clone sale como RuntimeException.
	 */
	@Override
	@ScriptAllowed
	public XoneDataObject clone() {
		try {
			return Clone(true);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@ScriptAllowed
	public XoneDataCollection contents(int nIndex) throws Exception {
		return Contents(nIndex);
	}

	@ScriptAllowed
	public XoneDataCollection contents(String strName) throws Exception {
		return Contents(strName);
	}

	@ScriptAllowed
	public boolean executeNode(String strNode) throws Exception {
		return ExecuteNode(strNode);
	}

	@ScriptAllowed
	public String fieldPropertyValue(String strField, String strPropName) throws Exception {
		return FieldPropertyValue(strField, strPropName);
	}

	@ScriptAllowed
	public String propertyTitle(String strName) throws Exception {
		return PropertyTitle(strName);
	}

	//*************
	// IRuntimeObject
	//*************

	@Override
	public Object GetPropertyManager(String strMethod, Object[] vtParams) {
		XoneVBSPropertyManager oPropManager = new XoneVBSPropertyManager(strMethod, this, getOwnerApp(), GetTypeInfo(strMethod));
		oPropManager.setParameters(vtParams);

		return oPropManager;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String strName) {
		// Keys in m_lstTypeInfoList are lower case. Locale.US keeps the lowering the same in every
		// device locale.
		return m_lstTypeInfoList.get(strName.toLowerCase(Locale.US));
	}

	@Override
	public IRuntimeScope getScope() {
		return getOwnerApp().getCurrentContext().getCurrentScope();
	}

	@Override
	public String getDefaultMethod() {
		return "Item";
	}

	@Override
	public String getName() {
		return "XoneDataObject";
	}

	/**
	 * wFlags 1 assigns a property, 2 reads it, 0 calls a method.
	 */
	@Override
	public Object Invoke(String strMethod, int wFlags, Object[] vtParams) throws Exception {
		// Lowered with Locale.US for the same reason as the type info keys.
		String strMethodL = strMethod.toLowerCase(Locale.US);

		if (strMethodL.equals("item") || strMethodL.equals("variables")) {
			Utils.CheckNullParameters(strMethod, vtParams);
			// Assigning takes the name and the value; reading takes the name only.
			Utils.CheckIncorrectParamCount(strMethod, vtParams, wFlags == InvokeType.INVOKE_TYPE_PROPERTY_SET ? 2 : 1);
			String strName = StringUtils.SafeToString(vtParams[0]);
			if (strMethodL.equals("variables")) {
				if (wFlags != InvokeType.INVOKE_TYPE_PROPERTY_SET)
					return getVariables(strName);
				setVariables(strName, vtParams[1]);
			} else {
				if (wFlags != InvokeType.INVOKE_TYPE_PROPERTY_SET)
					return GetPropertyValue(strName);
				SetPropertyValue(strName, vtParams[1]);
			}
			return null;
		} else if (strMethodL.equals("save")) {
			return Save();
		} else if (strMethodL.equals("deleteobject")) {
			return DeleteObject();
		} else if (strMethodL.equals("clone")) {
			return Clone(true);
		} else if (strMethodL.equals("contents")) {
			Utils.CheckNullParameters(strMethod, vtParams);
			Utils.CheckIncorrectParamCount(strMethod, vtParams, 1);
			// A number picks contents by position, anything else by name.
			if (vtParams[0] instanceof Number)
				return Contents(((Number) vtParams[0]).intValue());
			return Contents(StringUtils.SafeToString(vtParams[0]));
		} else if (strMethodL.equals("executenode")) {
			Utils.CheckNullParameters(strMethod, vtParams);
			Utils.CheckIncorrectParamCount(strMethod, vtParams, 1);
			return ExecuteNode(StringUtils.SafeToString(vtParams[0]));
		} else if (strMethodL.equals("fieldpropertyvalue")) {
			Utils.CheckNullParameters(strMethod, vtParams);
			Utils.CheckIncorrectParamCount(strMethod, vtParams, 2);
			return FieldPropertyValue(StringUtils.SafeToString(vtParams[0]), StringUtils.SafeToString(vtParams[1]));
		} else if (strMethodL.equals("propertytitle")) {
			Utils.CheckNullParameters(strMethod, vtParams);
			Utils.CheckIncorrectParamCount(strMethod, vtParams, 1);
			return PropertyTitle(StringUtils.SafeToString(vtParams[0]));
		} else if (strMethodL.equals("ownercollection")) {
			return getOwnerCollection();
		} else if (strMethodL.equals("ownerapp")) {
			return getOwnerApp();
		} else if (strMethodL.equals("objectindex")) {
			return getObjectIndex();
		}

		String sMsg = getOwnerApp().getMessageHolder().GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Undefined Method/Function/Property '{0}'");
		throw new XoneGenericException(-91100, sMsg.replace("{0}", strMethod));
	}

	@Override
	public String toString() {
		return "Object." + (m_owner == null ? "" : m_owner.getName()) + ".@" + Integer.toHexString(hashCode());
	}
}
