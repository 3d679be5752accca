package com.ixnorel.bm4.test.bmdam.manufacturing.model;

/**
 * The station's software settings are the end-user program's: developer mode is set once at start
 * (argument "developperMode") through {@link com.ixnorel.bm4.enduser.model.CfgSw}.
 */
public class CfgSw extends com.ixnorel.bm4.enduser.model.CfgSw {
}
