/*
 * Entry point and top-level panel of the production test: main finds and opens the USB fixture,
 * then on the event thread builds the controller and a frame holding this panel, whose only
 * content is a PnlTest sharing that controller.
 */
package com.ixnorel.bm4.test.view;

import com.ixnorel.bm4.test.ctrl.Bm4TestCtrl;
import com.ixnorel.bm4.test.ctrl.ComUsb;
import com.ixnorel.bm4.test.model.CfgSw;
import com.ixnorel.bm4.test.model.Info;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ViewBm4Test extends JPanel
{
	private static final long serialVersionUID = 3792699683058633586L;

	private final Bm4TestCtrl		mCtrl;

	/**
	 * Start: the test fixture on USB (vendor 0x1FC9, product 0x7702), its controller and this view in a
	 * frame; argument "developperMode" for the developer mode.
	 */
	public static void main(String[] args)
	{
		CfgSw.setIsDevelopperMode(Arrays.asList(args).contains("developperMode"));
		// Two ComUsb classes meet here: the one from the manufacturing package finds and opens the
		// device, and the imported one wraps it for Bm4TestCtrl.
		final com.ixnorel.bm4.test.bmdam.manufacturing.ctrl.ComUsb usb = com.ixnorel.bm4.test.bmdam.manufacturing.ctrl.ComUsb.discover(0x1FC9, 0x7702);
		if (usb == null || !usb.open())
		{
			JOptionPane.showMessageDialog(null, "Test fixture not found", "Error", JOptionPane.ERROR_MESSAGE);
			// Exits with status 1 before any frame is built, so the GUI never starts without an
			// opened fixture.
			System.exit(1);
		}
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("DAM/IDAM production test " + Info.getSwVersion());
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(new ViewBm4Test(new Bm4TestCtrl(new ComUsb(usb))));
			frame.pack();
			frame.setVisible(true);
		});
	}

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
