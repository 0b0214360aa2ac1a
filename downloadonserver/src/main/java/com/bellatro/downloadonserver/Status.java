/*
 * Holds a fixed, statically shared table of up to MAX downloads. It caps concurrent downloads and
 * renders progress bars for them. addThread reuses the first empty or finished slot. Counting and
 * rendering read each Download's volatile hasFinished and percentage.
 */
package com.bellatro.downloadonserver;

public class Status {
	public static final int MAX = 10;
	public static Download[] threadList = new Download[MAX];
	
	public static Boolean addThread(Download thread) {
		if(isFull()) {
			return false;
		}
		for(int i = 0; i < MAX; i++) {
			if(threadList[i] == null) {
				threadList[i] = thread;
				return true;
			}else if(threadList[i].hasFinished) {
				threadList[i] = thread;
				return true;
			}
		}
		return false;
	}
	
	public static int runningThreads() {
		int counter = 0;
		for(int i = 0; i < MAX; i++) {
			if(threadList[i] != null) {
				if(!threadList[i].hasFinished) {
					counter++;
				}
			}
		}
		return counter;
	}
	
	public static boolean isFull() {
		return runningThreads() == MAX;
	}
	
	public static String getStatusOf(int index) {
		String status = "";
		status += threadList[index].out.getName() + " :\n";
		status += "[";
		// The bar has 20 cells of 5% each, and a remainder of 3 or 4 adds a half cell. For
		// example, 47.6 floors to 47, giving 9 full cells and 11 empty ones; 48 gives 9 full, 1
		// half and 10 empty.
		int roundedPercentage = (int) Math.floor(threadList[index].percentage);
		int filledBars = roundedPercentage/5;
		for(int i = 0; i < filledBars; i++) {
			status += "§l§2█§r";
		}
		roundedPercentage -= 5*filledBars;
		if(roundedPercentage >= 3) {
			status += "§l§2▒§r";
			filledBars++;
		}
		for(int i = 0; i < 20-filledBars; i++) {
			status += "§r░";
		}
		status += "]";
		status += String.format("%.2f", threadList[index].percentage) + "%";
		return status;
	}
	
	public static String getStatus() {
		if(runningThreads() == 0) {
			return "§6There are no downloads in progress";
		}
		String status = "";
		for(int i = 0; i < MAX; i++) {
			if(threadList[i] != null) {
				if(!threadList[i].hasFinished) {
					status += getStatusOf(i) + "\n";
				}
			}
		}
		return status;
	}
}
