package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import androidx.annotation.Nullable;

import com.pelvera.android.events.EventHolder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.FormulaToken;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.NativeDate;
import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable
{
	private final int UNIQUE_ID;

	private XoneApplication m_owner;

	private IXmlNode m_xmlNode;
	private String m_strPk;
	private int m_nPkType;
	private Hashtable<String, XoneDataObject> m_lstObjectList;
	private Vector<XoneDataObject> m_lstOrderedList;
	private XoneObjectList m_lstMacros;
	private XoneObjectList m_lstVariables;
	private Vector<String> m_lstKeyFields;
	private int m_nPropertyCount;
	private int m_nGroupCount;
	private long m_nBrowseLength;
	private int m_nPropIdxOffset;
	private Hashtable<String, String> m_lstFieldMappings;
	private boolean m_bFollowRules;

	private XmlNodeList m_lstProperties;
	private IMessageHolder m_messages;

	private List<String> m_lstFormulaProps;
	private List<String> m_lstBitProps;

	// Fórmulas
	protected Hashtable<String, IFormulaParser> m_formulas;

	protected int m_nVersionXml;

	protected XoneViewLayoutV2 m_layout;
	private boolean m_bUseObjectsInRestore;

	private String mCacheJSONProperties = null;

	public void setUseObjectsInRestore(boolean bUseObjectsInRestore)
	{
		m_bUseObjectsInRestore = bUseObjectsInRestore;
	}

	@Override
	public IXmlNode getProperties()
	{
		return m_xmlNode;
	}

	@Override
	@Nullable
	public XoneViewLayoutV2 getViewLayout()
	{
		return m_layout;
	}

	@Override
	public Hashtable<String, IFormulaParser> getFormulas()
	{
		return m_formulas;
	}

	public boolean HasFormulas()
	{
		try
		{
			// Returns false when layouts cannot be loaded or any exception occurs. It waits for
			// the layout to be ready so the formula map is read after layout loading.
			if (!LoadLayouts())
				return false;

			m_layout.waitUntilReady();

			return (this.m_formulas.size() > 0);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean ContainsObject(XoneDataObject owner)
	{
		return m_lstOrderedList.contains(owner);
	}

	public boolean IsFormulaProperty(String strProperty)
	{
		// The early exit on an empty list only skips the contains scan; the result is the same.
		if (m_lstFormulaProps.size() == 0) return false;
		return m_lstFormulaProps.contains(strProperty);
	}

	public boolean IsBitProperty(String strProperty)
	{
		if (m_lstBitProps.size() == 0) return false;
		return m_lstBitProps.contains(strProperty);
	}

	@Override
	public boolean AddFormula(String strFormula)
	{
		// Locking the map makes the check-parse-insert sequence atomic, so two threads cannot both
		// parse and store the same formula.
		synchronized (m_formulas)
		{
			// Keys are trimmed, so formulas that differ only by surrounding spaces share one
			// parser.
			strFormula = strFormula.trim();

			// An already cached formula returns true without being reparsed.
			if (!m_formulas.containsKey(strFormula))
			{
				FormulaParser parser = new FormulaParser(m_messages);
				int nErrCol = parser.ParseFormula(strFormula);
				// A parse result of -1 rejects the formula and leaves the map unchanged. Any other
				// value lets it be cached.
				if (-1 == nErrCol) return false;

				//Atributos evaluados automáticos desde la fórmula
				List lstTokens = parser.getStack().getTokenList();

				for (int nToken = 0; nToken < lstTokens.size(); nToken++)
				{
					FormulaToken token = (FormulaToken) lstTokens.get(nToken);
					String strProp = null;

					// Operators and non-text tokens never name a property, so they are skipped
					// before any string handling.
					if (token.isOperator() || !(token.getRawTokenValue() instanceof CharSequence)) continue;

					String strTokenValue = token.getRawStringTokenValue();
					// String and number literals never become triggers, even if their text looks
					// like a property name.
					if (token.isStringLiteral() == false && token.isNumber() == false)
					{
						if (strTokenValue.startsWith("##"))
						{
							// Field tokens drop the six-character "##FLD_" prefix and the last
							// eight characters. A 20-character token keeps characters 6 to 11, a
							// 6-character name. The length check only guarantees that the end
							// index of length - 8 is not negative.
							if (strTokenValue.startsWith("##FLD_") && strTokenValue.length() > 8)
								strProp = strTokenValue.substring(6, strTokenValue.length() - 8);
						}
						else if (!StringUtils.IsNumericLiteral(strTokenValue))
						{
							// A bare identifier that is not a number is rewritten in place as a
							// bracketed token. The parser stored below then holds the bracketed
							// form, and the bare name becomes a trigger.
							lstTokens.set(nToken, new FormulaToken("[" + strTokenValue + "]"));
							strProp = strTokenValue;
						}
					}

					if (!StringUtils.IsEmptyString(strProp))
					{
						parser.AddTrigger(strProp);
						// For bit properties, the property named by their "linkedto" attribute
						// also triggers the formula. A failure to read that attribute is only
						// logged, so the formula is still stored.
						if (IsBitProperty(strProp))
						{
							try
							{
								String strFormulaProp = FieldPropertyValue(strProp, "linkedto");
								if (!StringUtils.IsEmptyString(strFormulaProp)) parser.AddTrigger(strFormulaProp);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}

				m_formulas.put(strFormula.trim(), parser);
			}

			return true;
		}
	}

	@Override
	public String FieldPropertyValue(String strName, String strAttribute, boolean bIgnoreDefaultValue) throws Exception
	{
		return FieldPropertyValue(strName, strAttribute);
	}

	@Override
	public String NodePropertyValue(String strType, String strName, String strAttribute, boolean bIgnoreDefaultValue) throws Exception
	{
		return NodePropertyValue(strType, strName, strAttribute);
	}

    @Override
    public CopyOnWriteArraySet<String> getEvaluatedAttributes() throws Exception {
        return m_owner.getEvaluatedAttributes(this);
    }

	@Override
	public String toString()
	{
		return "Collection." + getName() + ".@" + Integer.toHexString(hashCode());
	}

    private void addGetter(StringBuilder sb, String attributeName)
    {
        sb.append("get ");
        sb.append(attributeName);
        sb.append("(){ return getValue(\"");
        sb.append(attributeName);
        sb.append("\");}\n");
    }

    private void addSetter(StringBuilder sb, String attributeName)
    {
        sb.append("set ");
        sb.append(attributeName);
        sb.append("(value)");
        sb.append("{ setValue(\"");
        sb.append(attributeName);
        sb.append("\",value);}\n");
    }

    public String getJSONProperties()
    {
    	return getJSONProperties(false);
	}

	public String getJSONProperties(boolean forceRefresh)
	{
        String attribute;

        try
        {
            // The cached list is reused unless a refresh is forced. An empty cache counts as no
            // cache. It is never cleared here, so properties that change later need forceRefresh.
            if (!TextUtils.isEmpty(mCacheJSONProperties) && !forceRefresh)
                return mCacheJSONProperties;

			StringBuilder sb = new StringBuilder("[");

            int propCount = getPropertyCount();

            for (int idx = 0; idx < propCount; idx++)
			{
				attribute = PropertyName(idx);

				// Properties of type "B" are left out of the list. The result is a JSON array of
				// quoted names, such as ["A","C"]. With no properties it is "[]".
				if (!"B".equals(FieldPropertyValue(attribute, "type")))
				{
					// The comma is written only after the opening bracket already has an entry,
					// which keeps the first element free of a leading separator.
					if (sb.length() > 1)
						sb.append(",");

					sb.append("\"");
					sb.append(attribute);
					sb.append("\"");
				}
			}

            // On any exception this returns null and leaves the previous cache untouched.
            return (mCacheJSONProperties = sb.append("]").toString());
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        return null;
    }

    @Override
    public Collection<String> getAttrsEvents(String typeName, String elementName)
	{
		IXmlNode node = GetNode(typeName, "name", elementName);

		return node == null ? null : node.getEvents();
	}

	@Override
	public Collection<String> getOwnAttrsEvents()
	{
		return m_xmlNode == null ? null : m_xmlNode.getEvents();
	}

	//*************
	// Métodos - EMCA
	//*************

	//Añadir item en la posición indicada (siempre que se pueda)
	@ScriptAllowed
	public boolean addItem(Object position, XoneDataObject owner) throws Exception
	{
		// Any position that cannot be read as an int, or an explicit -1, appends the object
		// instead of inserting it at an index.
		int nPosition = NumberUtils.SafeToInt(position, -1);
		if (nPosition == -1)
			return AddItem(owner);
		else
			return AddItem(owner, nPosition);
	}

	@ScriptAllowed
	public boolean addItem(XoneDataObject owner) throws Exception
	{
		return AddItem(owner);
	}

	@ScriptAllowed
	public boolean addItem(int position, XoneDataObject owner) throws Exception
	{
		return AddItem(owner, position);
	}

	@ScriptAllowed
	public boolean browseDeleteAll()
	{
		return BrowseDeleteAll();
	}

	@ScriptAllowed
	public boolean browseDeleteWithNoRules() throws Exception
	{
		return BrowseDeleteWithNoRules();
	}
	
	@ScriptAllowed
	public boolean clear()
	{
		return Clear();
	}

	@ScriptAllowed
	public Object getCollPropertyValue(Object... arrParams)
	{
		return WrapCollPropertyValue(arrParams);
	}

    @ScriptAllowed
    public Object collPropertyValue(Object... arrParams)
    {
        return WrapCollPropertyValue(arrParams);
    }

	@ScriptAllowed
	public XoneDataCollection createClone() throws Exception
	{
		return CreateClone();
	}

	@ScriptAllowed
	public XoneDataObject createObject() throws Exception
	{
		return CreateObject();
	}

    @ScriptAllowed
    public XoneDataObject createObject(Object jsonParams) throws Exception
    {
        // This creates one object here and then a separate object through the two-argument
        // overload. Only the second one is returned and filled from the JSON.
        CreateObject();
        return createObject(jsonParams, false);
    }

    @ScriptAllowed
    public XoneDataObject createObject(Object jsonParams, boolean isCreateItem) throws Exception
	{
        XoneDataObject result = CreateObject();

        // The item is added before the JSON values are copied, so the values are written into an
        // object that is already in the collection.
        if (isCreateItem)
           AddItem(result);

        if (jsonParams instanceof NativeObject)
        {
            NativeObject json = (NativeObject) jsonParams;

            for (Object attr: json.keySet())
            {
                Object value = json.get(attr);

                // Rhino string and date wrappers are converted to Java values. Every other value
                // is stored as Rhino gave it.
                if (value instanceof ConsString)
                    value = TypeConverter.toJava((ConsString) value);
				else if (value instanceof NativeDate)
					value = TypeConverter.toJava((NativeDate) value);

                result.put(attr.toString(), value);
            }
        }

        return result;
	}

	@ScriptAllowed
	public boolean deleteAll() throws Exception
	{
		return DeleteAll();
	}

	@ScriptAllowed
	public boolean deleteItem(int index) throws Exception
	{
		return DeleteItem(index);
	}

	@ScriptAllowed
	public boolean deleteItem(String key) throws Exception
	{
		return DeleteItem(key);
	}

	@ScriptAllowed
	public boolean deleteItem(XoneDataObject owner) throws Exception
	{
		// Deletion uses the object's own index, not a lookup in this collection.
		return DeleteItem(owner.getObjectIndex());
	}

	@ScriptAllowed
	public Object executeSqlString(Object... arrParams) throws Exception
	{
		return WrapExecuteSqlString(arrParams);
	}

	@ScriptAllowed
	public String group(int nIndex)
	{
		return Group(nIndex);
	}

	@ScriptAllowed
	public String generateRowId()
	{
		return GenerateRowId();
	}

	@ScriptAllowed
	public XoneDataObject getObject(IXoneObject keyValue) throws Exception
	{
		return GetObject(keyValue);
	}

	@ScriptAllowed
	public XoneDataObject getObject(String key, Object keyValue) throws Exception
	{
		return GetObject(key, keyValue);
	}

	@ScriptAllowed
	public Object getItem(Object... arrParams) throws Exception
	{
		return WrapGetItem(arrParams);
	}

	@ScriptAllowed
	public Object swapItems(Object... arrParams) throws Exception
	{
		return WrapSwapItems(arrParams);
	}

	@ScriptAllowed
	public boolean loadAll() throws Exception
	{
		return LoadAll();
	}

	@ScriptAllowed
	public boolean endBrowse()
	{
		return EndBrowse();
	}

	@ScriptAllowed
	public XoneDataObject findObject(String filter)
	{
		return FindObject(filter);
	}

	@ScriptAllowed
	public boolean moveFirst() throws Exception
	{
		return MoveFirst();
	}

	@ScriptAllowed
	public boolean moveLast() throws Exception
	{
		return MoveLast();
	}

	@ScriptAllowed
	public boolean moveNext() throws Exception
	{
		return MoveNext();
	}

	@ScriptAllowed
	public boolean movePrevious() throws Exception
	{
		return MovePrevious();
	}

	@ScriptAllowed
	public String getPropertyTitle(Object... arrParams) throws Exception
	{
		return WrapPropertyTitle(arrParams);
	}

	// Obtenemos el grupo al que pertenece una propiedad
	@ScriptAllowed
	public String getPropertyGroup(Object... arrParam) throws Exception
	{
		return WrapPropertyGroup(arrParam);
	}

	// Obtener el tipo de una propiedad
	@ScriptAllowed
	public String getPropType(Object... arrParams) throws Exception
	{
		return WrapPropType(arrParams);
	}

    // Obtener el tipo de una propiedad
    @ScriptAllowed
    public String propType(Object... arrParams) throws Exception
    {
        return WrapPropType(arrParams);
    }

    @ScriptAllowed
    public String getPropVisibility(String strPropName) throws Exception
    {
        return PropVisibility(strPropName);
    }

    @ScriptAllowed
    public String propVisibility(String strPropName) throws Exception
    {
        return PropVisibility(strPropName);
    }

	@ScriptAllowed
	public boolean reload(XmlNode node) throws Exception
	{
		return Reload(node);
	}

	@ScriptAllowed
	public boolean removeItem(int index) throws Exception
	{
		return RemoveItem(index);
	}

	@ScriptAllowed
	public boolean removeItem(String key)
	{
		return RemoveItem(key);
	}

	@ScriptAllowed
	public boolean removeItem(XoneDataObject owner) throws Exception
	{
		return RemoveItem(owner.getObjectIndex());
	}

	@ScriptAllowed
	public boolean saveAll() throws Exception
	{
		return SaveAll();
	}

	@ScriptAllowed
	public boolean startBrowse() throws Exception
	{
		return StartBrowse();
	}

    @ScriptAllowed
    public boolean startBrowse(boolean ignoreData) throws Exception
    {
        return StartBrowse(ignoreData);
    }


    @ScriptAllowed
	public void lock()
	{
		Lock();
	}

	@ScriptAllowed
	public void unlock()
	{
		Unlock();
	}

	@ScriptAllowed
	public XoneDataObject ownerObject()
	{
		return getOwnerObject();
	}

	@ScriptAllowed
	public long count()
	{
		return getCount();
	}

	@ScriptAllowed
	public long browseLength()
	{
		return getBrowseLength();
	}

	@ScriptAllowed
	public boolean isLocked()
	{
		return getIsLocked();
	}

	@ScriptAllowed
	public String name()
	{
		return getName();
	}

	@ScriptAllowed
	public String propertyName(int nPos) throws Exception
	{
		return PropertyName(nPos);
	}

	@ScriptAllowed
	public boolean stringKey()
	{
		return getStringKey();
	}

	@ScriptAllowed
	public XoneDataObject getObject(int index)
	{
		return GetObject(index);
	}

	@ScriptAllowed
	public XoneDataObject getObject(String filter) throws Exception
	{
		return GetObject(filter);
	}

	@ScriptAllowed
	public XoneXmlObjectWrapper getXmlNode()
	{
		return new XoneXmlObjectWrapper(m_owner, m_xmlNode);
	}

	@ScriptAllowed
	public boolean reload(Object... arrParams) throws Exception
	{
		return WrapReload(arrParams);
	}
	
	@ScriptAllowed
	public boolean isBrowsing()
	{
		return getIsBrowsing();
	}

	@ScriptAllowed
	public String getGroup(Object... arrParams)
	{
		return WrapGroup(arrParams);
	}
	
	@ScriptAllowed
	public XoneConnectionData getDataConnector()
	{
		return getConnection();
	}

	@ScriptAllowed
	public Object getPropertyName(Object... arrParams) throws Exception
	{
		return WrapPropertyName(arrParams);
	}

	@ScriptAllowed
	public void bind(Object... arrParams)
	{
		bind(false, arrParams);
	}

	@Override
	public void bind(boolean bFirst, Object... arrParams)
	{

		// Expects 2 or 3 non-null arguments. The second argument is the event name, lower-cased.
		// With 3 arguments the third is the handler and the name is also passed along; with 2 the
		// name itself is stored as the handler.
		Utils.CheckNullParameters("bind" , arrParams);
		Utils.CheckIncorrectParamRange("bind" , arrParams, 2, 3);

		String eventName = StringUtils.SafeToString(arrParams[1],null).toLowerCase();

		if (TextUtils.isEmpty(eventName))
			throw new IllegalArgumentException("bind" + "(): Empty event name");

		EventHolderList list;

		// The event map is created lazily, so it stays null until the first bind. The
		// getEventCallback methods rely on a null check for this case.
		if (mapEvents == null)
		{
			mapEvents = new ConcurrentHashMap<String, EventHolderList>();
			list = new EventHolderList(Utils.ScriptLanguage.JAVASCRIPT);
			mapEvents.put(eventName, list);
		}
		else
		{
			list = mapEvents.get(eventName);
			if (list == null)
			{
				list = new EventHolderList(Utils.ScriptLanguage.JAVASCRIPT);
				mapEvents.put(eventName, list);
			}
		}

		EventHolder holder;

		if (arrParams.length > 2)
		{
			holder = new EventHolder(arrParams[2], arrParams[1], eventName, null, bFirst);
		}
		else {
			holder = new EventHolder(arrParams[1], null, eventName, null, bFirst);
		}

		// Binding with bFirst first clears the handlers that came from the XML, then adds this
		// one.
		if (bFirst)
			list.clearEventFromXml();

		list.add(holder);
	}

	@Override
	public void bindVbscript(boolean isFirst, String functionName, String events, String elementName)
	{
		EventHolderList list;

		// Unlike bind, the event key here is used as given, without lower-casing.
		if (TextUtils.isEmpty(events))
			throw new IllegalArgumentException("bind" + "(): Empty event name");

		if (mapEvents == null)
		{
			mapEvents = new ConcurrentHashMap<String, EventHolderList>();
			list = new EventHolderList(Utils.ScriptLanguage.VBSCRIPT);
			mapEvents.put(events, list);
		}
		else
		{
			list = mapEvents.get(events);
			if (list == null)
			{
				list = new EventHolderList(Utils.ScriptLanguage.VBSCRIPT);
				mapEvents.put(events, list);
			}
		}

		if (isFirst)
			list.clearEventFromXml();

		list.add(new EventHolder(functionName, events, null, isFirst));
	}

	@Override
	public EventHolderList getEventCallback(String eventName, String elementName)
	{

		// Looks up the event under the combined key built from the event name and element name.
		return getEventCallback(Utils.generateEventKey(eventName, elementName));
	}

	@Override
	public EventHolderList getEventCallback(String eventName)
	{
    	if (mapEvents != null && mapEvents.containsKey(eventName))
    		return mapEvents.get(eventName);

		return null;
	}

    private ConcurrentHashMap<String, EventHolderList> mapEvents;

	private void readFromParcel(Parcel data)
	{
		// The fields are read back in the order writeToParcel writes them, starting after the
		// leading unique id. Changing the order on one side breaks the other.
		boolean[] booleanvalues = data.createBooleanArray();
		this.m_bFollowRules = booleanvalues[0];
		this.m_nBrowseLength = data.readLong();
		this.m_nGroupCount = data.readInt();
		this.m_nPropertyCount = data.readInt();
		this.m_nPropIdxOffset = data.readInt();
		this.m_nVersionXml = data.readInt();
		this.m_xmlNode = data.readParcelable(XmlNode.class.getClassLoader());
		this.m_strPk = data.readString();
		this.m_nPkType = data.readInt();
		// Only the ordered list is restored. The keyed lookup table, field mappings, formula lists
		// and parsers start empty and must be rebuilt.
		this.m_lstOrderedList = new Vector<XoneDataObject>(data.createTypedArrayList(XoneDataObject.CREATOR));
		this.m_lstObjectList = new Hashtable<String, XoneDataObject>();
		this.m_lstMacros = data.readParcelable(XoneObjectList.class.getClassLoader());
		this.m_lstVariables = data.readParcelable(XoneObjectList.class.getClassLoader());
		this.m_lstKeyFields = new Vector<String>(data.createStringArrayList());
		this.m_lstFieldMappings = new Hashtable<String, String>();
		this.m_lstProperties = data.readParcelable(XmlNodeList.class.getClassLoader());
		this.m_lstFormulaProps = new ArrayList<String>();
		this.m_lstBitProps = new ArrayList<String>();
		this.m_formulas = new Hashtable<String, IFormulaParser>();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The unique id is written first and is not read by readFromParcel.
		dest.writeInt(this.UNIQUE_ID);
		// The flag is wrapped in a one-element boolean array, so it must be read back with
		// createBooleanArray.
		dest.writeBooleanArray(new boolean[]{this.m_bFollowRules});
		dest.writeLong(this.m_nBrowseLength);
		dest.writeInt(this.m_nGroupCount);
		dest.writeInt(this.m_nPropertyCount);
		dest.writeInt(this.m_nPropIdxOffset);
		dest.writeInt(this.m_nVersionXml);
		dest.writeParcelable(this.m_xmlNode, flags);
		dest.writeString(this.m_strPk);
		dest.writeInt(this.m_nPkType);
		dest.writeTypedList(this.m_lstOrderedList);
        dest.writeParcelable(this.m_lstMacros, flags);
        dest.writeParcelable(this.m_lstVariables, flags);
        dest.writeStringList(this.m_lstKeyFields);
        dest.writeParcelable(this.m_lstProperties, flags);

	}
	
	private boolean IsClosingToken(char c)
    {
    	// Returns true for '=', ')', '>', '<' and space.
    	if (c == '=' || c == ')' || c == '=' || c == '>' || c == '<' || c == ' ')
    		return true;
    	
    	return false;
    }

	public long getIDOutCurrency() {
		return 0;
	}

	public void setIDOutCurrency(long idCurrency) {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getDefaultMethod()
	{
		return "Item";
	}
}
