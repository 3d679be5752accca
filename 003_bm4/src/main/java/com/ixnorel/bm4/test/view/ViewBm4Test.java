package com.ixnorel.bm4.test.view;

import com.ixnorel.bm4.test.ctrl.Bm4TestCtrl;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Fills this panel with a PnlTest built on the same controller, placed in the BorderLayout centre.
 */
public class ViewBm4Test extends JPanel
{
	private static final long serialVersionUID = 3792699683058633586L;

	private final Bm4TestCtrl		mCtrl;

	/**
	 * Create the panel.
	 */
	public ViewBm4Test(Bm4TestCtrl ctrl)
	{
		super();
		mCtrl = ctrl;
		initComponents();
	}

	private void initComponents()
	{
		this.setLayout(new BorderLayout(0, 0));
		this.add(new PnlTest(mCtrl));
	}

}
