/*
 * Keeps a forward table from each key to one value and a reverse table from each value to the set
 * of keys holding it, and exposes both as java.util.Map views. The two views returned by
 * getKeysMap and getValuesMap hold no state of their own; every call builds a new view over the
 * same two tables. Each write through either view, or through a reverse set, updates the other
 * table in the same call. For example, put("a",1) followed by put("b",1) leaves the forward table
 * as {a=1, b=1} and the reverse table as {1=[a, b]}.
 */
package com.ibm.cics.core.connections.internal;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A bi-directional map that maps from keys to values and back again. For a mapping <code>K=V</code> there is 
 * a corresponding reverse mapping <code>V=[K1,K2...]</code> holding every key that maps to that value. 
 * 
 */
public class BiDiMap<K,V> {
	static final String COPYRIGHT =
		"Licensed Materials - Property of Example Corp "
		+ "5655EX1 (c) Copyright Example Corp. 2013"
		+ " All Rights Reserved. US Government Users Restricted Rights - "
		+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
		+ "Contract with Example Corp."; //$NON-NLS-1$

	/**
	 * Forward table, one value per key; the KeysMap view takes its size and emptiness from here.
	 */
	private Map<K,V> keysMap = new HashMap<K,V>();

	/**
	 * The view it returns has no fields of its own, so two views from separate calls always see
	 * the same data.
	 */
	public Map<K,V> getKeysMap(){
		return new KeysMap();
	}
	
	/**
	 * A map view with single values that correspond to a lookup in BiDiMap keys.  
	 *
	 */
	private class KeysMap implements Map<K,V>{
		public void clear() {
			keysMap.clear();
			// keysMap is emptied first, so when each reverse set clears, its callbacks into remove
			// find no mapping left to change.
			getValuesMap().clear();
		}

		public boolean containsKey(Object key) {
			return keysMap.containsKey(key);
		}

		public boolean containsValue(Object value) {
			return keysMap.containsValue(value);
		}

		public Set<java.util.Map.Entry<K, V>> entrySet() {
			return new AbstractSet<java.util.Map.Entry<K,V>>() {

				@Override
				public Iterator<Entry<K, V>> iterator() {
					return new Iterator<Entry<K,V>>() {
						private Iterator<Entry<K,V>> keysIterator = keysMap.entrySet().iterator();
						private Entry<K,V> lastEntry;
						public boolean hasNext() {
							return keysIterator.hasNext();
						}

						public java.util.Map.Entry<K, V> next() {
							lastEntry = keysIterator.next();
							return lastEntry;
						}

						// The entry leaves keysIterator first, so KeySet.remove's callback into
						// KeysMap.remove finds no entry and leaves keysMap unchanged behind this
						// iterator.
						public void remove() {
							if (lastEntry==null) throw new IllegalStateException();
							keysIterator.remove();
							V value = lastEntry.getValue();
							Set<K> set = getValuesMap().get(value);
							set.remove(lastEntry.getKey());
							lastEntry = null;
						}
					};
				}

				@Override
				public int size() {
					return keysMap.size();
				}
			};
		}

		public V get(Object key) {
			return keysMap.get(key);
		}

		public boolean isEmpty() {
			return keysMap.isEmpty();
		}

		public Set<K> keySet() {
			return new AbstractSet<K>(){

				@Override
				public Iterator<K> iterator() {
					return new Iterator<K>(){
						private Iterator<K> keysIterator = keysMap.keySet().iterator();
						private K lastKey;
						public boolean hasNext() {
							return keysIterator.hasNext();
						}

						public K next() {
							lastKey = keysIterator.next();
							return lastKey;
						}

						public void remove() {
							if (lastKey==null)throw new IllegalStateException();
							// The value must be read before keysIterator.remove, because
							// afterwards keysMap.get(lastKey) returns null and the wrong reverse
							// set would be looked up.
							V value = keysMap.get(lastKey);
							keysIterator.remove();
							getValuesMap().get(value).remove(lastKey);
							lastKey = null;
						}};
				}

				@Override
				public int size() {
					return keysMap.size();
				}
				
			};
		}

		public V put(K key, V value) {
			// With a=1 already stored, put("a",2) removes a from the set for 1, stores a=2,
			// creates a set for 2 holding a, and returns 1.
			V currentValue = get(key);
			// Returning value when nothing changes gives the caller the same result as the old
			// value, since the two are equal.
			if ((value == null && currentValue == null) ||
					(value!=null&&value.equals(currentValue))){
				//no change
				return value;
			}
			// Dropping the key from its old value's set first keeps any key in at most one reverse
			// set.
			V oldValue = remove(key);
			// keysMap is updated before keys.add, so KeySet.add's callback into put sees the value
			// unchanged and returns at once.
			keysMap.put(key, value);
			Set<K> keys = valuesMap.get(value);
			if (keys==null) {
				// A set that knows how to remove a key from this BiDiMap if it gets removed from the values map.  
				keys = new KeySet(value);
				valuesMap.put(value, keys);
			}
			keys.add(key);
			return oldValue;
		}

		public void putAll(Map<? extends K, ? extends V> map) {
			// Each entry goes through put, so reverse sets are updated one key at a time.
			for (java.util.Map.Entry<? extends K, ? extends V> entry : map.entrySet()){
				put(entry.getKey(), entry.getValue());
			}
		}

		public V remove(Object key) {
			// Removing from keysMap first means the KeySet's call back into remove finds nothing
			// and stops there. A key mapped to null leaves the set for null as well.
			V oldValue = keysMap.remove(key);
			Set<K> keys = valuesMap.get(oldValue);
			if (keys != null)
				keys.remove(key);
			return oldValue;
		}

		public int size() {
			return keysMap.size();
		}

		public Collection<V> values() {
			return new AbstractCollection<V>(){

				@Override
				public Iterator<V> iterator() {
					return new Iterator<V>() {
						private Iterator<Entry<K,V>> valuesIterator = keysMap.entrySet().iterator();
						private Entry<K,V> lastEntry;
						
						public boolean hasNext() {
							return valuesIterator.hasNext();
						}

						public V next() {
							lastEntry = valuesIterator.next();
							return lastEntry.getValue();
						}

						public void remove() {
							// Only this entry's key leaves the reverse set; other keys with the same value
							// stay.
							valuesIterator.remove();
							getValuesMap().get(lastEntry.getValue()).remove(lastEntry.getKey());
							lastEntry = null;
						}
					};
				}

				@Override
				public int size() {
					return keysMap.size();
				}
			};
		}
	}
	
	/**
	 * Reverse table; every set stored here is a KeySet created in KeysMap.put, and no method
	 * removes an entry, so a value whose keys are all gone stays with an empty set.
	 */
	private Map<V,Set<K>> valuesMap = new HashMap<V,Set<K>>();

	public Map<V,Set<K>> getValuesMap(){
		return new ValuesMap();
	}
	
	private class ValuesMap implements Map<V,Set<K>>{

		public void clear() {
			// Clearing each KeySet also removes its keys from keysMap, leaving every value listed
			// with an empty set.
			for(Set<K> keys : values()){
				keys.clear();
			}
		}

		public boolean containsKey(Object key) {
			Set<K> keysSet = valuesMap.get(key);
			// A value whose keys have all been removed still has an entry, so an empty set counts
			// as absent here, although size and isEmpty still count it.
			if (keysSet==null||keysSet.isEmpty())return false;
			return true;
		}

		public boolean containsValue(Object value) {
			// The value is a set of keys, compared with each stored set that still has keys.
			for (Set<K> keys : valuesMap.values()) {
				if (!keys.isEmpty() && value.equals(keys)) return true;
			}
			return false;
		}

		public Set<java.util.Map.Entry<V, Set<K>>> entrySet() {
			return new AbstractSet<java.util.Map.Entry<V,Set<K>>>(){

				@Override
				public Iterator<Entry<V, Set<K>>> iterator() {
					return new Iterator<Entry<V,Set<K>>>(){
						private Iterator<Entry<V, Set<K>>> entryIterator = valuesMap.entrySet().iterator();
						private Entry<V,Set<K>> lastEntry;
						
						public boolean hasNext() {
							return entryIterator.hasNext();
						}

						public java.util.Map.Entry<V, Set<K>> next() {
							lastEntry = entryIterator.next();
							return lastEntry;
						}

						public void remove() {
							if (lastEntry == null) throw new IllegalStateException();
							// The set is emptied, which drops its keys from keysMap, but the entry
							// itself stays in valuesMap.
							lastEntry.getValue().clear();
							lastEntry = null;
						}
					};
				}

				@Override
				public int size() {
					return valuesMap.size();
				}
			};
		}

		public Set<K> get(Object key) {
			// Returns the live KeySet, so adding or removing keys through it also changes keysMap;
			// null means the value was never stored.
			return valuesMap.get(key);
		}

		public boolean isEmpty() {
			return valuesMap.isEmpty();
		}

		public Set<V> keySet() {
			return new AbstractSet<V>() {
				@Override
				public Iterator<V> iterator() {
					return new Iterator<V>(){
						private Iterator<V> vIterator = valuesMap.keySet().iterator();
						private V lastValue;
						
						public boolean hasNext() {
							return vIterator.hasNext();
						}

						public V next() {
							lastValue = vIterator.next();
							return lastValue;
						}

						public void remove() {
							if (lastValue == null)throw new IllegalStateException();
							Set<K> set = valuesMap.get(lastValue);
							set.clear();
							lastValue = null;
						}};
				}

				@Override
				public int size() {
					return valuesMap.size();
				}};
		}

		/**
		 * Unsupported - use <code>valuesMap.get(key).addAll(keys)</code> to update or 
		 * <code>valuesMap.get(key).clear()</code> to initialize
		 */
		public Set<K> put(V key, Set<K> value) {
			throw new UnsupportedOperationException("Not sure what to do here.  The set must be a KeySet to function the right way...");
		}

		public void putAll(Map<? extends V, ? extends Set<K>> map) {
			// Each entry goes through put, which throws, so only an empty map passes without an
			// exception.
			for (java.util.Map.Entry<? extends V, ? extends Set<K>> entry : map.entrySet()){
				put(entry.getKey(), entry.getValue());
			}
		}

		
		public Set<K> remove(Object key) {
			// If value 1 holds keys a and b, this returns a new HashSet {a, b}, removes a and b
			// from keysMap, and keeps 1 with an empty set; a value never stored gives null.
			Set<K> keySet = valuesMap.get(key);
			if (keySet != null){
				Set<K> oldKeys = new HashSet<K>();
				if (!keySet.isEmpty()) {
					oldKeys.addAll(keySet);
					keySet.clear();
				}
				return oldKeys;
			}
			return null;
		}

		public int size() {
			return valuesMap.size();
		}

		public Collection<Set<K>> values() {
			return new AbstractCollection<Set<K>>() {

				@Override
				public Iterator<Set<K>> iterator() {
					return new Iterator<Set<K>>(){
						private Iterator<Set<K>> keySetsIterator = valuesMap.values().iterator();
						private Set<K> lastKeySet;
						
						public boolean hasNext() {
							return keySetsIterator.hasNext();
						}

						public Set<K> next() {
							lastKeySet = keySetsIterator.next();
							return lastKeySet;
						}

						public void remove() {
							if (lastKeySet == null) throw new IllegalStateException();
							lastKeySet.clear();
							lastKeySet = null;
						}
					};
				}

				@Override
				public int size() {
					return ValuesMap.this.size();
				}
			};
		}
		
	}
	
	/**
	 * The keys that map to one value; add, remove, clear and retainAll also change keysMap through
	 * KeysMap, so this set and the forward table stay in step.
	 */
	private class KeySet implements Set<K> {
		private V value;
		private HashSet<K> myKeys = new HashSet<K>();

		public KeySet(V value) {
			this.value = value;
		}

		public boolean add(K object) {
			// If key a maps to 1, adding it to the set for 2 stores a here, then KeysMap.put moves
			// a out of the set for 1 and sets a=2; put's own add back into this set returns false
			// because the key is already present.
			if (!contains(object)){
				myKeys.add(object);
				// add to the keysMap
				getKeysMap().put(object, value);
				return true;
			}
			return false;
				
		}

		public boolean addAll(Collection<? extends K> collection) {
			boolean changed = false;
			for (K key : collection){
				changed |= add(key);
			}
			return changed;
		}

		public void clear() {
			// Removing through the iterator means each key also leaves keysMap.
			Iterator<K> keyIterator = iterator();
			while (keyIterator.hasNext()) {
				keyIterator.next();
				keyIterator.remove();	
			}
		}

		public boolean contains(Object object) {
			return myKeys.contains(object);
		}

		public boolean containsAll(Collection<?> collection) {
			return myKeys.containsAll(collection);
		}

		public boolean isEmpty() {
			return myKeys.isEmpty();
		}

		public Iterator<K> iterator() {
			return new Iterator<K>(){
				private Iterator<K> myKeysIterator = myKeys.iterator();
				private K lastKey;
				
				public boolean hasNext() {
					return myKeysIterator.hasNext();
				}

				public K next() {
					lastKey = myKeysIterator.next();
					return lastKey;
				}

				public void remove() {
					if (lastKey==null) throw new IllegalStateException();
					// The key leaves myKeys before KeysMap.remove, so that call's callback into
					// this set's remove finds nothing and stops.
					myKeysIterator.remove();
					getKeysMap().remove(lastKey);
					lastKey = null;
				}};
		}

		public boolean remove(Object object) {
			if (myKeys.remove(object)){
				getKeysMap().remove(object);
				return true;
			}
			return false;
		}

		public boolean removeAll(Collection<?> collection) {
			boolean changed = false;
			for (Object object : collection){
				changed |= remove(object);
			}
			return changed;
		}

		public boolean retainAll(Collection<?> collection){
			boolean changed = false;
			Iterator<K> kIterator = iterator();
			while (kIterator.hasNext()){
				K k = kIterator.next();
				if (!collection.contains(k)) {
					changed = true;
					// Removal through the iterator also drops the key from keysMap.
					kIterator.remove();
				}
				
			}
			return changed;
		}

		public int size() {
			return myKeys.size();
		}

		public Object[] toArray() {
			return myKeys.toArray();
		}

		public <T> T[] toArray(T[] array) {
			return myKeys.toArray(array);
		}

	}
}
