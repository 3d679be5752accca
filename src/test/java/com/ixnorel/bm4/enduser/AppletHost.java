package com.ixnorel.bm4.enduser;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import javax.swing.JFrame;

/**
 * Test helper standing in for a browser's applet container (none is served for Java 17): as the
 * AppletStub of enduser.Applet its code base is the CU's host; init and start in a frame, stop and
 * destroy when the frame closes. By hand: java -cp "target/classes:target/test-classes:$(cat target/cp.txt)" com.ixnorel.bm4.enduser.AppletHost [host]
 */
@SuppressWarnings("removal")
public class AppletHost implements AppletStub {
	final Applet mApplet = new Applet();
	final JFrame mFrame = new JFrame("Applet");
	private final URL mCodeBase;

	public AppletHost(String host) throws Exception {
		mCodeBase = new URL("http://" + host + "/");
		mApplet.setStub(this);
		mFrame.add(mApplet);
		mFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				mApplet.stop();
				mApplet.destroy();
			}
		});
		mApplet.init();
		mApplet.start();
		mFrame.setSize(1000, 800);
		mFrame.setVisible(true);
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return mCodeBase; }
	public URL getCodeBase() { return mCodeBase; }
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) { }

	public static void main(String[] args) throws Exception {
		new AppletHost(args.length > 0 ? args[0] : "127.0.0.1").mFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
