package com.ixnorel.bm4.enduser.view;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Splash shown while the program starts: an undecorated window with the product text image. It
 * closes itself after a few seconds, or as soon as another window (the main frame, the updater)
 * opens. The window is built on the event thread, so the caller goes on at once.
 */
public class SplashScreenRender {
	private static final String IMAGE_PATH = "/com/ixnorel/bm4/resources/images/battmaster-text.png";
	private static final int SHOW_TIME_MS = 4000;

	private JWindow mWindow;
	private AWTEventListener mWindowOpenedListener;

	/**
	 * Show the splash.
	 */
	public SplashScreenRender() {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				show();
			}
		});
	}

	private void show() {
		mWindow = new JWindow();
		JPanel contentPane = new JPanel(new BorderLayout(0, 10));
		contentPane.setBackground(Color.WHITE);
		contentPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(20, 30, 20, 30)));
		URL imageUrl = getClass().getResource(IMAGE_PATH);
		// Without the image (resources not built in) the product name is written instead.
		JLabel lblProduct = (imageUrl != null) ? new JLabel(new ImageIcon(imageUrl)) : new JLabel();
		lblProduct.setHorizontalAlignment(SwingConstants.CENTER);
		contentPane.add(lblProduct, BorderLayout.CENTER);
		contentPane.add(new JLabel("Starting...", SwingConstants.CENTER), BorderLayout.SOUTH);
		mWindow.setContentPane(contentPane);
		mWindow.pack();
		mWindow.setLocationRelativeTo(null);

		mWindowOpenedListener = new AWTEventListener() {
			@Override
			public void eventDispatched(AWTEvent event) {
				if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() != mWindow) {
					close();
				}
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(mWindowOpenedListener, AWTEvent.WINDOW_EVENT_MASK);
		Timer timer = new Timer(SHOW_TIME_MS, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		timer.setRepeats(false);
		timer.start();

		mWindow.setVisible(true);
	}

	private void close() {
		if (mWindow == null) {
			return;
		}
		Toolkit.getDefaultToolkit().removeAWTEventListener(mWindowOpenedListener);
		mWindow.dispose();
		mWindow = null;
	}
}
