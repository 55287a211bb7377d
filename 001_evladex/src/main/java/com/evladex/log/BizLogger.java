/*
 * Prints timestamped lines to standard output, with info and debug output each switched by its own
 * flag; both flags start false, so nothing prints until setEnabled or setDebugEnabled turns one
 * on.
 */
package com.evladex.log;

import com.evladex.lib.BizUtil;

public class BizLogger {
	public boolean enabled = false;
	public boolean debugEnabled = false;
	
	public BizLogger() {}
	
	public void info(String x) {
		if(enabled) {
			System.out.println(BizUtil.getTodayDate("MM/dd HH:mm:ss") + " : " + x);
		}
	}
	
	public void debug(String x) {
		if(debugEnabled) {
			System.out.println(BizUtil.getTodayDate("MM/dd HH:mm:ss") + " : " + x);
		}
	}
	
	public boolean getEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean b) {
		this.enabled = b;
	}
	
	public boolean getDebugEnabled() {
		return debugEnabled;
	}
	
	public void setDebugEnabled(boolean b) {
		this.debugEnabled = b;
	}
}
