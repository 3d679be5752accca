/*
 * Shows a modeless window that lists the releases newer than the running version and copies the
 * chosen release's file into a folder on a worker thread. The constructor filters the releases
 * with Version.isNewer and preselects latestRelease. The Download button runs onBtnDownloadClick
 * on the event thread, which starts a thread running download. That thread posts progress and the
 * result back with EventQueue.invokeLater. It also reads mIsClosed, which the window listener
 * sets, to stop once the window is disposed.
 */
package com.ixnorel.common.lib.updater;

import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.Version;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Offers the releases newer than the running version. "Download" saves the chosen release's file
 * into a folder the user picks; installing it is left to the user. Closing the window (download
 * done or not) calls IFrameUpdater.onFrameClosed().
 */
public class DlgUpdater extends JDialog {
	private static final long serialVersionUID = 5146911532436254581L;
	/**
	 * Used as both the connect timeout and the read timeout, so a download that stops sending data
	 * fails after 5 s without data.
	 */
	private static final int TIMEOUT_MS = 5000;

	/**
	 * Told when the window has closed, so the program can go on starting.
	 */
	public interface IFrameUpdater {
		void onFrameClosed();
	}

	/**
	 * Keeps the last folder chosen, under key "KEY_LAST_PATH", in a user preferences node named
	 * after the runtime class.
	 */
	private final Preferences mPrefs = Preferences.userRoot().node(getClass().getName());
	private final IFrameUpdater mListener;
	private final String mProductName;
	private final JList<Release> mListReleases;
	private final JProgressBar mProgressBar;
	private final JLabel mLblStatus;
	private final JButton mBtnDownload;
	/** set when the window closes, so a running download stops */
	private volatile boolean mIsClosed = false;

	/**
	 * Constructor.
	 *
	 * @param currentVersion	running version
	 * @param latestRelease		newest release, selected first
	 * @param releases			all releases of the list (only the newer ones are shown)
	 * @param listener			told when the window has closed
	 * @param productName		product name shown to the user, e.g. "PRODUCT"
	 */
	public DlgUpdater(Version currentVersion, Release latestRelease, List<Release> releases, IFrameUpdater listener,
			String productName) {
		// A null owner makes this an independent top-level dialog; being modeless, it does not
		// block the program's other windows.
		super((Window) null, productName + " update", ModalityType.MODELESS);
		mListener = listener;
		mProductName = productName;
		// DISPOSE_ON_CLOSE makes the title-bar close fire windowClosed, just as the Close button's
		// dispose() does, so the listener is told either way.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Set before the listener is called; being volatile, the worker thread sees it on
				// its next check and stops.
				mIsClosed = true;
				mListener.onFrameClosed();
			}
		});

		JPanel contentPane = new JPanel(new BorderLayout(0, 8));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		setContentPane(contentPane);

		contentPane.add(new JLabel("<html>A new version of " + productName + " is available.<br>Installed version: "
				+ currentVersion + ", latest version: " + latestRelease.getVersion()
				+ "<br>Choose a version to download:</html>"), BorderLayout.NORTH);

		DefaultListModel<Release> model = new DefaultListModel<>();
		for (Release release : releases) {
			// Only strictly newer versions are listed. With none, the list is empty and Download
			// returns at once, since nothing is selected.
			if (currentVersion.isNewer(release.getVersion())) {
				model.addElement(release);
			}
		}
		mListReleases = new JList<>(model);
		mListReleases.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Release does not override equals, so this matches only the same object. If latestRelease
		// was filtered out, nothing is selected and the next lines select the first entry, which
		// is the newest when the list comes sorted newest first.
		mListReleases.setSelectedValue(latestRelease, true);
		if (mListReleases.isSelectionEmpty() && !model.isEmpty()) {
			mListReleases.setSelectedIndex(0);
		}
		contentPane.add(new JScrollPane(mListReleases), BorderLayout.CENTER);

		JPanel pnlSouth = new JPanel(new BorderLayout(0, 4));
		contentPane.add(pnlSouth, BorderLayout.SOUTH);
		mLblStatus = new JLabel(" ");
		pnlSouth.add(mLblStatus, BorderLayout.NORTH);
		mProgressBar = new JProgressBar(0, 100);
		pnlSouth.add(mProgressBar, BorderLayout.CENTER);

		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		pnlSouth.add(pnlButtons, BorderLayout.SOUTH);
		mBtnDownload = new JButton("Download");
		mBtnDownload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnDownloadClick();
			}
		});
		pnlButtons.add(mBtnDownload);
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		pnlButtons.add(btnClose);

		setMinimumSize(new Dimension(420, 280));
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Ask for a folder, then download the selected release into it on a worker thread.
	 */
	private void onBtnDownloadClick() {
		final Release release = mListReleases.getSelectedValue();
		if (release == null) {
			return;
		}
		// Returns null when the user cancels, and then nothing happens.
		File folder = FileChooser.selectFolder(this, mPrefs, "KEY_LAST_PATH");
		if (folder == null) {
			return;
		}
		final File file = new File(folder, release.getFileName());
		if (file.exists() && JOptionPane.showConfirmDialog(this, file + " exists. Replace it?", "Download",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		// Disabled until the worker posts its result, so only one download runs at a time.
		mBtnDownload.setEnabled(false);
		mListReleases.setEnabled(false);
		mLblStatus.setText("Downloading " + release.getFileName());
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(release, file);
			}
		}, "Updater download").start();
	}

	/**
	 * Copy the release's file into file, showing the progress; a failed or stopped download
	 * leaves no file.
	 */
	private void download(final Release release, final File file) {
		try {
			URLConnection connection = release.getUrl().openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// This is -1 when the server sends no length; the progress bar then turns
			// indeterminate.
			final long total = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				int len;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((len = in.read(buffer)) > 0) {
					// Checked after each read, so closing the window stops the copy within one
					// buffer or one read timeout, and the catch below removes the partial file.
					if (mIsClosed) {
						throw new IOException("download stopped");
					}
					out.write(buffer, 0, len);
					done += len;
					// Computed in long so that done * 100 cannot overflow. For example, with total
					// 200000 and done 50000, the result is 25.
					final int percent = (total > 0) ? (int) (done * 100 / total) : 0;
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							mProgressBar.setIndeterminate(total <= 0);
							mProgressBar.setValue(percent);
						}
					});
				}
			}
			// Posted after try-with-resources has closed both streams, so the file is complete
			// when the message appears.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setIndeterminate(false);
					mProgressBar.setValue(100);
					mLblStatus.setText("Saved to " + file);
					mBtnDownload.setEnabled(true);
					mListReleases.setEnabled(true);
					JOptionPane.showMessageDialog(DlgUpdater.this, mProductName + " " + release.getVersion() + " saved to\n"
							+ file + "\nClose " + mProductName + " to install it.", "Download", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		} catch (final IOException e) {
			// Removes whatever was written. This also runs when the failure came before the file
			// was opened.
			file.delete();
			// The window is gone, so no error message is posted.
			if (mIsClosed) {
				return;
			}
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setIndeterminate(false);
					mProgressBar.setValue(0);
					mLblStatus.setText("Download failed");
					mBtnDownload.setEnabled(true);
					mListReleases.setEnabled(true);
					JOptionPane.showMessageDialog(DlgUpdater.this, "Download of " + release.getUrl() + " failed: " + e,
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}
}
