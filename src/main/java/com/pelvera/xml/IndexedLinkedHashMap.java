/*
 * Extends a raw LinkedHashMap with an Integer-to-key map and a counter.
 */
package com.pelvera.xml;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class IndexedLinkedHashMap<K, V> extends LinkedHashMap
{
	HashMap<Integer, K> index;
	int curr = 0;
}
