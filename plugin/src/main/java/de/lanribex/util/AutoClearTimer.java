package de.lanribex.util;

import de.lanribex.kb2.Main;

public class AutoClearTimer implements Runnable {
	Main main;
	long time = 0;
	
	public AutoClearTimer(Main main) {
		this.main = main;
		// Counting starts at construction, so the first Tick runs only after 12 hours (43200000
		// ms).
		this.time = System.currentTimeMillis();
	}
	
	@Override
	public void run() {
		try {
			//Dont fire if the last fire time was less than 12 hours ago.
			if ( Math.abs( System.currentTimeMillis() - time ) < 43200000 ) {
				return;
			}
			
			// The time is set before Tick, so a Tick that throws still waits a full interval.
			this.time = System.currentTimeMillis();
			
			main.getHelper().Tick();
		}
		catch (Exception e) {
			//Dont let the thread die if an exception & Log it
			System.out.println( "[KB] Exception during scheduled autoclear: " + e.getMessage() );
		}
	}
}
