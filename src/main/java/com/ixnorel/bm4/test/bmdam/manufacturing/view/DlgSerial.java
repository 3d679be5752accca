package com.ixnorel.bm4.test.bmdam.manufacturing.view;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog holding the serial number of one product, in the form YYWW.CCC.RR.NNNNN.XXXXX:
 * year and week, product code, revision, progressive number, then three option fields written
 * side by side. The progressive number advances after each serial given out.
 */
public class DlgSerial extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField mYear, mWeek, mCode, mRevision, mProgressive, mOption1, mOption2, mOption3;
	private boolean mIsUserOk;

	public DlgSerial(JFrame owner, String name, String year, String week, String code, String revision,
			String progressive, String option1, String option2, String option3) {
		super(owner, "Serial " + name, true);
		mYear = field(year, 2);
		mWeek = field(week, 2);
		mCode = field(code, 3);
		mRevision = field(revision, 2);
		mProgressive = field(progressive, 5);
		mOption1 = field(option1, 1);
		mOption2 = field(option2, 2);
		mOption3 = field(option3, 2);
		getContentPane().setLayout(new FlowLayout());
		add(new JLabel(name + " S/N:"));
		for (JTextField field : new JTextField[] { mYear, mWeek, mCode, mRevision, mProgressive, mOption1, mOption2, mOption3 }) {
			add(field);
		}
		JButton btnOk = new JButton("OK");
		btnOk.addActionListener((ActionEvent e) -> {
			mIsUserOk = true;
			setVisible(false);
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener((ActionEvent e) -> setVisible(false));
		JPanel buttons = new JPanel();
		buttons.add(btnOk);
		buttons.add(btnCancel);
		add(buttons);
		pack();
		setLocationRelativeTo(owner);
	}

	private static JTextField field(String text, int columns) {
		return new JTextField(text, columns);
	}

	/**
	 * @return the serial as edited, or null when cancelled (the fields then keep what was typed)
	 */
	public String showDialog() {
		mIsUserOk = false;
		setVisible(true);
		return mIsUserOk ? getSerial() : null;
	}

	public String getSerial() {
		return mYear.getText() + mWeek.getText() + "." + mCode.getText() + "." + mRevision.getText() + "."
				+ mProgressive.getText() + "." + mOption1.getText() + mOption2.getText() + mOption3.getText();
	}

	/** The next serial: progressive number + 1, five digits */
	public void incrementProgressiveNumber() {
		mProgressive.setText(String.format("%05d", Integer.parseInt(mProgressive.getText().trim()) + 1));
	}
}
