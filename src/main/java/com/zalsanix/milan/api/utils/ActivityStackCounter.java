/*
 * Holds one shared integer counter, created lazily by getInstance, that callers raise, lower and
 * read back; each change logs the new value.
 */
package com.zalsanix.milan.api.utils;

import android.util.Log;

public class ActivityStackCounter {
	
	private static ActivityStackCounter instance = null;
	
	/**
	 * Starts at zero as an int default and has no bounds, so extra decrements make it negative.
	 */
	int count;
	
	private ActivityStackCounter(){
		
	}
	
	public static ActivityStackCounter getInstance(){
		if(instance == null){
			instance = new ActivityStackCounter();
		}
		return instance;
	}
	
	public int getStackCount(){
		return this.count;
	}
	
	public void incrementCount(){
		this.count += 1;
		Log.i("Activity Counter", "Incremented Count: " + String.valueOf(this.count));
	}
	
	public void decrementCount(){
		this.count -= 1;
		Log.i("Activity Counter", "Decrement Count: " + String.valueOf(this.count));
	}
}
