// Stand-in for the platform's data dictionary: one set of named items, shared by every instance.
package com.velrivel.CCDataDictionaryFW;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class CCDataDictionaryFW {

	/** The platform's one dictionary; the journal reads its items. */
	public static final Map<String, String> ITEMS = Collections.synchronizedMap(new TreeMap<>());

	public void SetDataItem(String name, String value) {
		ITEMS.put(name, value);
	}
}
