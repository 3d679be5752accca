package com.ixnorel.bm4.enduser.view.system;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One alarm of a device in the "Alarms" box of the system panels: a round indicator, green while
 * the alarm is off and red while it is on, followed by the alarm name. The layout is a
 * GridBagLayout of 3 columns (indicator, name, filler) and 2 rows (content, filler).
 */
public class PnlAlarm extends JPanel {

	private static final long serialVersionUID = 2968173309418766425L;

	private static final Color COLOR_OK = new Color(0, 170, 0);
	private static final Color COLOR_ERROR = new Color(220, 0, 0);
	/** Diameter of the indicator in pixels. */
	private static final int LED_SIZE = 12;

	private JLabel mLblLed;
	private JLabel mLblText;
	/** Name colour of the look and feel, used while the alarm is off. */
	private Color mColorText;
	private boolean mIsErrorState = false;

	/**
	 * @param text the alarm name; the alarm starts off.
	 */
	public PnlAlarm(String text) {
		initComponents(text);
		setErrorState(false);
	}

	private void initComponents(String text) {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 1.0};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0};
		setLayout(gridBagLayout);

		mLblLed = new JLabel(new LedIcon());
		GridBagConstraints gbc_LblLed = new GridBagConstraints();
		gbc_LblLed.insets = new Insets(2, 2, 2, 5);
		gbc_LblLed.gridx = 0;
		gbc_LblLed.gridy = 0;
		add(mLblLed, gbc_LblLed);

		mLblText = new JLabel(text);
		mColorText = mLblText.getForeground();
		GridBagConstraints gbc_LblText = new GridBagConstraints();
		gbc_LblText.anchor = GridBagConstraints.WEST;
		gbc_LblText.insets = new Insets(2, 0, 2, 0);
		gbc_LblText.gridx = 1;
		gbc_LblText.gridy = 0;
		add(mLblText, gbc_LblText);
	}

	/**
	 * Shows the alarm as on (red) or off (green). It only repaints, so any thread may call it.
	 */
	public void setErrorState(boolean isError) {
		mIsErrorState = isError;
		mLblText.setForeground(isError ? COLOR_ERROR : mColorText);
		mLblLed.repaint();
	}

	/**
	 * Replaces the alarm name, for example to add the threshold: "Over Voltage  [2.45V]".
	 */
	public void setText(String text) {
		mLblText.setText(text);
	}

	/**
	 * The font of the panel is the font of the alarm name.
	 */
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// The look and feel sets the font from the JPanel constructor, before the name exists.
		if (mLblText != null) {
			mLblText.setFont(font);
		}
	}

	/**
	 * Round indicator drawn in the colour of the current state.
	 */
	private class LedIcon implements Icon {

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(mIsErrorState ? COLOR_ERROR : COLOR_OK);
			g2.fillOval(x, y, LED_SIZE - 1, LED_SIZE - 1);
			g2.setColor(Color.DARK_GRAY);
			g2.drawOval(x, y, LED_SIZE - 1, LED_SIZE - 1);
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return LED_SIZE;
		}

		@Override
		public int getIconHeight() {
			return LED_SIZE;
		}
	}
}
