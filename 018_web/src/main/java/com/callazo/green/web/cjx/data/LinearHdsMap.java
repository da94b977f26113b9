package com.callazo.green.web.cjx.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A data-centric map data structure that provides simple access to constructing, traversing, and removing data entries
 * that are linearly constructed within a hierarchical dataset context. LinearHdsMapEntry items are available as an
 * array, while ad-hoc find/add/remove operations are based on a unique map item key.
 *
 */
public class LinearHdsMap {

	// Maintain a collection of linear value map entries that are used to reference all data-centric value Objects distributed in a
	// hierarchical dataset.
	private Map linearHdsMap;

	public LinearHdsMap() {
		linearHdsMap = new HashMap();
	}

	public LinearHdsMapEntry findEntry(LinearMapEntryId mapEntryId) {
		// Entries are keyed by getId() of their entry id, so two entry ids with equal getId()
		// values share one slot.
		return (LinearHdsMapEntry) linearHdsMap.get(mapEntryId.getId());
	}

	public LinearHdsMapEntry add(LinearHdsMapEntry mapEntry) {
		// Adding under an existing key replaces that entry and returns the one replaced, or null
		// if the key was new.
		return (LinearHdsMapEntry) linearHdsMap.put(mapEntry.getMapEntryId().getId(), mapEntry);
	}

	public LinearHdsMapEntry remove(LinearHdsMapEntry mapEntry) {
		return (LinearHdsMapEntry) linearHdsMap.remove(mapEntry.getMapEntryId().getId());
	}

	public LinearHdsMapEntry[] getEntries() {
		LinearHdsMapEntry[] array = new LinearHdsMapEntry[linearHdsMap.size()];
		// Array order follows HashMap iteration, not insertion order.
		linearHdsMap.values().toArray(array);
		return array;
	}

	@Override
	public String toString() {
		LinearHdsMapEntry mapEntry;
		StringBuffer stringifiedLinearMap = new StringBuffer();

		Iterator linearHdsMapIterator = linearHdsMap.keySet().iterator();
		while (linearHdsMapIterator.hasNext()) {
			mapEntry = (LinearHdsMapEntry) linearHdsMap.get(linearHdsMapIterator.next());
			stringifiedLinearMap.append("Key=["
					+ mapEntry.getMapEntryId().getId()
					+ "] value=["
					+ mapEntry.toString()
					+ "]\n");
		}

		return stringifiedLinearMap.toString();
	}
}
