/*
 * Exposes XML parsing to Rhino scripts: each method marked ScriptAllowed becomes a script property
 * that invokes it on this instance by reflection. The string and file parse methods each build a
 * namespace-aware DOM parser, set an entity resolver that gives empty input for every external
 * entity, parse, and wrap the resulting Document for scripts. Calling the object from script
 * yields a fresh parser bound to the same app.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import xone.utils.StringUtils;

@ScriptAllowed
public class NativeDOMParser extends BaseFunction {
	private IXoneAndroidApp app;
	/**
	 * Gathered once when the class loads and shared by every instance; because properties are
	 * keyed by method name, a later method with the same name replaces the earlier property.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods = 
			WrapReflection.SafeGetAnnotatedMethods(NativeDOMParser.class, ScriptAllowed.class);

	// Resolves every external entity to empty content so parsed XML cannot pull in outside resources
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Returns an empty reader rather than null, so the parser reads nothing instead of
			// opening the system id itself.
			return new InputSource(new StringReader(""));
		}
	};

	public NativeDOMParser(IXoneAndroidApp app) {
		this.app = app;
		this.addJavascriptFunctions();
	}
	
	/**
	 * Calling the object from script returns a new parser that shares this app.
	 */
	@Override
    public Object call(final Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
        return new NativeDOMParser(app);
    }
	
	private void addJavascriptFunctions() {
		if (lstScriptAllowedMethods.size() <= 0) {
			return;
		}
		
		// Each property forwards the script arguments to the Java method on this instance.
		for (final Method method : lstScriptAllowedMethods) {
			ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
				
				@Override
				public Object call(final Context cx, final Scriptable scope,
						final Scriptable thisObj, final Object[] args) {					
					return invokeJsMethod(NativeDOMParser.this, method, args);
				}
			});						
		}
	}
	
	/**
	 * An empty argument array is passed on as null. Any failure, checked or not, is rethrown as a
	 * Rhino WrappedException so the script receives it as an error.
	 */
	private static<T> T invokeJsMethod(final Object nativeObject, final Method method, final Object[] args) {
		try {
			return WrapReflection.UnsafeInvoke(nativeObject, method, 
							(args != null && args.length <= 0) ? null : args); 				
        } catch(Throwable exception) {
			throw new WrappedException(exception);
		}	
	}
	
	/**
	 * Casts the app, so the app object must also be an Android Context.
	 */
	public android.content.Context getContext () {
		return (android.content.Context) app;
	}
	
	@ScriptAllowed
	public XOneDOMDocument parseFromString(final Object ...args)
		throws ParserConfigurationException, IOException, SAXException {
		Utils.CheckNullParameters("ParseFromString", args);
		Utils.CheckIncorrectParamCount("ParseFromString", args, 1);
		
		// TextUtils.isEmpty treats null and "" alike, so either one ends in the
		// IllegalArgumentException.
		final String sXML = StringUtils.SafeToString(args[0], null);		
		if (TextUtils.isEmpty(sXML)) {    		
			throw new IllegalArgumentException(
					"ParseFromString" + "(): Empty XML string argument");
    	}
		
    	// Namespace awareness keeps prefixes and namespace URIs on the parsed nodes.
    	final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	factory.setNamespaceAware(true); 
    	final DocumentBuilder builder = factory.newDocumentBuilder(); 
    	builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
    	
    	// Both branches encode as UTF-8; the StandardCharsets constant is used from API 19 onward,
    	// and the charset name lookup before that.
    	final byte[] bytesArray = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 
    		sXML.getBytes(StandardCharsets.UTF_8) : 
    			sXML.getBytes("UTF-8");
    	
    	ByteArrayInputStream inputStream = null;
    	try {
	    	inputStream = new ByteArrayInputStream(bytesArray);
	    	
			final Document doc = builder.parse(inputStream);
	    	
	    	return new XOneDOMDocument(doc);
    	} 
    	finally {
    		// Closes the stream whether parsing returns or throws.
    		Utils.closeSafely(inputStream);
    	}    	
	}
	
	@ScriptAllowed
	public XOneDOMDocument parseFromFile(final Object ...args)
		throws ParserConfigurationException, IOException, SAXException {
		Utils.CheckNullParameters("ParseFromFile", args);
		Utils.CheckIncorrectParamCount("ParseFromFile", args, 1);
		
		final String sXMLPath = StringUtils.SafeToString(args[0], null);		
		if (TextUtils.isEmpty(sXMLPath)) {    		
			throw new IllegalArgumentException(
					"ParseFromFile" + "(): Empty XML file argument");
    	}
		
		// Turns the script's path into an absolute one using the app name and execution path; an
		// empty result throws before any file access.
		final String sDirectory = Utils.getAbsolutePath(this.app.getAppName(), this.app.getExecutionPath(), sXMLPath, false, 1);
		if (TextUtils.isEmpty(sDirectory)) {
			throw new IllegalArgumentException( 
					"ParseFromFile" + "(): Cannot obtain XML file path");
		}

		final File xmlFile = new File(sDirectory);
		// Existence, file type and read permission are checked in that order, so each failure gets
		// its own message; a directory passes exists but fails isFile.
		if (xmlFile.exists() == false) {
			throw new FileNotFoundException( 
				"ParseFromFile(): XML file " + 
						xmlFile.getAbsolutePath() + " does not exist");
		}
		
		if (xmlFile.isFile() == false) {
			throw new FileNotFoundException( 
				"ParseFromFile(): Path " + 
						xmlFile.getAbsolutePath() + " is not a file");
		}
		
		if (xmlFile.canRead() == false) {
			throw new IllegalStateException( 
				"ParseFromFile(): Cannot read XML file " + 
						xmlFile.getAbsolutePath() + ", read permission not granted");
		}
		
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	factory.setNamespaceAware(true); 
    	final DocumentBuilder builder = factory.newDocumentBuilder(); 
    	// Uses the same settings as parseFromString, including the empty entity resolver.
    	builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
    	
    	final org.w3c.dom.Document doc = builder.parse(xmlFile);
    	
    	return new XOneDOMDocument(doc);		
	}
}
