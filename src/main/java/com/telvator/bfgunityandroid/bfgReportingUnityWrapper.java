/*
 * Returns the current Rave ID from the shared bfgRave instance through one static getter.
 */
package com.telvator.bfgunityandroid;

import com.telvator.bfglib.bfgreporting.bfgRave;

public class bfgReportingUnityWrapper {
	public static String getRaveId(){
		return bfgRave.sharedInstance().currentRaveId();
	}
}
