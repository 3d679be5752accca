package com.ixnorel.bm4.enduser;

import javax.swing.JFrame;

/**
 * Test helper standing in for the outside program that builds enduser.LoadableApplet into a
 * container of its own: a frame's content pane handed to it with the CU's host. By hand: java -cp "target/classes:target/test-classes:$(cat target/cp.txt)" com.ixnorel.bm4.enduser.LoadableAppletHost [host]
 */
public class LoadableAppletHost {
	final JFrame mFrame = new JFrame("LoadableApplet");
	final LoadableApplet mApplet;

	public LoadableAppletHost(String host) {
		mApplet = new LoadableApplet(mFrame.getContentPane(), host);
		mFrame.setSize(1000, 800);
		mFrame.setVisible(true);
	}

	public static void main(String[] args) {
		new LoadableAppletHost(args.length > 0 ? args[0] : "127.0.0.1").mFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
