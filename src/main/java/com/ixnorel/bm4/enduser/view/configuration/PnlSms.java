package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgSms;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Panel containing tabs for the three SMS destinations.
 */
public class PnlSms extends JPanel {
	
	private static final long serialVersionUID = 4801649687575529777L;
	/**
	 * One entry per tab; setCfg replaces this with the caller's array, which must hold at least
	 * three non-null entries.
	 */
	private CfgSms[] mCfgs = new CfgSms[3];
	private final PnlSmsConfig[] mPnlSmsConfig = new PnlSmsConfig[3];

	/**
	 * Create the panel.
	 */
	public PnlSms() {
		initComponents();
		updateFieldsFromCfg();
	}
	
	/**
	 * Init view components
	 */
	private void initComponents() {
		this.setLayout(new BorderLayout(0, 0));
		
		JPanel pnlCenter = new JPanel();
		pnlCenter.setBorder(null);
		this.add(pnlCenter, BorderLayout.CENTER);
		pnlCenter.setLayout(new GridLayout(1, 1, 0, 0));
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		pnlCenter.add(tabbedPane);
		
		for(int i=0; i < 3; i++) {
			mCfgs[i] = new CfgSms();
			mPnlSmsConfig[i] = new PnlSmsConfig();
			tabbedPane.addTab("SMS " + (i+1), null, mPnlSmsConfig[i], null);
		}
		

	}
	
	/**
	 * Update components using cfg
	 */
	private void updateFieldsFromCfg() {
		// Runs at once on the event thread; from any other thread it is deferred to it, where mCfgs
		// is read when the task runs, so a later setCfg before then wins.
		Runnable update = new Runnable() {
			@Override
			public void run() {
				for(int i=0; i < 3; i++) {
					mPnlSmsConfig[i].setCfg(mCfgs[i]);
				}
			}
		};
		if (EventQueue.isDispatchThread()) {
			update.run();
		} else {
			EventQueue.invokeLater(update);
		}
	}
	
	/**
	 * Update model using components.
	 */
	private void updateCfgFromFields() {
		for(int i=0; i < 3; i++) {
			// Each sub-panel returns the same object it was given, after writing its fields into
			// it.
			mCfgs[i] = mPnlSmsConfig[i].getCfg();
		}
	}
	
	/**
	 * Set GUI value from configuration.
	 * @param cfg configuration
	 */
	public void setCfg(CfgSms[] cfg) {
		mCfgs = cfg;
		updateFieldsFromCfg();
	}

	/**
	 * Get configuration from GUI values.
	 * @return configuration
	 */
	public CfgSms[] getCfg() {
		updateCfgFromFields();
		return mCfgs;
	}
}
