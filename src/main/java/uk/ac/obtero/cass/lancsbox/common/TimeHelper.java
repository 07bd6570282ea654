package uk.ac.obtero.cass.lancsbox.common;

import java.util.concurrent.TimeUnit;

public class TimeHelper {
	/**
	 * Get a human readable time_h:m:s from the time in seconds value.
	 * 
	 * @param seconds	Time in seconds
	 * @return			Human readable time in h:m:s
	 */
	public static String getHumanReadableSeconds(long seconds) {
    	// Hours appear only from one hour up and are not wrapped at 24. For example, 3725 gives
    	// "01:02:05", 125 gives "02:05", and 90000 gives "25:00:00".
    	if(TimeUnit.SECONDS.toHours(seconds) > 0) {
	    	return String.format("%02d:%02d:%02d", TimeUnit.SECONDS.toHours(seconds),
	    		    TimeUnit.SECONDS.toMinutes(seconds) - 
	    		    TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)),
	    		    TimeUnit.SECONDS.toSeconds(seconds) - 
	    		    TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds)));
    	}
    	else {
	    	// Hours are zero here, so the minutes value is the total minutes.
	    	return String.format("%02d:%02d",
	    		    TimeUnit.SECONDS.toMinutes(seconds) - 
	    		    TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)),
	    		    TimeUnit.SECONDS.toSeconds(seconds) - 
	    		    TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds)));
    	}
	}
}
