/*
 * Checks identifiers handed in by scripts: IPv4 and IPv6 addresses, Bluetooth MAC addresses, NIF,
 * CIF, residence cards, social security numbers, emails, phone numbers and 20-digit account codes,
 * and computes DNI letters. Check results are returned as integers: 0 when valid, 1 when invalid,
 * and -1 when the Android version cannot run the platform pattern. The class is reachable in two
 * ways. The VBS-style path goes through Invoke, which matches lowercased names, with GetTypeInfo
 * describing each one from a static table. The JavaScript path uses the @ScriptAllowed methods,
 * which each instance registers as Rhino properties when it is built.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.util.Patterns;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@SuppressWarnings("unused")
public class XOneValidator extends BaseFunction implements IRuntimeObject {
	/**
	 * Keyed by the lowercased function name so that GetTypeInfo can find entries whatever case the
	 * caller uses; each entry declares one string parameter.
	 */
	private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;
    private final static ArrayList<Method> lstScriptAllowedMethods;
	/**
	 * Holds the application context taken from the constructor's argument, not the argument
	 * itself.
	 */
	private final Context context;
	private final IXoneApp appData;
	
	static {
		lstTypeInfoList = createTypeInfoData();
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneValidator.class, ScriptAllowed.class);
	}

	//Necesario para usar new XOneValidator en scripts
	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
			Scriptable thisObj, Object[] args) {
		// Lets scripts run `new XOneValidator()`: the script arguments are ignored and the new
		// instance reuses this one's context and app data.
		return new XOneValidator(context, appData);
	}

	public XOneValidator(Context context, IXoneApp appData) {
		// Calls getApplicationContext() on the argument, so a null context fails here with a
		// NullPointerException.
		this.context = context.getApplicationContext();
		this.appData = appData;
		// Registration is done per instance on this object, so each object created through call
		// gets its own set of function properties.
		addJavascriptFunctions();
	}	
	
	/**
	 * Each entry pairs a display name with a single string parameter, stored under the name
	 * lowercased with Locale.US; that key matches what Invoke and GetTypeInfo compute from the
	 * caller's name.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
		Hashtable<String, IRuntimeTypeInfo> mapTypeInfo = new Hashtable<>();
		
		XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder("ValidateIPv4", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("ipaddress", RuntimeParameterType.RTTI_PARAM_STRING, false);
		mapTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
		
        typeInfo = new XoneVBSTypeInfoHolder("ValidateIPv6", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("ipv6address", RuntimeParameterType.RTTI_PARAM_STRING, false);
        mapTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
		
		// This name is already lowercase, so its key is the same as its display name.
		typeInfo = new XoneVBSTypeInfoHolder("validatebluetoothmacaddress", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("macaddress", RuntimeParameterType.RTTI_PARAM_STRING, false);
		mapTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("ValidateNIF", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("nif", RuntimeParameterType.RTTI_PARAM_STRING, false);
		mapTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
		
        typeInfo = new XoneVBSTypeInfoHolder("ValidateCIF", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("cif", RuntimeParameterType.RTTI_PARAM_STRING, false);
        mapTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
        
        typeInfo = new XoneVBSTypeInfoHolder("ValidateSpanishResidenceCard", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("residencecard", RuntimeParameterType.RTTI_PARAM_STRING, false);
        mapTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
        
        typeInfo = new XoneVBSTypeInfoHolder("ValidateSpanishSocialSecurityNumber", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("ssnumber", RuntimeParameterType.RTTI_PARAM_STRING, false);
        mapTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
        
		typeInfo = new XoneVBSTypeInfoHolder("ValidateEmail", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("email", RuntimeParameterType.RTTI_PARAM_STRING, false);
		mapTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("ValidatePhoneNumber", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("phone", RuntimeParameterType.RTTI_PARAM_STRING, false);
		mapTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("ValidateCreditCardNumber", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("creditcard", RuntimeParameterType.RTTI_PARAM_STRING, false);
		mapTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
		
        typeInfo = new XoneVBSTypeInfoHolder("GetDNILetter", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("dni", RuntimeParameterType.RTTI_PARAM_STRING, false);
        mapTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
        
		return mapTypeInfo;
		
	}

	private void addJavascriptFunctions() {
		// With no annotated methods found, nothing is registered and the object exposes only what
		// BaseFunction itself provides.
		if (lstScriptAllowedMethods.size() <= 0) return;

		for (final Method method : lstScriptAllowedMethods) {
			// The property name is the Java method name exactly as declared (for example
			// validateIPv4), so JavaScript lookups are case-sensitive, unlike Invoke.
			ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
				@Override
				public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
								   Scriptable thisObj, Object[] args) {
					// Hands the outer instance, the reflected Method and the raw script arguments
					// to the shared helper, which performs the actual call.
					return RuntimeObjectTools.invokeJsMethod(XOneValidator.this, method, args);
				}
			});
			
		}		
	}

	@Override
	public Object Invoke(String name, int dispId, Object[] args) {
		// Locale.US keeps the lowercasing independent of the device language, so names with an "I"
		// lowercase to the keys tested below.
		final String lowName = name.toLowerCase(Locale.US);
		
		// dispId is not used; dispatch depends only on the lowercased name, tested in order
		// against each supported function.
		if (lowName.equals("validateipv4"))
			return validateIPv4(args);

		else if (lowName.equals("validateipv6"))
		    return validateIPv6(args);

		else if (lowName.equals("validatebluetoothmacaddress"))
			return validateBluetoothMacAddress(args);
		
		else if (lowName.equals("validatenif"))
			return validateNif(args);
		
        else if (lowName.equals("validatecif"))
            return validateCif(args);
        
        else if (lowName.equals("validatespanishresidencecard"))
            return validateSpanishResidenceCard(args);
        
        else if (lowName.equals("validatespanishsocialsecuritynumber"))
            return validateSpanishSocialSecurityNumber(args);
        
		else if (lowName.equals("validateemail"))
			return validateEmail(args);
		
		else if (lowName.equals("validatephonenumber"))
			return validatePhoneNumber(args);
		
		else if (lowName.equals("validatecreditcardnumber"))
			return validateCreditCardNumber(args);
		
        else if (lowName.equals("getdniletter"))
            return getDniLetter(args);
        
		// Unknown names throw here, whereas GetTypeInfo returns null for the same names.
		throw new IllegalArgumentException(getName() + "(): Function " + name + " not implemented.");
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String name) {
		final String lowName = name.toLowerCase(Locale.US);

		// Returns the shared static entry itself, not a copy.
		if (lstTypeInfoList.containsKey(lowName))
			return lstTypeInfoList.get(lowName);
			
		return null;
	}

	@ScriptAllowed
	public static Object validateIPv4(Object ... args) {
		// Exactly one argument is required; the label passed is only the name used in the count
		// check.
		Utils.CheckIncorrectParamCount("ValidateIP", args, 1);
		final String ip = StringUtils.SafeToString(args[0]);
		
		// FROYO is API level 8, the level the Patterns class needs; older devices fall through to
		// the -1 result.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			if (!Patterns.IP_ADDRESS.matcher(ip).matches())
				return 1;
				
			return 0;
		}
		
		Utils.DebugLog("XoneAndroidFramework", "ValidateIP(): Las versiones de Android inferiores a Android 2.2 "
				+ "Froyo no pueden validar direcciones IPv4");

		//-1 se asigna para indicar que no se ha podido usar porque la versión de Android no lo permite
		return -1;
	}

	@ScriptAllowed
    public static Object validateIPv6(Object... args) {
        Utils.CheckIncorrectParamCount("ValidateIPv6", args, 1);
        final String ipv6 = StringUtils.SafeToString(args[0]);
        // Accepts only the full eight-group hexadecimal form with one to four digits per group, in
        // any case. For example, "2001:db8:0:0:0:0:0:1" returns 0, while the compressed
        // "2001:db8::1" returns 1.
        Pattern ipv6exp = Pattern.compile("([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}",
                Pattern.CASE_INSENSITIVE);

        if (!ipv6exp.matcher(ipv6).matches())
            return 1;

        return 0;
    }
	
	@SuppressWarnings("ConstantConditions")
	@ScriptAllowed
	public static Object validateBluetoothMacAddress(Object... args) {
		Utils.CheckIncorrectParamCount("ValidateBluetoothMACAddress", args, 1);
		Utils.CheckNullParameters("ValidateBluetoothMACAddress", args);
		// Uppercased first because BluetoothAdapter.checkBluetoothAddress rejects lowercase hex.
		// As a result, "00:11:22:aa:bb:cc" is checked as "00:11:22:AA:BB:CC" and returns 0.
		final String mac = StringUtils.SafeToString(args[0]).toUpperCase(Locale.US);
						
		if (!BluetoothAdapter.checkBluetoothAddress(mac))
			return 1;
		
		return 0;
	}
	
	@SuppressWarnings("ConstantConditions")
	@ScriptAllowed
	public static Object validateNif(Object... args) {
		Utils.CheckIncorrectParamCount("ValidateNIF", args, 1);
		Utils.CheckNullParameters("ValidateNIF", args);
		final String nif = StringUtils.SafeToString(args[0]);
		
		// Delegates to the String overload; its int result is boxed to Object for the script
		// layer.
		return validateNif(nif);
	}
	
	@SuppressWarnings("ConstantConditions")
    @ScriptAllowed
    public static Object validateCif(Object... args) {
        Utils.CheckIncorrectParamCount("ValidateCIF", args, 1);
        Utils.CheckNullParameters("ValidateCIF", args);
        final String cif = StringUtils.SafeToString(args[0]);
        
        try {
            //Eliminamos espacios de la cadena antes de comenzar el proceso de validacion
            final String trimmedCIF = cif.trim();
            // Length is measured after trimming, so surrounding spaces do not count toward the
            // nine characters.
            final int length = trimmedCIF.length();
            if (length != 9)
                //El CIF ha de ser de 9 digitos
                return 1;
            
            //CIF no puede contener caracteres especiales
            if (trimmedCIF.matches("[^A-Za-z0-9]"))
                return 1;
            
            //Ponemos la cadena en mayusculas
            final String upperCIF = trimmedCIF.toUpperCase(Locale.US);
            
            // The first character of the code, which must be one of the allowed letters below.
            final String firstLetter = upperCIF.substring(0, 1);
            
            //Letra de control del CIF
            final String controlLetter = upperCIF.substring(8, 9);
            // Only the first character is checked against this list; an invalid letter returns 1
            // before any digits are parsed.
            final String allowedLetters = "ABCDEFGHJKLMNPQRSUVW";
            if (!allowedLetters.contains(firstLetter))
                //Primera letra incorrecta! No se trata de una letra valida para CIF!
                return 1;
            
            // Sums the digits at indices 2, 4 and 6; a non-digit there makes parseInt throw, and
            // the catch below turns that into 1.
            final int firstDigit = Integer.parseInt(upperCIF.substring(2, 3));
            final int secondDigit = Integer.parseInt(upperCIF.substring(4, 5));
            final int thirdDigit = Integer.parseInt(upperCIF.substring(6, 7));
            
            int parA = firstDigit + secondDigit + thirdDigit;
            
            // Visits indices 1, 3, 5 and 7, doubles each digit, and adds the digits of the
            // product. For example, 7 doubles to 14, which adds 1 + 4 = 5.
            for (int i = 1; i < 8;) {
                //Multiplicamos los caracteres de las posiciones impares por 2, sumando 
                //los digitos resultantes
                int parcialValue = Integer.parseInt(upperCIF.substring(i, i + 1 )) * 2;
                
                //Como podemos obtener un resultado de 2 digitos, realizamos otra suma a mayores
                if (parcialValue < 10)
                    parA += parcialValue;

                else {
                    final String tmp = String.valueOf(parcialValue);
                    parA += Integer.parseInt(tmp.substring(0, 1)) + Integer.parseInt(tmp.substring(1, 2));
                    
                }
                
                i = i+2;
            }
            
            // The check value is the distance up to the next multiple of ten. For "B12345674", the
            // even-index digits sum to 12 and the doubled odd-index digits sum to 14, so parA is
            // 26 and total is (10 - 6) % 10 = 4, which matches the final digit 4.
            int total = (10 - (parA % 10)) % 10;
            // Codes starting with one of these letters must end in a letter; all other allowed
            // first letters must end in a digit.
            final String lettersWithControlLetter = "KLMNPQRSW";
            
            //Letra de control
            if (lettersWithControlLetter.contains(firstLetter)) {
                final byte [] b = new byte[1];

                // A check value of 0 is mapped to 10 here, so with the +64 below it becomes 'J'
                // (74) rather than '@'.
                if (total==0)
                    total=10;

                // Shifts 1..10 onto ASCII 'A'..'J'; for example, a total of 4 gives 68, which is
                // 'D', so "K1234567D" returns 0.
                total += 64;
                // The value is at most 74, so it fits in one byte and decodes to a single ASCII
                // letter.
                b[0] = Integer.valueOf(total).byteValue();
                return controlLetter.equals(new String(b))?0:1;
            }
            
            //En otro caso el control es un digito
            else if (total == "0123456789".indexOf(controlLetter))
                return 0;
            
            else
                return 1;
            
        } 
        catch (Exception e) {
            //En cualquier tipo de error el CIF es invalido!!
            return 1;
            
        }
    }	

    @ScriptAllowed
    public static Object validateSpanishResidenceCard(Object... args) {
        Utils.CheckIncorrectParamCount("ValidateSpanishResidenceCard", args, 1);
        // No null check is made here, unlike most of the other validators.
        final String residencecard = StringUtils.SafeToString(args[0]);
        final int length = residencecard.length();

        //Si la cadena viene vacia, directamente la consideramos errónea
        if (length == 0)
            return 1;

        if (length != 11 && length != 9)
            //La tarjeta ha de ser de 11 o de 9 caracteres
            return 1;
		
		// Every path that passes the length check either overwrites this value or returns early,
		// so -1 is never returned.
		int retval = -1;
		String primerCaracter = residencecard.substring(0, 1).toUpperCase(Locale.US);
		
		if (length == 11) {
		    final String segundoCaracter = residencecard.substring(1, 2).toUpperCase(Locale.US);
    		String subPermiso = residencecard.substring(2, 4).toUpperCase(Locale.US);
    		// Takes the nine characters from index 2 to the end; they must form a NIF (1–8 digits
    		// plus a letter) for the card to be accepted.
    		String cadena = residencecard.substring(2, 11).toUpperCase(Locale.US);
    		
    		//Si en vez de "K", "L", "T", "X", "Y" o "Z" utilizan cualquier otra letra, la devolvemos como error
            if (!"KLTXYZ".contains(primerCaracter))
                return 1;
    		
            //Si en vez de una letra admitida (por ejemplo, utilizan un número o un bloque con espacios en blanco), devolvemos error
            if (!"ABCDEFGHIJKLMN?OPQRSTUVWXYZ".contains(segundoCaracter))
                return 1;
    		
    		//Si en los caracteres tercero y cuarto detectamos "00", damos el NIE por inválido
    		if (subPermiso.equals("00"))
    		    return 1;
    		
    		// The 11-character form depends on the prefix checks above and on this NIF check of
    		// its tail.
    		retval = validateNif(cadena);
    		
		}
		
		if (length == 9) {
    		// Replaces a leading X, Y or Z with the digit 0, 1 or 2 so that the value can go
    		// through the NIF check; any other letter becomes the marker "error".
    		switch (primerCaracter) {
		    	case "X":
		    		primerCaracter = "0";
		    		break;
		    	case "Y":
		    		primerCaracter = "1";
		    		break;
		    	case "Z":
		    		primerCaracter = "2";
		    		break;
		    	default:
		    	    primerCaracter = "error";
		    }
    		
    		// All three digit cases make the same call. For example, "X1234567L" becomes
    		// "01234567L"; 1234567 % 23 = 19, which is 'L', so the result is 0.
    		switch (primerCaracter) {
        		case "0":
        			retval = validateNif(primerCaracter + residencecard.substring(1, 9).toUpperCase(Locale.US));
        			break;
		    	case "1":
	    			retval = validateNif(primerCaracter + residencecard.substring(1, 9).toUpperCase(Locale.US));
		    		break;
		    	case "2":
		    		retval = validateNif(primerCaracter + residencecard.substring(1, 9).toUpperCase(Locale.US));
		    		break;
		    	default:
		    		//Si llega a este punto, como el primer carácter no es correcto, devolvemos error
		    		return 1;
		    }
		}
		
		return retval;
    }
	
    @ScriptAllowed
    public static Object validateSpanishSocialSecurityNumber(Object... args) {
        Utils.CheckIncorrectParamCount("ValidateSpanishSocialSecurityNumber", args, 1);
        Utils.CheckNullParameters("ValidateSpanishSocialSecurityNumber", args);
        String ssnumber = StringUtils.SafeToString(args[0]);
        // Accepts lengths 11, 12 and 13; a 13-character value keeps only its first 12 characters.
        final int nSSNumberLength = ssnumber.length();
        if (nSSNumberLength == 13)
            //Con 13 caracteres nos quedamos con los 12 primeros
            ssnumber = ssnumber.substring(0, 12);
        
        else if (nSSNumberLength != 11 && nSSNumberLength != 12)
            return 1;
        
        try {
            // The layout is a 2-digit prefix, an 8-digit block and a 2-digit control; any
            // non-numeric part makes parseLong throw, and the catch returns 1.
            String ssPrefix = ssnumber.substring(0, 2);
            String controlBloque1 = ssnumber.substring(2, 10);
            String controlBloque2 = ssnumber.substring(10, 12);
            long nbloque1 = Long.parseLong(controlBloque1);
            // Shifts the prefix seven decimal places to the left, one place fewer than
            // concatenating it with the 8-digit block.
            long nbloque2ofs = Long.parseLong(ssPrefix) * 10000000L;
            long ncontrol = Long.parseLong(controlBloque2);
            long ncongruencia = 0;
            // When the block has no leading zero, the check is the 10-digit concatenation mod 97.
            // For example, "2812345678" % 97 = 40, so "281234567840" returns 0.
            if (Long.parseLong(controlBloque1) >= 10000000) {
                //En ese caso, el control se calcula con el bloque 1 y el prefijo concatenados
                ncongruencia = Long.parseLong(ssPrefix + controlBloque1) % 97L;
            }
            else {
                // With a leading zero in the block, a block of 01234567 under prefix 28 gives
                // (1234567 + 280000000) % 97 = 42, so "280123456742" returns 0.
                ncongruencia = (nbloque1 + nbloque2ofs) % 97L;
            }

            // The control pair is compared as a number, so "05" and a computed 5 are equal.
            if (ncongruencia != ncontrol)
                return 1;
        } catch (Exception e) {
            return 1;
        }
        
        return 0;
    }
	
	@SuppressWarnings("ConstantConditions")
	@ScriptAllowed
	public static Object validateEmail(Object... args) {
		Utils.CheckIncorrectParamCount("ValidateEmail", args, 1);
		Utils.CheckNullParameters("ValidateEmail", args);
		final String email = StringUtils.SafeToString(args[0]);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// Uses the platform EMAIL_ADDRESS pattern over the whole string; the fallback below
			// returns -1 on versions before API 8.
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
				return 1;
			
			return 0;
		}
		
		Utils.DebugLog("XoneAndroidFramework","ValidateEmail(): Las versiones de Android inferiores a Android 2.2 "
				+ "Froyo no pueden validar direcciones de email");
		return -1;
		
	}

	@SuppressWarnings("ConstantConditions")
	@ScriptAllowed
	public static Object validatePhoneNumber(Object... args) {
		Utils.CheckIncorrectParamCount("ValidatePhoneNumber", args, 1);
		Utils.CheckNullParameters("ValidatePhoneNumber", args);
		final String phone = StringUtils.SafeToString(args[0]);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// Uses the platform PHONE pattern over the whole string, so surrounding text gives 1.
			if (!Patterns.PHONE.matcher(phone).matches())
				return 1;
			
			return 0;
		}
		
		Utils.DebugLog("XoneAndroidFramework","ValidatePhoneNumber(): Las versiones de Android inferiores a Android 2.2 "
				+ "Froyo no pueden validar n\u00fameros de tel\u00e9fono");
		return -1;
		
	}
	
	@ScriptAllowed
	public static Object validateCreditCardNumber(Object... args) {
		Utils.CheckIncorrectParamCount("ValidateCreditCardNumber", args, 1);
		Utils.CheckNullParameters("ValidateCreditCardNumber", args);
		final String creditcard = StringUtils.SafeToString(args[0]);
		// The input must be exactly 20 characters, with no trimming.
		if (creditcard.length() != 20)
			return 1;
			
		
		// Characters 8 and 9 are the two check digits; the other 18 characters are joined and
		// split into an 8-digit and a 10-digit group.
		final String digitos = creditcard.substring(8, 10);
		
		// Every character outside positions 8–9 must be a digit; otherwise Integer.parseInt throws
		// below and, since there is no catch here, the exception reaches the caller.
		final String numeroCCC = creditcard.substring(0, 8) + creditcard.substring(10);
		
		int LC1 = 0;
		int LC2 = 0;
		// Weights are applied from the rightmost digit leftward: the last digit of each group is
		// multiplied by 6, the one before it by 3, and so on.
		final int Peso[] = {6, 3, 7, 9, 10, 5, 8, 4, 2, 1};
		int aux = 0;
		String cadena1;
		String cadena2;
		
		cadena1 = numeroCCC.substring(0, 8);
		cadena2 = numeroCCC.substring(8, 18);
		
		for (int i = 7; i >= 0; i--) {
			aux = Integer.parseInt(cadena1.substring(i, i + 1)) * Peso[7-i];
			LC1 += aux;
		}
		
		
		// Equivalent to 11 - (LC1 % 11) for this non-negative sum, which gives a value from 1 to
		// 11.
		LC1 = 11 - (LC1 - (LC1 / 11) * 11);
		
		String digito1 = Integer.toString(LC1);
		
		// Results of 11 and 10 are mapped to single digits 0 and 1, so each check digit is always
		// one character.
		if (digito1.compareTo("11") == 0)
			digito1 = "0";
		
		else if (digito1.compareTo("10") == 0)
			digito1 = "1";
		
		for (int i = 9; i >= 0; i--) {
			aux = Integer.parseInt(cadena2.substring(i, i + 1)) * Peso[9-i];
			LC2 += aux;
		}
		
		
		LC2 = 11 - (LC2 - (LC2 / 11) * 11);
		
		String digito2 = Integer.toString(LC2);
		if (digito2.compareTo("11") == 0)
			digito2 = "0";
		
		else if (digito2.compareTo("10") == 0)
			digito2 = "1";
		
		// For example, for "00000001500000000000", the first group gives 1 * 6 = 6 and 11 - 6 = 5,
		// and the all-zero second group gives 11, mapped to 0; "50" matches, so the result is 0.
		if (digitos.compareTo(digito1 + digito2) == 0)
			return 0;
		
		return 1;
	}
	
	@SuppressWarnings("ConstantConditions")
	@ScriptAllowed
	public static Object getDniLetter(Object... args) {
		Utils.CheckIncorrectParamCount("GetDNILetter", args, 1);
		// Parses the argument as an int and accepts only 1,000,000 to 99,999,999, so numbers with
		// fewer than seven digits return 1 even though validateNif accepts them.
		final int dni = NumberUtils.SafeToInt(args[0]);
		if (dni < 1000000 || dni > 99999999)
            return 1;
		
		// Only indices 0–22 are reachable through % 23, so the final character is never selected.
		final String chain = "TRWAGMYFPDXBNJZSQVHLCKET";
        final char letra = chain.charAt(dni % 23);
        final String sLetra = Character.toString(letra);
        
        // The computed letter is checked again through validateNif. On success the letter is
        // returned as a String (12345678 % 23 = 14 gives "Z"); on failure the Integer 1 is
        // returned, so callers receive mixed types.
        if (validateNif(Integer.toString(dni) + sLetra) == 0)
            return sLetra;
        
        return 1;
	}	
	
	//Metodo de calculo de NIF, sirve para NIFs, DNIs y NIEs!!
	@ScriptAllowed
	public static int validateNif(String nif) {
		// Matches the whole string as one to eight digits followed by one control letter in either
		// case; anything else returns 1.
		final Pattern regExp = Pattern.compile("(\\d{1,8})([TRWAGMYFPDXBNJZSQVHLCKEtrwagmyfpdxbnjzsqvhlcke])");

		final String letra = "TRWAGMYFPDXBNJZSQVHLCKE";
		final Matcher m = regExp.matcher(nif);
		if (m.matches()) {
			final String letraDNI = m.group(2);
			// At most eight digits, so the value always fits in an int; leading zeros, as in
			// converted residence cards, simply drop away.
			final int dni = Integer.parseInt(m.group(1));
			final int lugar = dni % 23;
			// The expected letter is the number mod 23 used as an index into the table. For
			// example, 12345678 % 23 = 14, so "12345678Z" or "12345678z" returns 0.
			return letra.substring(lugar, lugar + 1).equalsIgnoreCase(letraDNI) ? 0 : 1;

		}
		return 1;
	}

	@Override
	public Object GetPropertyManager(String GenObjCode, Object[] Params) {
		// No property manager is provided; callers receive null.
		return null;
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getName() {
		// This name also prefixes the error message thrown by Invoke for unknown functions.
		return "XOneValidator";
	}

	@Override
	public IRuntimeScope getScope() {
		return null;
	}
}
