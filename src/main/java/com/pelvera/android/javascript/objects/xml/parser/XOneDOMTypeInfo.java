package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.TypeInfo;

/**
 * Script view of the schema type of an element or attribute. All three methods forward unchanged
 * to the wrapped type info.
 */
@ScriptAllowed
@TargetApi(8)
public class XOneDOMTypeInfo implements TypeInfo
{

	private final TypeInfo typeInfo;
	public XOneDOMTypeInfo(TypeInfo typeInfo) {
		this.typeInfo = typeInfo;
	}

	@Override
	@ScriptAllowed
	public String getTypeName()
	{
		return typeInfo.getTypeName();
	}

	@Override
	@ScriptAllowed
	public String getTypeNamespace()
	{
		return typeInfo.getTypeNamespace();
	}

	@Override
	@ScriptAllowed
	public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod)
	{
		return typeInfo.isDerivedFrom(typeNamespaceArg, typeNameArg, derivationMethod);
	}

}
