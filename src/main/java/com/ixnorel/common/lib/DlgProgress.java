package com.ixnorel.common.lib;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Small "please wait" dialog: a label above a progress bar, both set by the caller through
 * getLabel() and getProgressBar().
 * 
 * It is modeless, so setVisible(true) returns at once (callers show it from listener callbacks and
 * go on working). The user can't close it: the caller hides / disposes it when the work is done.
 */
public class DlgProgress extends JDialog {

	private static final long serialVersionUID = -2707359817786414536L;

	private final JLabel mLabel;
	private final JProgressBar mProgressBar;

	/**
	 * Constructor.
	 * 
	 * @param owner	window the dialog belongs to (may be null)
	 */
	public DlgProgress(Window owner) {
		super(owner, "Please wait...", ModalityType.MODELESS);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		JPanel contentPane = new JPanel(new BorderLayout(0, 8));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		setContentPane(contentPane);

		mLabel = new JLabel("Please wait...");
		contentPane.add(mLabel, BorderLayout.NORTH);

		mProgressBar = new JProgressBar();
		mProgressBar.setPreferredSize(new Dimension(320, mProgressBar.getPreferredSize().height));
		contentPane.add(mProgressBar, BorderLayout.CENTER);

		pack();
	}

	/**
	 * @return the label shown above the progress bar
	 */
	public JLabel getLabel() {
		return mLabel;
	}

	/**
	 * @return the progress bar
	 */
	public JProgressBar getProgressBar() {
		return mProgressBar;
	}
}
