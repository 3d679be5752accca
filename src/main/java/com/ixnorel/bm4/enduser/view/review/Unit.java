/*
 * Defines four fixed kinds of physical measurement as enum constants.
 */
package com.ixnorel.bm4.enduser.view.review;

public enum Unit {
	VOLTAGE, 	

	TEMPERATURE, 

	CURRENT, 

	RESISTANCE, 
}
