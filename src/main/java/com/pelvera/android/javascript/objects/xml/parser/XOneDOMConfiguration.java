/*
 * Lets scripts read and change the settings of a DOM configuration by forwarding each call to the
 * one it wraps; only getParameterNames wraps its result, in XOneDOMStringList.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;

@ScriptAllowed
@TargetApi(8)
public class XOneDOMConfiguration implements DOMConfiguration {
	private final DOMConfiguration domConfig;
	
	public XOneDOMConfiguration(final DOMConfiguration domConfig) {
		this.domConfig = domConfig;
	}

    @Override
    @ScriptAllowed
	public void setParameter(String name, Object value) throws DOMException {
    	domConfig.setParameter(name, value);
	}

    @Override
    @ScriptAllowed
	public Object getParameter(String name) throws DOMException {
		return domConfig.getParameter(name);
	}

    @Override
    @ScriptAllowed
	public boolean canSetParameter(String name, Object value) {
		return domConfig.canSetParameter(name, value);
	}
    
    @Override
    @ScriptAllowed
	public DOMStringList getParameterNames() {
		// Each call builds a new XOneDOMStringList around the names the wrapped configuration
		// reports.
		return new XOneDOMStringList(domConfig.getParameterNames());
	}
}
