package com.ixnorel.common.lib;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * IPv4 address entry: four number fields (0 to 255) in the four columns of a GridBagLayout, with
 * the dots drawn between them. Typing '.' moves to the next field.
 * 
 * As a long, the first field is the most significant byte: 192.168.1.2 is 0xC0A80102. This is the
 * value CfgEth carries (sent on the wire as a little-endian U32).
 */
public class IpTextField extends JPanel {

	private static final long serialVersionUID = 4412809167322135911L;

	private static final int FIELD_COUNT = 4;
	/** Room left right of each field for the dot. */
	private static final int DOT_GAP = 8;

	private final JTextField[] mFields = new JTextField[FIELD_COUNT];

	public IpTextField() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[FIELD_COUNT];
		gridBagLayout.rowHeights = new int[1];
		gridBagLayout.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0 };
		gridBagLayout.rowWeights = new double[] { 1.0 };
		setLayout(gridBagLayout);

		for (int i = 0; i < FIELD_COUNT; i++) {
			final int index = i;
			JTextField field = new JTextField("0", 3);
			field.setHorizontalAlignment(SwingConstants.CENTER);
			((AbstractDocument) field.getDocument()).setDocumentFilter(new ByteFilter());
			field.addKeyListener(new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent e) {
					// '.' jumps to the next field (the filter refuses it anyway)
					if (e.getKeyChar() == '.' && index < FIELD_COUNT - 1) {
						mFields[index + 1].requestFocusInWindow();
						mFields[index + 1].selectAll();
					}
				}
			});
			mFields[i] = field;

			GridBagConstraints gbc_field = new GridBagConstraints();
			gbc_field.fill = GridBagConstraints.BOTH;
			gbc_field.insets = new Insets(0, 0, 0, (i < FIELD_COUNT - 1) ? DOT_GAP : 0);
			gbc_field.gridx = i;
			gbc_field.gridy = 0;
			add(field, gbc_field);

			if (i < FIELD_COUNT - 1) {
				// The dot shares the field's cell and sits in the gap right of the field.
				JLabel dot = new JLabel(".");
				GridBagConstraints gbc_dot = new GridBagConstraints();
				gbc_dot.anchor = GridBagConstraints.SOUTHEAST;
				gbc_dot.insets = new Insets(0, 0, 2, 2);
				gbc_dot.gridx = i;
				gbc_dot.gridy = 0;
				add(dot, gbc_dot);
			}
		}
	}

	/**
	 * @return the address, first field as the most significant byte (192.168.1.2 = 0xC0A80102);
	 *         an empty field counts as 0
	 */
	public long getIpAddressAsLong() {
		long value = 0;
		for (JTextField field : mFields) {
			value = (value << 8) | getFieldValue(field);
		}
		return value;
	}

	/**
	 * Show the given address, its most significant byte in the first field (0xC0A80102 shows
	 * 192.168.1.2). Only the low 32 bits are used.
	 * 
	 * @param ipAddress	address as a long
	 */
	public void setIpAddressFromLong(long ipAddress) {
		for (int i = 0; i < FIELD_COUNT; i++) {
			int shift = 8 * (FIELD_COUNT - 1 - i);
			mFields[i].setText(Long.toString((ipAddress >> shift) & 0xFF));
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (JTextField field : mFields) {
			field.setEnabled(enabled);
		}
	}

	@Override
	public String toString() {
		long value = getIpAddressAsLong();
		return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
	}

	private static int getFieldValue(JTextField field) {
		String text = field.getText().trim();
		if (text.isEmpty()) {
			return 0;
		}
		try {
			return Math.min(255, Integer.parseInt(text));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Lets through only edits that leave 0 to 3 digits with a value of at most 255.
	 */
	private static class ByteFilter extends DocumentFilter {
		@Override
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
				throws BadLocationException {
			replace(fb, offset, 0, string, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			String current = fb.getDocument().getText(0, fb.getDocument().getLength());
			String result = current.substring(0, offset) + (text == null ? "" : text)
					+ current.substring(offset + length);
			if (isValid(result)) {
				super.replace(fb, offset, length, text, attrs);
			}
		}

		@Override
		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
			// Removing digits always leaves a valid value
			super.remove(fb, offset, length);
		}

		private static boolean isValid(String text) {
			if (text.length() > 3) {
				return false;
			}
			for (int i = 0; i < text.length(); i++) {
				if (!Character.isDigit(text.charAt(i))) {
					return false;
				}
			}
			return text.isEmpty() || Integer.parseInt(text) <= 255;
		}
	}
}
