/*
 * Counts occurrences per key in a hash map, and keeps a running total n of all counts plus a
 * cached highest count max, which increment, add and subtract update. Normalised frequencies
 * divide a key's count by n. Two lists are merged by adding or subtracting the other list key by
 * key, after which max is rebuilt by a full scan. The weighted frequency and weighted stat maps
 * are carried alongside, but this class only stores and returns them.
 */
package uk.ac.obtero.cass.lancsbox.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Efficiently calculate the frequency list for a corpus, and look up the frequency of any token in that corpus.
 * @param <K> the type of the tokens in the list, most likely String.
 */
public class FrequencyList <K> implements Serializable {

	private static final long serialVersionUID = 1186524686848503042L;
	/**
	 * Keys absent from this map read as zero through get.
	 */
	private HashMap<K, Integer> frequencies = new HashMap<K, Integer>();
	private HashMap<K, Float> weightedFrequencies = new HashMap<K, Float>();
	private HashMap<K, Float> weightedStats = new HashMap<K, Float>();

	/**
	 * Sum of all counts, changed by every increment and subtraction; setN overwrites it directly.
	 */
	private int n = 0;
	/**
	 * Cached highest count; add and subtract always finish by calling recomputeMax.
	 */
	private int max = 0;
	
	/**
	 * Form an empty frequency list that can be filled by calls to {@link #add(FrequencyList)}
	 * or {@link #increment(Object)} and {@link #increment(Object, int)}.
	 */
	public FrequencyList(){
	}
	
	/**
	 * Get the class Object table containing the frequencies
	 * 
	 */
	public HashMap<K, Integer> getFrequencies(){
		return frequencies;
	}
	
	/**
	 * Set the class table containing the frequencies
	 * 
	 */
	public void setFrequencies(HashMap<K, Integer> frequencies){
		// Replaces the table but leaves n and max as they were.
		this.frequencies = frequencies;
	}
	
	/**
	 * Set the table containing the stats
	 * 
	 */
	public void setWeightedStats(HashMap<K, Float> weightedStats){
		this.weightedStats = weightedStats;
	}
	
	/**
	 * Get the class Object table containing the stats
	 * 
	 */
	public HashMap<K, Float> getWeightedStats(){
		return weightedStats;
	}
	
	/**
	 * Set the weighted frequency list
	 * 
	 */
	public void setWeightedFrequencies(HashMap<K, Float> weightedFrequencies){
		this.weightedFrequencies = weightedFrequencies;
	}
	
	/**
	 * Get the weighted frequency list
	 * 
	 */
	public HashMap<K, Float> getWeightedFrequencies(){
		return weightedFrequencies;
	}
	
	
	/**
	 * Form a new frequency list from a pre-existing frequency list.
	 * @param fl
	 */
	public FrequencyList(FrequencyList fl){
		// Starts from empty maps and copies counts in through add, so n becomes the sum of the
		// source's counts.
		this.add(fl);
	}
	
	/**
	 * Read a normalised frequency for the provided key.
	 * 
	 * @param key the key to search for.
	 * @param limit the normalisation limit. For example, {@code norm(key, 1000000)} will return the frequency per million words of {@code key}.
	 * @return the normalised frequency.
	 */
	public double getNorm(K key, double limit){
		// For example, a count of 3 in a list with n = 1500 and limit 1,000,000 gives 3 ×
		// 1,000,000 / 1500 = 2000. An empty list returns 0 instead of dividing by zero.
		int freq = get(key);
		if (n == 0) {
			return 0;
		}
		return ((double) freq * limit) / (double) n;
	}
	
	/**
	 * Compute the relative frequency of the provided word.
	 * 
	 * @param key the word to compute the frequency of.
	 * @return the relative frequency.
	 * @see #getNorm(Object, double)
	 */
	public double getNorm(K key){
		return getNorm(key, 1d);
	}
	
	/**
	 * Read the frequency for the provided key.
	 * 
	 * @param key the key to search for.
	 * @return the frequency of {@code key}.
	 */
	public int get(K key){
		if (this.frequencies.containsKey(key)){
			return this.frequencies.get(key);
		} else {
			return 0;
		}
	}
	
	/**
	 * Return the highest frequency item in the list.
	 * @return the highest frequency item in the list.
	 */
	public int getMax(){
		return max;
	}
	
	/** Increment the counter for token by the provided frequency.
	 * 
	 * @param key the token to increment.
	 * @param inc the size of the increment.
	 */
	public void increment(K key, int inc){
		// A key seen for the first time is stored with the increment itself, and an existing key
		// has the increment added. n always moves by inc. max moves only when the key is new and
		// max is still 0, or when the key's old count equalled max.
		Integer value = this.frequencies.get(key);
		if (value == null){
			this.frequencies.put(key, new Integer(inc));
			if (max == 0){
				max = inc;
			}
		} else {
			this.frequencies.put(key, value.intValue() + inc);
			
			if (max == value.intValue()){
				max += inc;
			}
		}
		
		n += inc;
	}
	
	/** Increment the counter for token by 1.
	 * 
	 * @param key the token to increment.
	 * @see #increment(Object, int)
	 */
	public void increment(K key){
		increment(key, 1);
	}
	
	/**
	 * Add a second FrequencyList to this FrequencyList.
	 */
	public void add(FrequencyList fl){
		// Each key of the other list goes through increment, so n grows by the sum of the other
		// list's counts. max is then rebuilt from scratch.
		Iterator<K> keys = fl.keys();
		
		while (keys.hasNext()){
			K key = keys.next();
			
			int otherValue = fl.get(key);
			increment(key, otherValue);			
		}
		
		recomputeMax();
	}
	
	/**
	 * Subtract a second FrequencyList from this FrequencyList.
	 */
	public void subtract(FrequencyList fl){
		// Each key of the other list is set to this list's count minus the other's, so 5 minus 2
		// stores 3. Keys absent here become negative entries. Keys that reach zero stay in the
		// map, where checkForZeroes reports them.
		Iterator<K> keys = fl.keys();
		boolean maxChanged = false;
		
		while (keys.hasNext()){
			K key = keys.next();
			
			int value = get(key);
			int otherValue = fl.get(key);
			
			if (max == value){
				maxChanged = true;
			}
			// Taking off the old count and adding the new one nets n down by otherValue.
			n -= value;
			frequencies.put(key, new Integer(value - otherValue));
			n += (value - otherValue);
		}
		
		recomputeMax();
	}
	
	/**
	 * Get an iterator on all tokens in the frequency list.
	 * 
	 * @return an iterator on all tokens in the frequency list.
	 */
	public Iterator<K> keys(){
		// The iterator runs over the live key set, so adding or removing keys while iterating
		// throws ConcurrentModificationException.
		Collection<K> collection = this.frequencies.keySet();
		
		Iterator<K> iterator = collection.iterator();
		
		return iterator;
	}
	
	public Iterator<Integer> values(){
		Collection<Integer> collection = this.frequencies.values();
		
		Iterator<Integer> iterator = collection.iterator();
		
		return iterator;
	}
	
	/**
	 * Return the number of types in the frequency list.
	 * 
	 * @return the number of types in the frequency list.
	 */
	public int types(){
		return this.frequencies.size();
	}
	
	/**
	 * Return the number of tokens in the frequency list.
	 * 
	 * @return the number of tokens in the frequency list.
	 */
	public int n(){
		return this.n;
	}
	
	public void inspect(){
		Iterator<K> keys = keys();
		while (keys.hasNext()){
			K key = keys.next();
			System.out.println(get(key) + "\t" + key);
		}
	}
	
	/**
	 * Performs a full iteration of the entire frequency list and recomputes the maximum stored in the list.
	 * For the occasions when the record is lost, because of subtractions where the maximum value changed.
	 */
	public void recomputeMax(){
		// The scan starts from 0, so an empty list, or one holding only zero or negative counts,
		// ends with max 0.
		Iterator<Integer> values = values();
		int max = 0;
		
		while (values.hasNext()){
			int val = values.next();
			if (val > max){
				max = val;
			}
		}
		
		this.max = max;
	}
	
	/**
	 * Prints each key whose count is exactly zero, such as those left behind by subtract.
	 */
	public void checkForZeroes(){
		for (Map.Entry<K, Integer> item : this.frequencies.entrySet()){
			if (item.getValue() == 0){
				System.out.println("### ZERO: " + item.getKey() + ": " + item.getValue());
			}
		}
	}

	/**
	 * Set the N value for this frequency list. This function is unsafe, please ensure the N value is correct.
	 * 
	 * @param n the N value for this frequency list.
	 */
	public void setN(int n) {
		this.n = n;
	}
}
