/*
 * Starts the desktop application by reading a developer-mode flag, then showing the look and feel,
 * splash screen, config file check and main window. The Main constructor runs on the event thread
 * and decides whether an updater dialog comes first. In that case the main window opens only when
 * the dialog is closed.
 */
package com.ixnorel.bm4.enduser;

import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.view.SplashScreenRender;
import com.ixnorel.bm4.enduser.view.ViewMain;
import com.ixnorel.common.lib.IxnorelLookAndFeel;
import com.ixnorel.common.lib.updater.DlgUpdater;
import com.ixnorel.common.lib.updater.Release;
import com.ixnorel.common.lib.updater.Updater;
import java.awt.EventQueue;

public class Main {
	private final static String RELEASES_FILE_NAME = "BATTMASTER.xml";

	public static void main(final String[] args) {
		for (String arg : args) {
			// The match is exact and case-sensitive; any other argument is ignored.
			if (arg.compareTo("developperMode") == 0) {
				CfgSw.setIsDevelopperMode(true);
			}
		}

		// The Swing steps run on the event thread, one after the other: the look and feel before
		// the splash builds its window, then the database choice, the update check and the main window.
		EventQueue.invokeLater(IxnorelLookAndFeel::setAsCurrent);
		new SplashScreenRender();
		EventQueue.invokeLater(() -> {
			CfgSw.checkConfigFile(null);
			new Main();
		});
	}

	public Main() {
		if(CfgSw.isAutomaticUpdate() == true) {
			Release latestRelease = Updater.getLatestRelease(Main.RELEASES_FILE_NAME);
			// When this check is true, the updater dialog takes over and the constructor returns.
			// The main window then opens from the dialog's close callback.
			if (Info.getSwVersion().isNewer(latestRelease.getVersion()) == true) {
				DlgUpdater frameUpdater = new DlgUpdater(Info.getSwVersion(),
						latestRelease, Updater.getReleases(Main.RELEASES_FILE_NAME), new DlgUpdater.IFrameUpdater() {
							@Override
							public void onFrameClosed() {
								ViewMain view = new ViewMain();
								view.setAlwaysOnTop(true);
								view.setVisible(true);
								view.setAlwaysOnTop(false);
							}
						}, Main.RELEASES_FILE_NAME.replace(".xml", ""));
				frameUpdater.setVisible(true);
				return;
			}
		}

		ViewMain view = new ViewMain();
		// Setting always-on-top and then clearing it brings the new window to the front once
		// without keeping it there.
		view.setAlwaysOnTop(true);
		view.setVisible(true);
		view.setAlwaysOnTop(false);
	}
}
