package com.ixnorel.bm4.enduser.model;

/**
 * One database entry of a config.json file, as CfgSw.checkConfigFile offers them for choice.
 */
public class DatabaseDefinition {
	String mName;
	String mConnectionString;
	String mUser;
	String mPass;
	String mDataPath;

	public String toString() {
		return mName;
	}
}
