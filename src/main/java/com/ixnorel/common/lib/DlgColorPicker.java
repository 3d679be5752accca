/*
 * Shows one shared modal color chooser and returns the chosen color, or null when the dialog
 * closes without its OK action.
 */
package com.ixnorel.common.lib;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JDialog;

public class DlgColorPicker extends JDialog {

	private static boolean sIsColorDlgOkClick = false;
	private final static JColorChooser sColorChooser = new JColorChooser();	
	private final static JDialog sDlgColorChooser = JColorChooser.createDialog
			(null, "Pick up a color", true, sColorChooser,
			new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only OK sets this flag; cancel has no listener.
					sIsColorDlgOkClick = true;
				} 
			}, null);
	
	public static Color showDialog(Color initialColor) {
		sColorChooser.setColor(initialColor);
		sIsColorDlgOkClick = false;
		// The dialog is modal, so this call blocks until it closes.
		sDlgColorChooser.setVisible(true);
		if (!sIsColorDlgOkClick) return null;
		return sColorChooser.getColor();
	}
}
