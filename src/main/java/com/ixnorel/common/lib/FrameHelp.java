package com.ixnorel.common.lib;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;

public class FrameHelp extends JFrame {
	private static final long serialVersionUID = -899877069157982057L;

	public FrameHelp(String filePath) {
		this.setLocationRelativeTo(null);
		
		final JLabel lblLoading = new JLabel("Loading...");
		getContentPane().add(lblLoading, BorderLayout.CENTER);
		pack();
		
		// Showing our reader
		Thread readerBuilder = new Thread(new Runnable() {
			@Override
			public void run() {
				setTitle("BATTMASTER help");

				int viewType = DocumentViewControllerImpl.ONE_COLUMN_VIEW;
				int pageFit = DocumentViewController.PAGE_FIT_WINDOW_WIDTH;

				// Build a SwingController
				SwingController controller = new SwingController();
				SwingViewBuilder factory = new SwingViewBuilder(controller, viewType, pageFit);
				JPanel viewerComponentPanel = factory.buildViewerPanel();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						getContentPane().add(viewerComponentPanel);
						// Packed again so the frame grows to fit the viewer panel.
						pack();

						controller.openDocument(filePath);
						// Hidden only after openDocument returns.
						lblLoading.setVisible(false);
					}
				});
			}
		}, "Help builder");
		// The viewer is built on this thread and the file opened on the event dispatch thread, so
		// the constructor returns with only the loading label shown.
		readerBuilder.start();
	}

}
