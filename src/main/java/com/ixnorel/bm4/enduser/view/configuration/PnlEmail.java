package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgEmail;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * <b>Description</b> :<br>
 * This class is a GUI to handle email configuration
 */
public class PnlEmail extends JPanel {

	private static final long serialVersionUID = 4801649687575529777L;

	private CfgEmail[] mCfgs = new CfgEmail[2];

	/**
	 * One configuration panel per tab, index-aligned with mCfgs.
	 */
	private final PnlEmailConfig[] mPnlEmailConfig = new PnlEmailConfig[2];

	/**
	 * Create the panel.
	 */
	public PnlEmail() {

		initComponents();
		updateFieldsFromCfg();
	}

	private void initComponents() {
		setLayout(new BorderLayout(0, 0));

		JPanel pnlCenter = new JPanel();
		pnlCenter.setBorder(null);
		add(pnlCenter, BorderLayout.CENTER);
		pnlCenter.setLayout(new GridLayout(1, 1, 0, 0));

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		pnlCenter.add(tabbedPane);

		for (int i = 0; i < 2; i++) {
			mCfgs[i] = new CfgEmail();
			mPnlEmailConfig[i] = new PnlEmailConfig();
			tabbedPane.addTab("E-Mail " + (i + 1), null, mPnlEmailConfig[i], null);
		}
	}

	private void updateFieldsFromCfg() {
		// Runs at once on the event dispatch thread; from any other thread it runs later on it, so
		// right after setCfg returns the panels may still show the previous values.
		Runnable update = new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 2; i++) {
					mPnlEmailConfig[i].setCfg(mCfgs[i]);
				}
			}
		};
		if (EventQueue.isDispatchThread()) {
			update.run();
		} else {
			EventQueue.invokeLater(update);
		}
	}

	private void updateCfgFromFields() {
		for (int i = 0; i < 2; i++) {
			// Replaces the array entries with the objects the panels return; the array passed to
			// setCfg is written into and needs at least two entries.
			mCfgs[i] = mPnlEmailConfig[i].getCfg();
		}
	}

	public void setCfg(CfgEmail[] cfg) {
		mCfgs = cfg;
		updateFieldsFromCfg();
	}

	public CfgEmail[] getCfg() {
		updateCfgFromFields();
		return mCfgs;
	}
}
