package com.pelvera.android.nfc.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.ByteArrayBuffer;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * An NFC tag wrapper to be used from script code.
 */
@SuppressWarnings({ "UnusedDeclaration" })
@TargetApi(10)
public class NfcTagScriptWrapper extends org.mozilla.javascript.BaseFunction implements IRuntimeObject {

    /* Tag type Strings */
    private static final String TAG_TYPE_NDEF = "ndef";
    private static final String TAG_TYPE_NDEF_FORMATABLE = "ndef_formatable";
    private static final String TAG_TYPE_MIFARE_CLASSIC = "mifare_classic";
    private static final String TAG_TYPE_MIFARE_ULTRALIGHT = "mifare_ultralight";
    private static final String TAG_TYPE_ISO_DEP = "iso_dep";
    private static final String TAG_TYPE_NFC_A = "nfc_a";
    private static final String TAG_TYPE_NFC_B = "nfc_b";
    private static final String TAG_TYPE_NFC_F = "nfc_f";
    private static final String TAG_TYPE_NFC_V = "nfc_v";
    private static final String TAG_TYPE_NFC_BARCODE = "nfc_barcode";

    /* Tag keys */
    private static final int MIFARE_KEY_TYPE_A = 1;
    private static final int MIFARE_KEY_TYPE_B = 2;

    private String sTagType;
    private TagTechnology tagTechnology;
    private byte[] baDesIv = new byte[8];

    private final Tag tag;
    private final Context appContext;
    private final IXoneApp appData;

    private static final String TAG = "NfcTagScriptWrapper";

    // Keys are lower-cased names so that GetTypeInfo can match names case-insensitively.
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    // Collected once per class and used by every instance to publish script functions.
    private static final @NonNull ArrayList<java.lang.reflect.Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(NfcTagScriptWrapper.class, ScriptAllowed.class);

    // Fallback keys for AuthenticateSector, tried in this order when no key data is given. The
    // list is unmodifiable and shared by all instances.
    private static final List<byte[]> MIFARE_DEFAULT_KEYS = initMifareDefaultKeys();

    @SuppressWarnings("deprecation")
    private static List<byte[]> initMifareDefaultKeys() {
        final ArrayList<byte[]> defaults = new ArrayList<>();
        defaults.add(MifareClassic.KEY_DEFAULT);
        defaults.add(MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY); //Hex string is a5a4a3a2a1a0 -> Byte array is {(byte)0xA5, (byte)0xA4, (byte)0xA3, (byte)0xA2, (byte)0xA1, (byte)0xA0}
        defaults.add(MifareClassic.KEY_NFC_FORUM); //Hex string is d3f7d3f7d3f7 -> Byte array is {(byte)0xD3, (byte)0xF7, (byte)0xD3, (byte)0xF7, (byte)0xD3, (byte)0xF7}
        // Wrapping prevents any caller from changing the shared key list.
        return Collections.unmodifiableList(defaults);
    }

    /**
     * This method is for internal use only and should never be called!
     */
    @Override
    public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Script code must not construct this type directly. Instances are only created from Java
        // with a real Tag.
        throw new UnsupportedOperationException(
                "Cannot instantiate objects of type "
                        +NfcTagScriptWrapper.class.getSimpleName());
    }

    public NfcTagScriptWrapper(final @NonNull Context context, final @NonNull IXoneApp _appData, final @NonNull Tag _tag) {
        super();

        if(context == null) throw new NullPointerException("context == null");
        // The application context is kept rather than the caller's context, so the wrapper does
        // not hold on to an activity.
        appContext = context.getApplicationContext();

        if(_appData == null) throw new NullPointerException("appData == null");
        appData = _appData;

        if(_tag == null) throw new NullPointerException("tag == null");
        tag = _tag;

        // Runs after all fields are set, because the registered functions call back into this
        // instance.
        addJavascriptFunctions();
    }

    /**
     * Registers wrapper script functions and properties
     */
    private void addJavascriptFunctions(){
        // Each annotated method becomes a script property of the same Java name. Calls are routed
        // through RuntimeObjectTools to this instance.
        if(lstScriptAllowedMethods.size() <= 0) return;

        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new org.mozilla.javascript.BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(NfcTagScriptWrapper.this, method, args);
                }
            }
            );
        }
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData(){
        Hashtable<String, IRuntimeTypeInfo> lstRetVal = new Hashtable<>();
        XoneVBSTypeInfoHolder typeInfo;

        typeInfo = new XoneVBSTypeInfoHolder("GetAvailableTechnologies", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstRetVal.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SetType", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("sType", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstRetVal.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("Connect", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstRetVal.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("Close", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstRetVal.put(typeInfo.getName().toLowerCase(), typeInfo);

        // AuthenticateSector
        typeInfo = new XoneVBSTypeInfoHolder("AuthenticateSector", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("data", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstRetVal.put(typeInfo.getName().toLowerCase(), typeInfo);

        // ReadBlock
        typeInfo = new XoneVBSTypeInfoHolder("ReadBlock", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("nSector", RuntimeParameterType.RTTI_PARAM_INT, false);
        lstRetVal.put(typeInfo.getName().toLowerCase(), typeInfo);

        // WriteBlock
        typeInfo = new XoneVBSTypeInfoHolder("WriteBlock", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("data", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstRetVal.put(typeInfo.getName().toLowerCase(), typeInfo);

        // ReadPages
        typeInfo = new XoneVBSTypeInfoHolder("ReadPages", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("nFirstPage", RuntimeParameterType.RTTI_PARAM_INT, false);
        lstRetVal.put(typeInfo.getName().toLowerCase(), typeInfo);

        // WritePage
        typeInfo = new XoneVBSTypeInfoHolder("WritePage", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("data", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstRetVal.put(typeInfo.getName().toLowerCase(), typeInfo);

        // AuthenticateMifareUltralight
        typeInfo = new XoneVBSTypeInfoHolder("AuthenticateMifareUltralight", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("keyData", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstRetVal.put(typeInfo.getName().toLowerCase(), typeInfo);

        return lstRetVal;
    }

    /**
     * Returns the current scope of this instance or {@code null}, if none can be determined
     * @return current scope of this instance
     */
    @Override
    public IRuntimeScope getScope() {
        if(appData == null) return null;
        return ((IScriptRuntime)appData).getCurrentScope();
    }

    @Override
    public Object Invoke(String sName, int DispId, Object[] params)
            throws IOException, NoSuchPaddingException,
            InvalidKeyException, NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException, InvalidKeySpecException {
        final String sOriginalName = sName;
        // Dispatch is case-insensitive. The original spelling is kept only for the error message.
        sName = sName.toLowerCase();

        if(sName.equals("getavailabletechnologies")){
            return getAvailableTechnologies();
        }
        else if(sName.equals("settype")){
            return setType(params);
        }
        else if(sName.equals("connect")){
            return connect();
        }
        else if(sName.equals("getid")){
            return getId();
        }
        else if(sName.equals("close")){
            return close();
        }
        else if(sName.equals("authenticatesector")){
            return authenticateSector(params);
        }
        else if(sName.equals("readblock")){
            return readBlock(params);
        }
        else if(sName.equals("writeblock")){
            return writeBlock(params);
        }
        else if(sName.equals("readpages")){
            return readPages(params);
        }
        else if(sName.equals("writepage")){
            return writePage(params);
        }
        else if(sName.equals("authenticatemifareultralight")){
            return authenticateMifareUltralight(params);
        }
        else{
            throw new IllegalArgumentException(getName() + ": Function/method/property " + sOriginalName + " not implemented.");
        }
    }

    /**
     * Returns the type information of a specific method or property
     *
     * @param methodName
     *          The name of the method or property
     * @return
     *          The type information or null if no type information is available
     *          for the specified name
     */
    @Override
    public @Nullable IRuntimeTypeInfo GetTypeInfo(@NonNull String methodName) {
        methodName = methodName.toLowerCase();
        if(lstTypeInfoList.containsKey(methodName))
            return lstTypeInfoList.get(methodName);
        else
            return null;
    }

    @Override
    public Object GetPropertyManager(String property, Object[] params) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "NfcTagScriptWrapper";
    }

    /**
     * An array of Strings representing the types supported by the current tag<br/><br/>
     *
     * <p>The values in the returned array are different constants of this class, depending on the supported technologies.</p>
     *
     * <p>The constants are:</p>
     * <ul>
     * <li>Class <i>Ndef</i>: <i>ndef</i></li>
     * <li>Class <i> NdefFormatable</i>: <i>ndef_formatable</i></li>
     * <li>Class <i>MifareClassic</i>: <i>mifare_classic</i></li>
     * <li>Class <i>MifareUltralight</i>: <i>mifare_ultralight</i></li>
     * <li>Class <i>IsoDep</i>: <i>iso_dep</i></li>
     * <li>Class <i>NfcA</i>: <i>nfc_a</i></li>
     * <li>Class <i>NfcB</i>: <i>nfc_b</i></li>
     * <li>Class <i>NfcF</i>: <i>nfc_f</i></li>
     * <li>Class <i>NfcV</i>: <i>nfc_v</i></li>
     * <li>Class <i>NfcBarcode</i>: <i>nfc_barcode</i></li>
     * </ul>
     *
     * If no technologies can be detected, an empty array (length == 0) will be returned.
     *
     * @return
     * 		The types
     * @see android.nfc.tech.TagTechnology
     */
    @ScriptAllowed
    public NativeArray getAvailableTechnologies(){
        String arrTechnologies[] = getTag().getTechList();

        // A null tech list is answered with an empty array rather than null, so scripts can always
        // read length.
        if(arrTechnologies == null){
            //noinspection RedundantArrayCreation
            return (NativeArray)TypeConverter.toJavascript(new String[0]);
        }

        ArrayList<String> lstRetVal = new ArrayList<>();

        // Technology names are matched by the fully qualified class name reported by the tag.
        // Unknown names are skipped.
        for(String sTechnology:arrTechnologies){
            if(sTechnology.equals(Ndef.class.getName()))
                lstRetVal.add(TAG_TYPE_NDEF);
            else if(sTechnology.equals(NdefFormatable.class.getName()))
                lstRetVal.add(TAG_TYPE_NDEF_FORMATABLE);
            else if(sTechnology.equals(MifareClassic.class.getName()))
                lstRetVal.add(TAG_TYPE_MIFARE_CLASSIC);
            else if(sTechnology.equals(MifareUltralight.class.getName()))
                lstRetVal.add(TAG_TYPE_MIFARE_ULTRALIGHT);
            else if(sTechnology.equals(IsoDep.class.getName()))
                lstRetVal.add(TAG_TYPE_ISO_DEP);
            else if(sTechnology.equals(NfcA.class.getName()))
                lstRetVal.add(TAG_TYPE_NFC_A);
            else if(sTechnology.equals(NfcB.class.getName()))
                lstRetVal.add(TAG_TYPE_NFC_B);
            else if(sTechnology.equals(NfcF.class.getName()))
                lstRetVal.add(TAG_TYPE_NFC_F);
            else if(sTechnology.equals(NfcV.class.getName()))
                lstRetVal.add(TAG_TYPE_NFC_V);
            else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){ //NfcBarcode added in API level 17
                if(sTechnology.equals(NfcBarcode.class.getName())){
                    lstRetVal.add(TAG_TYPE_NFC_BARCODE);
                    break;
                }
            }
        }

        return (NativeArray)TypeConverter.toJavascript(lstRetVal.toArray());
    }

	/**
	 * Sets the technology to be used on this tag.<br/><br/>
	 *
	 * Possible values are:
	 * <ul>
	 * <li>ndef</li>
	 * <li>ndef_formatable</li>
	 * <li>mifare_classic</li>
	 * <li>mifare_ultralight</li>
	 * <li>iso_dep</li>
	 * <li>nfc_a</li>
	 * <li>nfc_b</li>
	 * <li>nfc_f</li>
	 * <li>nfc_v</li>
	 * <li>nfc_barcode</li>
	 * </ul>
	 *
     * <p><strong>Important</strong>: this method must be invoked <strong>before</strong> connecting to the tag</p>
     *
     * <priv>
     * <br/>[Script example #1]
     * <listing version="3.0">
     * nfcTag.SetType("mifare_classic")
     * </listing>
     * </priv>
     *
	 * @param params
	 *      The type
     * @return
     *      This instance (for nested methods)
	 * @see #getAvailableTechnologies()
	 */
	@ScriptAllowed
	public NfcTagScriptWrapper setType(Object... params){
		Utils.CheckNullParameters("SetType", params);
        Utils.CheckIncorrectParamCount("SetType", params, 1);
        // The type is stored before validation. A failed lookup below still leaves sTagType set
        // while tagTechnology may keep a previous value.
        sTagType = StringUtils.SafeToString(params[0], null);
		
		if(TextUtils.isEmpty(sTagType))
			throw new IllegalArgumentException("SetType" + "(): Empty tag type parameter");
		
		Tag tag = getTag();
		
		// Each case asks the matching technology class for a view of the same Tag. A null result
		// means the tag lacks that technology, so an exception is thrown instead of a null object
		// being stored.
		switch(sTagType){
			case TAG_TYPE_NDEF:
				tagTechnology = Ndef.get(tag);
				
				if(tagTechnology == null)
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NDEF protocol");
				
				break;
				
			case TAG_TYPE_NDEF_FORMATABLE:
				tagTechnology = NdefFormatable.get(tag);
				
				if(tagTechnology == null)
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NDEF formatable protocol");
				
				break;
				
			case TAG_TYPE_MIFARE_CLASSIC:
				tagTechnology = MifareClassic.get(tag);
				
				if(tagTechnology == null)
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the MifareClassic protocol");
				
				break;
				
			case TAG_TYPE_MIFARE_ULTRALIGHT:
				tagTechnology = MifareUltralight.get(tag);
				
				if(tagTechnology == null)
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the MifareUltralight protocol");
				
				break;
				
			case TAG_TYPE_ISO_DEP:
				tagTechnology = IsoDep.get(tag);
				
				if(tagTechnology == null)
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the ISO DEP protocol");
				
				break;
				
			case TAG_TYPE_NFC_A:
				tagTechnology = NfcA.get(tag);
				
				if(tagTechnology == null)
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NFC A protocol");
				
				break;
				
			case TAG_TYPE_NFC_B:
				tagTechnology = NfcB.get(tag);
				
				if(tagTechnology == null)
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NFC B protocol");
				
				break;
				
			case TAG_TYPE_NFC_F:
				tagTechnology = NfcF.get(tag);
				
				if(tagTechnology == null)
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NFC F protocol");
				
				break;
				
			case TAG_TYPE_NFC_V:
				tagTechnology = NfcV.get(tag);
				
				if(tagTechnology == null)
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NFC V protocol");
				
				break;
				
			case TAG_TYPE_NFC_BARCODE:
				// This check must come before NfcBarcode is touched on older platforms.
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
					throw new UnsupportedOperationException("SetType" + "(): NFC barcode type is not available on API levels below 17");
				
				tagTechnology = NfcBarcode.get(tag);
				
				if(tagTechnology == null)
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NFC barcode protocol");
				
				break;
				
			default:
				throw new IllegalArgumentException("SetType" + "(): Unknown tag type " + sTagType);
		}
		// Returning this allows script calls to be chained.
		return this;
	}

    /**
     * Connects to the tag; this method must be called before reading or writing
     * @throws java.io.IOException
     *         in case of error
     */
    @ScriptAllowed
    public NfcTagScriptWrapper connect() throws IOException {
        // Both checks must pass before connect. setType must have chosen a technology, but any
        // technology class is accepted here.
        doTagTypeCheck("Connect");
        doTagCheck("Connect", null);

        getTagTechnology().connect();
        return this;
    }

    /**
     * Returns the tag ID
     * @return
     *      The tag ID as byte array
     */
    @ScriptAllowed
    public NativeInt8Array getId(){
        byte[] baRetVal;

        // The ID comes from the Tag itself, so it works without setType or connect.
        baRetVal = getTag().getId();
        return TypeConverter.toJavascript(baRetVal);
    }

    /**
     * Disconnects from the tag
     * @throws java.io.IOException
     *         in case of error
     */
    @ScriptAllowed
    public NfcTagScriptWrapper close() throws IOException {
        doTagTypeCheck("Close");
        doTagCheck("Close", null);

        getTagTechnology().close();
        return this;
    }

    /**
     * Performs Mifare Classic authentication for a specific sector
     *
     * <p>
     * If a key is not specified in the params, the default key values will be tried automatically.<br/>
     * For a list of the default keys, see the MIFARE_DEFAULT_KEYS field.
     * </p>
     *
     * <p><b>Remarks:</b></p>
     * <ul>
     * <li>this method is only compatible with Mifare Classic tags</li>
     * <li>please make sure to have connected to the tag first (see {@link #connect()})</li>
     * </ul>
     *
     * <priv>
     * <br/>[JavaScript example #1]
     * <listing version="3.0">
     * nfcTag.AuthenticateSector({
     * 	"keyType": "a",
     * 	"sector": 5
     * })
     * </listing>
     * </priv>
     * @param params
     *
     * 			one parameter for this method is required:
     * <ol>
     * <li>A JavaScript object with the following properties:
     *     <ol>
     *     <li><strong>keyType</strong> (String): <br/> {@code |} the key type to be used for the authentication (only "a" and "b" are valid)</li>
     *     <li><strong>sector</strong> (Integer): <br/> {@code |} the sector to be authenticated</li>
     *     <li><strong>keyData [optional]</strong> (byte array): <br/> {@code |} the key data. If this parameter is set to <i>undefined</i>, the default key set will be used</li>
     *     </ol>
     * </li>
     * </ol>
     * @throws java.io.IOException
     *         if there is an error communicating with the tag
     * @throws java.lang.IllegalStateException if the current tag is not a Mifare Classic tag,
     * or if the Tag object is null, or if the Mifare Classic tag is not connected,
     * or if you didn't invoke setType() before
     * @throws java.lang.SecurityException if the authentication with the specified key failed
     * or none of the default keys could be used
     * @throws java.lang.IllegalArgumentException if the specified key type is invalid
     */
    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    @ScriptAllowed
    public NfcTagScriptWrapper authenticateSector(Object... params) throws IOException {
        int iKeyType, iSector;
        boolean bSuccess = false;
        String sKeyType;
        byte[] baKeyData;
        NativeObject oParams;

        // The order matters. The type check comes first, the class check next so the casts in
        // getMifareClassicTag are valid, and the connected check last, because it dereferences the
        // technology.
        doTagTypeCheck("AuthenticateSector");
        doTagCheck("AuthenticateSector", MifareClassic.class);
        doConnectedCheck("AuthenticateSector");

        Utils.CheckNullParameters("AuthenticateSector", params);
        Utils.CheckIncorrectParamCount("AuthenticateSector", params, 1);

        // The single argument must be a script object. Any other type fails here with a
        // ClassCastException.
        oParams = (NativeObject)params[0];
        sKeyType = RhinoUtils.SafeGetString(oParams, "keyType", "");

        if(TextUtils.isEmpty(sKeyType))
            throw new IllegalArgumentException("AuthenticateSector" + "(): Empty key type");

        if(sKeyType.compareToIgnoreCase("a") == 0)
            iKeyType = MIFARE_KEY_TYPE_A;
        else if(sKeyType.compareToIgnoreCase("b") == 0)
            iKeyType = MIFARE_KEY_TYPE_B;
        else
            iKeyType = 0;

        // -1 doubles as the "missing" marker, so a missing sector and a negative one both fail the
        // same check.
        iSector = RhinoUtils.SafeGetInt(oParams, "sector", -1);

        if(iSector < 0)
            throw new IllegalArgumentException("AuthenticateSector" + "(): Invalid sector " + iSector);

        baKeyData = RhinoUtils.SafeGetByteArray(oParams, "keyData", null);

        // Key type 0 (anything other than "a" or "b") reaches the default branch and is rejected
        // only after sector and key data have been read.
        switch(iKeyType){
            case MIFARE_KEY_TYPE_A:
                // With no key data, each default key is tried in list order and the loop stops at
                // the first success. A failed attempt on a sector is simply followed by the next
                // key.
                if(baKeyData == null){
                    for (final byte[] defaultKey : MIFARE_DEFAULT_KEYS) {
                        bSuccess = getMifareClassicTag().authenticateSectorWithKeyA(iSector, defaultKey);
                        if (bSuccess) {
                            break;
                        }
                    }
                } else
                    bSuccess = getMifareClassicTag().authenticateSectorWithKeyA(iSector, baKeyData);

                break;

            case MIFARE_KEY_TYPE_B:
                if(baKeyData == null){
                    for (final byte[] defaultKey : MIFARE_DEFAULT_KEYS) {
                        bSuccess = getMifareClassicTag().authenticateSectorWithKeyB(iSector, defaultKey);
                        if(bSuccess)
                            break;
                    }
                } else
                    bSuccess = getMifareClassicTag().authenticateSectorWithKeyB(iSector, baKeyData);

                break;

            default:
                throw new IllegalArgumentException("AuthenticateSector" + "(): Unknown key type " + sKeyType);
        }

        // Reached with bSuccess false when the explicit key was refused or every default key
        // failed.
        if(!bSuccess)
            throw new SecurityException("No valid keys found for Mifare Classic tag sector " + iSector);
        return this;
    }

    /**
     * Reads the first block of a Mifare Classic sector
     *
     * <p>
     * In case of exception, please make sure you have performed authentication for the specific sector:
     * see {@link #authenticateSector(java.lang.Object...)}
     * </p>
     *
     * <p><b>Remarks:</b></p>
     * <ul>
     * <li>this method can only be used with Mifare Classic tags</li>
     * <li>in order for the method to work, you must have called authenticateSector() first</li>
     * </ul>
     *
     * <priv>
     *      <br/>[Script example #1]
     *      <listing version="3.0">
     *nfcTag.ReadBlock(5)
     * </listing>
     * </priv>
     *
     * @param params
     *
     * 		  one parameter for this method is required:
     * <ol>
     * <li>Sector index [<i>Integer</i>]: the index of the sector you want to read from</li>
     * </ol>
     * @return
     * 		The block data as 16-byte array
     * @throws java.io.IOException
     *         in case of error
     * @throws java.lang.IllegalStateException if the current tag is not a Mifare Classic tag,
     * or the Mifare Classic tag is not connected, or you didn't invoke setType() before
     * @throws java.lang.IllegalArgumentException if no sector index is specified
     * @see #authenticateSector(Object...)
     */
    @ScriptAllowed
    public NativeInt8Array readBlock(Object... params) throws IOException {
        int iSectorIndex, iBlockIndex;
        byte[] baData;

        doTagTypeCheck("ReadBlock");
        doTagCheck("ReadBlock", MifareClassic.class);
        doConnectedCheck("ReadBlock");

        Utils.CheckNullParameters("ReadBlock", params);
        Utils.CheckIncorrectParamCount("ReadBlock", params, 1);

        // -1 is the fallback for a missing or non-numeric value, so it is reported as empty. Other
        // negatives get the generic message.
        iSectorIndex = NumberUtils.SafeToInt(params[0], -1);

        if(iSectorIndex == -1)
            throw new IllegalArgumentException("ReadBlock" + "(): Sector index must not be empty");
        else if(iSectorIndex < 0)
            throw new IllegalArgumentException("ReadBlock" + "(): Invalid sector");

        // Only the first block of the sector is read. For example, sector 5 on a 1K card maps to
        // block 20 through sectorToBlock.
        iBlockIndex = getMifareClassicTag().sectorToBlock(iSectorIndex);
        baData = getMifareClassicTag().readBlock(iBlockIndex);

        return TypeConverter.toJavascript(baData);
    }

    /**
     * Writes data into the first block of a Mifare Classic sector
     *
     * <p>
     * In case of exception, please make sure you have performed authentication for the specific sector:
     * see {@link #authenticateSector(java.lang.Object...)}
     * </p>
     *
     * <p><b>Remarks:</b></p>
     * <ul>
     * <li>this method can only be used with Mifare Classic tags</li>
     * <li>in order for the method to work, you must have called authenticateSector() first</li>
     * <li>the maximum capacity and number of available sectors depends on the specific tag type being used</li>
     * </ul>
     *
     * @param params
     *        One parameter for this method is required:
     * <ol>
     * <li>settings object [<i>JavaScript object</i>]:</li>
     * <ul>
     * <li>a JavaScript object with the following properties:</li>
     * 		<ul>
     * 			<li><strong>sector</strong> (Integer): index of the sector to write into (starting from 0)</li>
     * 			<li><strong>data</strong> (byte array): an array of 16 bytes representing the data to write</li>
     * 		</ul>
     * </ul>
     * </ol>
     * @throws java.lang.IllegalStateException if the current tag is not a Mifare Classic tag,
     * or the Mifare Classic tag is not connected, or you didn't invoke setType() before
     * @throws java.lang.IllegalArgumentException if a sector index or data is not specified
     * 			of if the data array is not exactly 16 bytes long
     * @return This instance (for nested methods)
     */
    @ScriptAllowed
    public NfcTagScriptWrapper writeBlock(Object... params) throws IOException {
        int iSectorIndex, iBlockIndex;
        byte[] baData;
        NativeObject oParams;

        doTagTypeCheck("WriteBlock");
        doTagCheck("WriteBlock", MifareClassic.class);
        doConnectedCheck("WriteBlock");

        Utils.CheckNullParameters("WriteBlock", params);
        Utils.CheckIncorrectParamCount("WriteBlock", params, 1);

        oParams = (NativeObject)params[0];

        iSectorIndex = RhinoUtils.SafeGetInt(oParams, "sector", -1);
        baData = RhinoUtils.SafeGetByteArray(oParams, "data", null);

        if(iSectorIndex == -1) {
            throw new IllegalArgumentException("WriteBlock" + "(): Sector index must not be empty");
        }
        else if(iSectorIndex < 0) {
            throw new IllegalArgumentException("WriteBlock" + "(): Invalid sector");
        }

        if(baData == null) {
            throw new IllegalArgumentException("WriteBlock" + "(): Data array for sector " + iSectorIndex + " is empty");
        }

        // Mifare Classic blocks are 16 bytes, and writeBlock requires exactly that size.
        if(baData.length != 16) {
            throw new IllegalArgumentException("WriteBlock" + "(): Data array for sector " + iSectorIndex + " must have a length of 16 bytes");
        }

        // As with reading, only the first block of the sector is written. Use the same sector
        // numbering as ReadBlock.
        iBlockIndex = getMifareClassicTag().sectorToBlock(iSectorIndex);
        getMifareClassicTag().writeBlock(iBlockIndex, baData);

        return this;
    }

    /**
     * Reads data from a Mifare Ultralight page
     *
     * <p><b>Remarks:</b></p>
     * <ul>
     * <li>the method can only be used with Mifare Ultralight tags</li>
     * <li>the number of pages available depends on the specific Mifare Ultralight type</li>
     * </ul>
     *
     * <priv>
     *      <br/>[Script example #1]
     *      <listing version="3.0">
     *nfcTag.ReadPages(4)
     * </listing>
     * </priv>
     *
     * @param params
     *
     * 			The page index
     * @return
     * 		The page content as byte array
     * @throws java.io.IOException
     *         in case of error
     * @throws java.lang.IllegalStateException if the current tag is not a Mifare Ultralight tag,
     * or the Mifare Ultralight tag is not connected, or you didn't invoke setType() before
     * @throws java.lang.IllegalArgumentException if no page index is specified
     */
    @ScriptAllowed
    public NativeInt8Array readPages(Object... params) throws IOException {
        int iPageIndex;
        byte[] baData;

        doTagTypeCheck("ReadPages");
        doTagCheck("ReadPages", MifareUltralight.class);
        doConnectedCheck("ReadPages");

        Utils.CheckNullParameters("ReadPages", params);
        Utils.CheckIncorrectParamCount("ReadPages", params, 1);

        iPageIndex = NumberUtils.SafeToInt(params[0], -1);

        if(iPageIndex == -1)
            throw new IllegalArgumentException("ReadPages" + "(): Page index must not be empty");
        else if(iPageIndex < 0)
            throw new IllegalArgumentException("ReadPages" + "(): Invalid page index");

        // readPages returns several consecutive pages starting at the index, not a single page.
        baData = getMifareUltralightTag().readPages(iPageIndex);
        return TypeConverter.toJavascript(baData);
    }

    /**
     * Writes data into a specific Mifare Ultralight page
     *
     * <p><b>Remarks:</b></p>
     * <ul>
     * <li>the method can only be used with Mifare Ultralight tags</li>
     * <li>the number of pages available depends on the specific Mifare Ultralight type</li>
     * </ul>
     *
     * @param params
     *
     * 			One parameter for this method is required:
     * <ol>
     * <li>settings object [<i>JavaScript object</i>]:</li>
     * <ul>
     * <li>a JavaScript object with the following properties:</li>
     * 		<ul>
     * 			<li><strong>page</strong> (Integer): index of the page to write into (zero-based)</li>
     * 			<li><strong>data</strong> (byte array): an array of 4 bytes representing the data to write</li>
     * 		</ul>
     * </ul>
     * </ol>
     * @throws java.io.IOException
     *         in case of error
     * @throws java.lang.IllegalStateException if the current tag is not a Mifare Ultralight tag,
     * or the Mifare Ultralight tag is not connected, or you didn't invoke setType() before
     * @throws java.lang.IllegalArgumentException if a page index or data is not specified
     * 			of if the data array is not exactly 4 bytes long
     * @return This instance (for nested methods)
     */
    @ScriptAllowed
    public NfcTagScriptWrapper writePage(Object... params) throws IOException {
        int iPageIndex;
        byte[] baData;
        NativeObject oParams;

        doTagTypeCheck("WritePage");
        doTagCheck("WritePage", MifareUltralight.class);
        doConnectedCheck("WritePage");

        Utils.CheckNullParameters("WritePage", params);
        Utils.CheckIncorrectParamCount("WritePage", params, 1);

        oParams = (NativeObject)params[0];

        iPageIndex = RhinoUtils.SafeGetInt(oParams, "page", -1);
        baData = RhinoUtils.SafeGetByteArray(oParams, "data", null);

        if(iPageIndex == -1) {
            throw new IllegalArgumentException("WritePage" + "(): Page index must not be empty");
        }
        else if(iPageIndex < 0) {
            throw new IllegalArgumentException("WritePage" + "(): Invalid page index");
        }

        if(baData == null) {
            throw new IllegalArgumentException("WritePage" + "(): Data array for page index " + iPageIndex + " is empty");
        }

        // A Mifare Ultralight page holds 4 bytes, and writePage accepts exactly that size.
        if(baData.length != 4) {
            throw new IllegalArgumentException("WritePage" + "(): Data array for page index " + iPageIndex + " must have a length of 4 bytes");
        }

        getMifareUltralightTag().writePage(iPageIndex, baData);
        return this;
    }

    /**
     * Performs 3DES authentication for a Mifare Ultralight C tag
     *
     * <p>
     * After a successful authentication, you can read data from and write to the tag
     * using readPages() and writePage().
     * </p>
     *
     * <p><b>Remarks:</b></p>
     * <ul>
     * <li>the method can only be used with Mifare Ultralight C tags</li>
     * </ul>
     *
     * @param params
     *
     * 			One parameter for this method is required:
     * <ol>
     * <li>the key data as a typed byte array</li>
     * </ol>
     * @throws java.io.IOException
     *         in case of error
     * @throws java.security.NoSuchAlgorithmException     See {@link javax.crypto.Cipher#getInstance(String)}
     * @throws javax.crypto.NoSuchPaddingException See {@link javax.crypto.Cipher#getInstance(String)}
     * @throws java.lang.IllegalArgumentException if the key data is empty
     * @throws javax.crypto.BadPaddingException See {@link javax.crypto.Cipher#doFinal(byte[])}
     * @throws javax.crypto.IllegalBlockSizeException See {@link javax.crypto.Cipher#doFinal(byte[])}
     * @throws java.security.spec.InvalidKeySpecException if the key is shorter than 16 bytes,
     * see {@link javax.crypto.spec.DESedeKeySpec}
     * @throws java.lang.SecurityException if the card authentication fails
     * @throws java.security.InvalidAlgorithmParameterException See {@link javax.crypto.Cipher#init(int, java.security.Key, java.security.spec.AlgorithmParameterSpec)}
     * @throws java.security.InvalidKeyException See {@link javax.crypto.Cipher#init(int, java.security.Key, java.security.spec.AlgorithmParameterSpec)}
     * @throws java.lang.IllegalStateException if the current tag is not a Mifare Ultralight tag,
     * or the Mifare Ultralight tag is not connected, or you didn't invoke setType() before
     * @return This instance (for nested methods)
     */
    @ScriptAllowed
    public NfcTagScriptWrapper authenticateMifareUltralight(Object... params) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException {
        doTagTypeCheck("AuthenticateMifareUltralight");
        doTagCheck("AuthenticateMifareUltralight", MifareUltralight.class);
        doConnectedCheck("AuthenticateMifareUltralight");

        Utils.CheckNullParameters("AuthenticateMifareUltralight", params);
        Utils.CheckIncorrectParamCount("AuthenticateMifareUltralight", params, 1);

        // The argument must be a typed array view. A plain script array fails the cast before the
        // null check.
        byte[] baKeyData = TypeConverter.toJava((NativeArrayBufferView)params[0]);

        // Only a null conversion is caught here. A key of the wrong length surfaces later from
        // DESedeKeySpec as InvalidKeySpecException.
        if(baKeyData == null)
            throw new IllegalArgumentException("AuthenticateMifareUltralight" + "(): Authentication key data must not be empty");

        // First step of the exchange. The tag must answer with exactly 9 bytes, where byte 0 is a
        // status marker and bytes 1 to 8 are the card's encrypted challenge. Any other reply ends
        // the attempt with an IOException before any crypto runs.
        byte[] baPage1 = getMifareUltralightTag().transceive(new byte[] { (byte)0x1A, (byte)0x00 });

        if(baPage1.length != 9)
            throw new IOException("AuthenticateMifareUltralight" + "(): Invalid response length received");

        if(baPage1[0] != (byte)0xAF)
            throw new IOException("AuthenticateMifareUltralight" + "(): Invalid response received");

        // Strip the status byte and keep only the 8 encrypted bytes, which is one 3DES block.
        byte[] baEnc = Arrays.copyOfRange(baPage1, 1, 9);
        baDesIv = new byte[8];
        byte[] baData = desDecrypt(baKeyData, baEnc);
        // The decrypted card nonce is rotated left one byte before it is sent back. The card
        // checks this transformed value, not the raw nonce.
        byte[] baRndCard = rotateLeft(baData);

        byte[] baRndReader = new byte[8];

        // A fresh reader nonce is drawn on every call, so each challenge response differs even
        // with the same key.
        new SecureRandom().nextBytes(baRndReader);
        // The plaintext is reader nonce then rotated card nonce, 8 + 8 = 16 bytes, i.e. two CBC
        // blocks with no padding. The order is part of the exchange and must not be swapped.
        baDesIv = baEnc;
        baEnc = desEncrypt(baKeyData, addAllArrays(baRndReader, baRndCard));

        // The second frame is the one-byte prefix followed by the 16 encrypted bytes, 17 bytes in
        // total.
        byte[] baPage2 = getMifareUltralightTag().transceive( addAllArrays(new byte[] { (byte)0xAF }, baEnc) );

        // The second reply must also be 9 bytes, here with a leading 0x00. The remaining 8 bytes
        // are the card's proof.
        if(baPage2.length != 9 || baPage2[0] != 0x00)
            throw new IOException("AuthenticateMifareUltralight" + "(): Invalid response received");

        byte[] baEnc2 = Arrays.copyOfRange(baPage2, 1, 9);
        baDesIv = Arrays.copyOfRange(baEnc, 8, 16);
        byte[] baData2 = desDecrypt(baKeyData, baEnc2);
        // The card must return the reader nonce rotated left by one byte. Comparing against the
        // unrotated nonce would always fail.
        byte[] baRndReader2 = rotateLeft(baRndReader);

        // Equality proves the card holds the same key. A mismatch is reported as SecurityException
        // rather than IOException, so callers can tell a wrong key from a transport error.
        if(!Arrays.equals(baRndReader2, baData2))
            throw new SecurityException("AuthenticateMifareUltralight" + "(): Card authentication failed");

        return this;
    }
	
	private Tag getTag(){
		return tag;
	}
	
	private TagTechnology getTagTechnology(){
		return tagTechnology;
	}
	
	// The cast relies on doTagCheck having verified the class first.
	private MifareClassic getMifareClassicTag(){
		return (MifareClassic)getTagTechnology();
	}
	
	private MifareUltralight getMifareUltralightTag(){
		return (MifareUltralight)getTagTechnology();
	}
	
	// Checks only that a type name was recorded, not that a technology object exists. doTagCheck
	// covers that.
	private void doTagTypeCheck(final @NonNull String methodName){
		if(TextUtils.isEmpty(sTagType))
			throw new IllegalStateException(methodName + "(): You must invoke setType() first");
	}
	
	private void doTagCheck(final @NonNull String methodName, final @Nullable Class<? extends TagTechnology> tagtechClass){
		final TagTechnology tagTechnology = getTagTechnology();
		
		if(tagTechnology == null)
			throw new IllegalStateException(methodName + "(): Tag object is null");
		
		// A null class skips the type restriction, which is how Connect and Close accept any
		// technology.
		if(tagtechClass != null && !tagtechClass.isInstance(tagTechnology))
			throw new IllegalStateException(methodName + "(): This method is only compatible with " + tagtechClass.getSimpleName() + " tags");
	}
	
	private void doConnectedCheck(final @NonNull String methodName){
		// Assumes doTagCheck already ran. With no technology this would throw
		// NullPointerException.
		if(!getTagTechnology().isConnected())
			throw new IllegalStateException(methodName + "(): You must invoke connect() first");
	}

	@NonNull
	private static byte[] addAllArrays(final @NonNull byte[] aArray, final byte baByte){
		return addAllArrays(aArray, new byte[]{baByte});
	}

	@NonNull
	private static byte[] addAllArrays(final @NonNull byte[] baData1, final @NonNull byte[] baData2){
		// The buffer is sized to the exact combined length, so the result keeps the first array's
		// bytes followed by the second's with nothing in between.
		final ByteArrayBuffer bufRetVal = new ByteArrayBuffer(baData1.length + baData2.length);
		
		bufRetVal.append(baData1);
		bufRetVal.append(baData2);	
		
		return bufRetVal.toByteArray();
	}

	private byte[] desEncrypt(final byte[] data, final byte[] tagData) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException{
		return performDes(Cipher.ENCRYPT_MODE, data, tagData);
	}
	
	private byte[] desDecrypt(final byte[] data, final byte[] tagData) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException{
		return performDes(Cipher.DECRYPT_MODE, data, tagData);
	}
	
	private byte[] performDes(final int iMode, final @NonNull byte[] baData, final @NonNull byte[] baTagData) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException{
		Cipher cipher;
		byte baIv[];
		
		// NoPadding means the input length must be a multiple of 8. Both call sites pass 8 or 16
		// bytes.
		cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		
		// 3DES key: the given key followed by its first 8 bytes again
		byte[] baKeyData = addAllArrays(baData, Arrays.copyOf(baData, 8));
		DESedeKeySpec keySpec = new DESedeKeySpec(baKeyData);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		SecretKey key = keyFactory.generateSecret(keySpec);
		// The IV is taken from baDesIv, which the caller sets so that each step continues the
		// CBC chain of the exchange.
		baIv = baDesIv;
		cipher.init(iMode, key, new IvParameterSpec(baIv));
		return cipher.doFinal(baTagData);
	}

	@NonNull
	private static byte[] rotateLeft(final @NonNull byte[] baDataA){
		byte[] baDataB;

		// Only the first 8 bytes are used. Example: {1,2,3,4,5,6,7,8} becomes {2,3,4,5,6,7,8,1}.
		// An input shorter than 8 bytes is zero-filled by copyOfRange before rotating.
		baDataB = Arrays.copyOfRange(baDataA, 1, 8);
		baDataB = addAllArrays(baDataB, baDataA[0]);
		return baDataB;
	}
	
	@Override
	public String toString() {
        // Prefers the chosen technology's class name, then the Tag's, then a fixed label.
        final TagTechnology tech = getTagTechnology();
		
		if(tech != null){
			return tech.getClass().getSimpleName();
		}
		
		final Tag tag = getTag();
		
		if(tag != null){
			return tag.getClass().getSimpleName();
		}
		
		return "NfcTag";
	}

}
