package com.ixnorel.bm4.enduser.view;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Glass pane shown while a long operation runs: it greys the frame, takes the mouse and keyboard
 * input and shows a message with a busy bar. Its methods may be called from any thread (the Cu
 * callbacks come from worker threads); the Swing work is queued on the event thread, in call order.
 */
public class PnlGlass extends JPanel {
	private static final long serialVersionUID = 2071806318435873146L;

	private final JLabel mLblText;
	/** component that had the focus when the pane was shown, given it back on hide */
	private Component mPreviousFocusOwner;

	/**
	 * Create the panel (hidden until setVisible(true)).
	 */
	public PnlGlass() {
		setOpaque(false);
		setLayout(new GridBagLayout());
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Listeners make the pane the target of every mouse and key event, so nothing below gets them.
		MouseAdapter mouseBlocker = new MouseAdapter() {
		};
		addMouseListener(mouseBlocker);
		addMouseMotionListener(mouseBlocker);
		addMouseWheelListener(mouseBlocker);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				e.consume();
			}
		});
		setFocusTraversalKeysEnabled(false);

		JPanel pnlMessage = new JPanel();
		pnlMessage.setLayout(new BoxLayout(pnlMessage, BoxLayout.Y_AXIS));
		pnlMessage.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(12, 20, 12, 20)));
		mLblText = new JLabel(" ");
		mLblText.setAlignmentX(Component.CENTER_ALIGNMENT);
		pnlMessage.add(mLblText);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressBar.setPreferredSize(new Dimension(260, progressBar.getPreferredSize().height));
		progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
		pnlMessage.add(progressBar);
		add(pnlMessage);
		super.setVisible(false);
	}

	/**
	 * Show or hide the pane, keeping its message.
	 */
	@Override
	public void setVisible(final boolean visible) {
		runOnEventThread(new Runnable() {
			@Override
			public void run() {
				showPane(visible);
			}
		});
	}

	/**
	 * Show or hide the pane with a new message.
	 */
	public void setVisible(final boolean visible, final String text) {
		runOnEventThread(new Runnable() {
			@Override
			public void run() {
				mLblText.setText(text);
				showPane(visible);
			}
		});
	}

	/**
	 * Change the message.
	 */
	public void setText(final String text) {
		runOnEventThread(new Runnable() {
			@Override
			public void run() {
				mLblText.setText(text);
			}
		});
	}

	/**
	 * Grey the frame below the message.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
		g2.setColor(Color.GRAY);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}

	private void showPane(boolean visible) {
		if (visible == isVisible()) {
			return;
		}
		if (visible) {
			mPreviousFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			super.setVisible(true);
			requestFocusInWindow();
		} else {
			super.setVisible(false);
			if (mPreviousFocusOwner != null) {
				mPreviousFocusOwner.requestFocusInWindow();
				mPreviousFocusOwner = null;
			}
		}
	}

	/**
	 * Queue the work on the event thread, also when called from it, so that it runs in call order.
	 */
	private static void runOnEventThread(Runnable runnable) {
		EventQueue.invokeLater(runnable);
	}
}
