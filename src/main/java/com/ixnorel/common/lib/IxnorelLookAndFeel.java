package com.ixnorel.common.lib;

import javax.swing.UIManager;

/**
 * Look and feel of the Ixnorel programs.
 */
public class IxnorelLookAndFeel {

	private IxnorelLookAndFeel() {
	}

	/**
	 * Set Nimbus as the Swing look and feel, or the system one if the JDK has no Nimbus. Call it
	 * before any Swing component is built. A failure leaves the current look and feel.
	 */
	public static void setAsCurrent() {
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					return;
				}
			}
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// Ignored on purpose: the default look and feel stays
		}
	}
}
