/*
 * Wraps a DOMImplementation. Feature checks and feature objects pass through unchanged, while
 * newly created document types and documents come back in XOneDOMDocumentType and XOneDOMDocument
 * wrappers.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentType;

@ScriptAllowed
@TargetApi(8)
public class XOneDOMImplementation implements DOMImplementation {
	private final DOMImplementation domImplementation;
	public XOneDOMImplementation(DOMImplementation domImplementation){
		this.domImplementation = domImplementation;		
	}
	
	@ScriptAllowed
	@Override
	public boolean hasFeature(String feature, String version) {
		return domImplementation.hasFeature(feature, version);
	}

	@ScriptAllowed
	@Override
	public XOneDOMDocumentType createDocumentType(String qualifiedName, String publicId, String systemId) throws DOMException {				
		// Per DOM, the new document type has no owner document until it is used to create one.
		return new XOneDOMDocumentType(domImplementation.createDocumentType(qualifiedName, publicId, systemId));
	}

	@ScriptAllowed
	@Override
	public XOneDOMDocument createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) throws DOMException {
		// Per DOM, a non-null qualifiedName also makes the delegate add a root element of that
		// name, so the wrapped document can already hold one child.
		return new XOneDOMDocument(domImplementation.createDocument(namespaceURI, qualifiedName, doctype));
	}

	@ScriptAllowed
	@Override
	public Object getFeature(String feature, String version) {
		return domImplementation.getFeature(feature, version);
	}

}
