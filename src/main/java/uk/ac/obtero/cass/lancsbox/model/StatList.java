/*
 * Maps keys to double statistics in two separate tables, a main one and a "Bi" one, and tracks a
 * single minimum and maximum across both. Absent keys read as the identity value. getSize and the
 * iterators cover only the main table.
 */
package uk.ac.obtero.cass.lancsbox.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StatList <K> implements Serializable {
	
	public static final double DEFAULT_IDENTITY = 0d;
	
	private HashMap<K, Double> stats = new HashMap<K, Double>();
	private HashMap<K, Double> statsBi = new HashMap<K, Double>();
	/**
	 * Returned for absent keys; the identity constructor also starts min and max at this value.
	 */
	private double identity = DEFAULT_IDENTITY;
	private double max = 0;
	private double min = 0;
	
	/**
	 * Form an empty stat list that can be filled by calls to {@link #put(Object, Double)}
	 * or {@link #putBi(Object, Double)}.
	 */
	public StatList(){
	}
	
	public StatList(double identity){
		this.identity = identity;
		max = identity;
		min = identity;
	}
	
	
	public double getMin() {
		return min;
	}
	
	public double getMax() {
		return max;
	}
	
	public double getRange() {
		// Spread between the extremes across both tables; 0 for a default list with nothing in it.
		return getMax() - getMin();
	}
	
	public int getSize() {
		return stats.size();
	}
	
	/**
	 * Read the statistic for the provided key.
	 * 
	 * @param key the key to search for.
	 * @return the statistic of {@code key}, or the identity value if absent.
	 */
	public double get(K key){
		if (this.stats.containsKey(key)){
			return this.stats.get(key);
		} else {
			return identity;
		}
	}
    
	public double getBi(K key) {
	    if (statsBi.containsKey(key)) {
	        return statsBi.get(key);
	    } else {
	        return identity;
	    }
	}
	
	public boolean hasBi(K key) {
	    return statsBi.containsKey(key);
	}
	
	public boolean hasBi() {
	    return !statsBi.isEmpty();
	}
	
	public void put(K key, Double value){
		// first is true only when both tables are empty before this put. With the default identity
		// 0, the first value always becomes min, so putting 5 then 8 gives min 5 and max 8. With
		// identity 1, putting 3 leaves min at 1 and raises max to 3. Overwriting a key never
		// narrows min or max.
		boolean first = stats.isEmpty() && statsBi.isEmpty();
		this.stats.put(key, value);
		
		if (value < min || (min == 0 && first)){
		    min = value;
		}
		
		if (value > max){
		    max = value;
		}
	}
	
	public void putBi(K key, Double value) {
	    // Uses the same bookkeeping as put, sharing min and max with the main table.
	    boolean first = stats.isEmpty() && statsBi.isEmpty();
	    this.statsBi.put(key, value);
	    
	    if (value < min || (min == 0 && first)){
            min = value;
        }
        
        if (value > max){
            max = value;
        }
	}
	
	/**
	 * Get an iterator on all entries in the stat list.
	 * 
	 * @return an iterator on all entries in the stat list.
	 */
	public Iterator<Map.Entry<K,Double>> entries() {
        Set<Map.Entry<K, Double>> entries = this.stats.entrySet();
        return entries.iterator();
    }
	
	public Iterator<K> keys(){
		Collection<K> collection = this.stats.keySet();
		
		Iterator<K> iterator = collection.iterator();
		
		return iterator;
	}
	
	public Iterator<Double> values(){
		Collection<Double> collection = this.stats.values();
		
		Iterator<Double> iterator = collection.iterator();
		
		return iterator;
	}
	
	public void inspect(){
		Iterator<K> keys = keys();
		while (keys.hasNext()){
			K key = keys.next();
			System.out.println(get(key) + "\t" + key);
		}
	}
	
}
