/*
 * Static helpers that apply a caller-supplied Function to every element of a collection to filter,
 * key, group or convert it. Each builds and returns a new collection in the input's iteration
 * order.
 */
package com.ibm.cics.core.connections.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * Keeps the elements for which evaluate returns true; a null result fails when it is unboxed.
	 */
	public static <K, V> List<V> filter(Collection<V> list, Function<V, Boolean> filter) {
		List<V> filteredList = new ArrayList<V>();
		for (V v : list) {
			if (filter.evaluate(v)) {
				filteredList.add(v);
			}
		}
		return filteredList;
	}
	
	public static <K, V> Map<K,V> map(Collection<V> list, Function<V, K> mapFunction) {
		Map<K,V> map = new LinkedHashMap<K,V>();
		for (V v : list) {
			// put returns the value the key held before, so a repeated key is detected. For keys
			// a, b, a, the third element throws and names itself and the first.
			V oldValue = map.put(mapFunction.evaluate(v), v);
			if (oldValue != null){
				throw new IllegalArgumentException("Map function was not unique for values: " + v +", " + oldValue);
			}
		}
		return map;
	}

	/**
	 * Groups appear in the order their keys were first seen. For values 1, 2, 3 with keys x, y, x,
	 * the result is [[1, 3], [2]].
	 */
	public static <K, V> List<List<V>> groupBy(Collection<V> list, Function<V, K> groupFunction) {
		Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();
		for (V v : list) {
			K k = groupFunction.evaluate(v);
			List<V> vs = map.get(k);
			if (vs == null) {
				map.put(k, vs = new ArrayList<V>());
			}
			vs.add(v);
		}
		// The keys are dropped, and only the lists of grouped values are returned.
		return new ArrayList<List<V>>(map.values());
	}

	/**
	 * Produces exactly one output per input, in the same order.
	 */
	public static <I, O> List<O> transform(Collection<I> list, Function<I, O> transformFunction) {
		List<O> transformedList = new ArrayList<O>();
		for (I in : list) {
			transformedList.add(transformFunction.evaluate(in));
		}
		return transformedList;
	}

}
