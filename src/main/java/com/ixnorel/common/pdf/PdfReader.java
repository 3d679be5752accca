package com.ixnorel.common.pdf;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;

/**
 * Shows a PDF file in a frame of its own, with the ICEpdf viewer (tool bar, one page column,
 * fitted to the window width). Closing the frame frees the document.
 */
public class PdfReader {

	private PdfReader() {
	}

	/**
	 * Open a viewer frame on the file. It returns at once; the frame is built on the event thread.
	 *
	 * @param file	PDF file to show
	 */
	public static void openFile(final File file) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (file == null || !file.isFile()) {
					JOptionPane.showMessageDialog(null, "File not found: " + file, "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				final SwingController controller = new SwingController();
				SwingViewBuilder factory = new SwingViewBuilder(controller,
						DocumentViewControllerImpl.ONE_COLUMN_VIEW, DocumentViewController.PAGE_FIT_WINDOW_WIDTH);

				JFrame frame = new JFrame(file.getName());
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				frame.getContentPane().add(factory.buildViewerPanel());
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						controller.dispose();
					}
				});
				frame.setSize(new Dimension(800, 900));
				frame.setLocationRelativeTo(null);

				controller.openDocument(file.getAbsolutePath());
				frame.setVisible(true);
			}
		});
	}
}
