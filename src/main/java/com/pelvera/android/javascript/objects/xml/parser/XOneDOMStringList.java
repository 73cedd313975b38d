/*
 * Wraps a DOM string list for scripts, passing item, getLength and contains straight to the held
 * list; by DOM rules, item returns null for an index outside 0 to length minus 1.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMStringList;

@ScriptAllowed
@TargetApi(8)
public class XOneDOMStringList implements DOMStringList
{

	private final DOMStringList domStringList;
	public XOneDOMStringList(DOMStringList domStringList) {
		this.domStringList = domStringList;
	}

	@Override
	@ScriptAllowed
	public String item(int index)
	{
		return domStringList.item(index);
	}

	@Override
	@ScriptAllowed
	public int getLength()
	{
		return domStringList.getLength();
	}

	@Override
	@ScriptAllowed
	public boolean contains(String str)
	{
		return domStringList.contains(str);
	}

}
