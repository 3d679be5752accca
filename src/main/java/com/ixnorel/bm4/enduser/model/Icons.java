package com.ixnorel.bm4.enduser.model;

/**
 * Locations of the node icons, as URLs for the HTML labels of the tree views.
 */
public class Icons {
	public static final String PATH_BAT_B = Icons.class.getResource("/com/ixnorel/bm4/resources/images/battery-b.png") + "";
	public static final String PATH_CU_B = Icons.class.getResource("/com/ixnorel/bm4/resources/images/cu-b.png") + "";
	public static final String PATH_STRING_B = Icons.class.getResource("/com/ixnorel/bm4/resources/images/string-b.png") + "";
}
