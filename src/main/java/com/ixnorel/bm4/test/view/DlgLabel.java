/*
 * Modal dialog that asks for a device type and an eight-digit hexadecimal ID, which the user
 * either types in or fills by running discovery through the controller. Callers invoke showDialog,
 * which blocks until OK or Cancel hides the dialog, and then read getDeviceType and getDeviceUid.
 * Discover runs the controller call on its own thread while a non-modal progress dialog spins,
 * then hands the result back to the event thread to update the combo box and the ID field. The OK
 * handler and showDialog communicate only through mIsUserOk.
 */
package com.ixnorel.bm4.test.view;

import com.ixnorel.common.lib.DlgProgress;
import com.ixnorel.bm4.test.ctrl.Bm4TestCtrl;
import com.ixnorel.bm4.test.model.DeviceType;
import com.ixnorel.bm4.test.model.PktAnnounce;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.MaskFormatter;

public class DlgLabel extends JDialog
{
	private static final long serialVersionUID = 5435840338018781425L;

	/**
	 * Masked to eight uppercase hex digits; because the placeholder is '0', unfilled positions
	 * read as zeros when getDeviceUid parses the text.
	 */
	private JFormattedTextField	mTextId;
	private JComboBox<DeviceType>	mComboType;

	private final Bm4TestCtrl	mCtrl;

	/**
	 * Set only by the OK handler and reset by showDialog before each showing; Cancel or closing
	 * the window leaves it false.
	 */
	private boolean				mIsUserOk	= false;
	private JButton				mBtnOk;
	private JButton				mBtnDiscover;
	private JButton				mBtnCancel;

	/**
	 * Create the dialog.
	 */
	public DlgLabel(Frame owner, Bm4TestCtrl ctrl)
	{
		super(owner);
		mCtrl = ctrl;
		initComponents();
		pack();
		setLocationRelativeTo(owner);
		// Modality makes setVisible(true) in showDialog block until a button handler hides the
		// dialog.
		setModal(true);
	}

	/**
	 * Initializes all widgets/components
	 */
	private void initComponents()
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0 };
		// Only column 1 has a weight, so it takes all extra width and the labels and buttons stay
		// at their preferred sizes.
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		JLabel lblType = new JLabel("Type:");
		GridBagConstraints gbc_lblType = new GridBagConstraints();
		gbc_lblType.anchor = GridBagConstraints.EAST;
		gbc_lblType.insets = new Insets(0, 0, 5, 5);
		gbc_lblType.gridx = 0;
		gbc_lblType.gridy = 0;
		getContentPane().add(lblType, gbc_lblType);

		mComboType = new JComboBox<DeviceType>();
		mComboType.setModel(new DefaultComboBoxModel<DeviceType>(DeviceType.values()));
		GridBagConstraints gbc_ComboType = new GridBagConstraints();
		gbc_ComboType.gridwidth = 4;
		gbc_ComboType.insets = new Insets(0, 0, 5, 0);
		gbc_ComboType.fill = GridBagConstraints.HORIZONTAL;
		gbc_ComboType.gridx = 1;
		gbc_ComboType.gridy = 0;
		getContentPane().add(mComboType, gbc_ComboType);

		JLabel lblId = new JLabel("ID:");
		GridBagConstraints gbc_lblId = new GridBagConstraints();
		gbc_lblId.anchor = GridBagConstraints.EAST;
		gbc_lblId.insets = new Insets(0, 0, 5, 5);
		gbc_lblId.gridx = 0;
		gbc_lblId.gridy = 1;
		getContentPane().add(lblId, gbc_lblId);
		try
		{
			MaskFormatter hexformat = new MaskFormatter("HHHHHHHH");
			hexformat.setValidCharacters("0123456789ABCDEF");
			// Keystrokes outside the valid characters are rejected as they are typed; lowercase
			// letters are not in the valid set.
			hexformat.setAllowsInvalid(false);
			hexformat.setPlaceholderCharacter('0');
			mTextId = new JFormattedTextField(hexformat);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			// MaskFormatter throws ParseException only for a malformed mask; on the unmasked
			// fallback field, getDeviceUid throws NumberFormatException for text that is not hex.
			mTextId = new JFormattedTextField();
		}
		GridBagConstraints gbc_TextId = new GridBagConstraints();
		gbc_TextId.gridwidth = 4;
		gbc_TextId.insets = new Insets(0, 0, 5, 0);
		gbc_TextId.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextId.gridx = 1;
		gbc_TextId.gridy = 1;
		getContentPane().add(mTextId, gbc_TextId);

		mBtnOk = new JButton("OK");
		mBtnOk.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				mIsUserOk = true;
				setVisible(false);
			}
		});
		GridBagConstraints gbc_BtnOk = new GridBagConstraints();
		gbc_BtnOk.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnOk.insets = new Insets(0, 0, 0, 5);
		gbc_BtnOk.gridx = 2;
		gbc_BtnOk.gridy = 2;
		getContentPane().add(mBtnOk, gbc_BtnOk);
		mBtnCancel = new JButton("Cancel");
		mBtnCancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});

		mBtnDiscover = new JButton("Discover");
		mBtnDiscover.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Disabling the dialog blocks further clicks, including a second Discover, until
				// the event-thread callback re-enables it.
				setEnabled(false);
				final DlgProgress dlgProgress = new DlgProgress(DlgLabel.this);
				dlgProgress.setLocationRelativeTo(DlgLabel.this);
				// Non-modal, so setVisible(true) does not block the event thread before
				// discovery starts.
				dlgProgress.setModal(false);
				dlgProgress.getProgressBar().setIndeterminate(true);
				dlgProgress.setVisible(true);
				// The blocking controller call runs off the event thread so the progress bar keeps
				// animating.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						PktAnnounce found = null;
						Exception error = null;
						try
						{
							found = discoverDevice();
						}
						catch (Exception e1)
						{
							error = e1;
						}
						// Copied into final locals because found and error are reassigned above,
						// and the anonymous Runnable can capture only effectively final values.
						final PktAnnounce pkt = found;
						final Exception discoverError = error;
						// Widgets and dialogs are only touched on the event thread.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									if (discoverError != null)
									{
										// The rethrow sends a discovery failure to the catch
										// below, which hides the progress dialog itself because
										// the setVisible(false) that follows is skipped.
										throw discoverError;
									}
									dlgProgress.setVisible(false);
									if (pkt != null)
									{
										// %08X pads to the mask's eight digits, e.g. a source of
										// 0x1A2B shows as 00001A2B.
										String strId = String.format("%08X", pkt.getRfHeader().getSrc());
										JOptionPane.showMessageDialog(DlgLabel.this,
												"Found " + pkt.getDeviceType() + " with ID:" + strId);
										mComboType.setSelectedItem(pkt.getDeviceType());
										mTextId.setText(strId);
									}
									else
									{
										JOptionPane.showMessageDialog(DlgLabel.this,
												"No device found, please ensure the device is inserted in the slot correclty and retry.", "Error",
												JOptionPane.WARNING_MESSAGE);
									}
									System.out.println(pkt);
								}
								catch (Exception e1)
								{
									dlgProgress.setVisible(false);
									JOptionPane.showMessageDialog(DlgLabel.this,
											"No device found, please ensure the device is inserted in the slot correclty and retry.", "Error",
											JOptionPane.WARNING_MESSAGE);
								}
								// Runs after success, an empty result and an error alike, so the
								// progress dialog is always released and this dialog accepts input
								// again.
								dlgProgress.dispose();
								setEnabled(true);
							}
						});
					}

				}).start();
			}
		});
		GridBagConstraints gbc_BtnDiscover = new GridBagConstraints();
		gbc_BtnDiscover.insets = new Insets(0, 0, 0, 5);
		gbc_BtnDiscover.gridx = 3;
		gbc_BtnDiscover.gridy = 2;
		getContentPane().add(mBtnDiscover, gbc_BtnDiscover);
		GridBagConstraints gbc_BtnCancel = new GridBagConstraints();
		gbc_BtnCancel.gridx = 4;
		gbc_BtnCancel.gridy = 2;
		getContentPane().add(mBtnCancel, gbc_BtnCancel);
	}

	public boolean showDialog()
	{
		mIsUserOk = false;
		setVisible(true);
		if (mIsUserOk == true)
		{
			// An all-zero ID counts as no entry, so OK with 00000000 still returns false.
			if (getDeviceUid() == 0)
			{
				return false;
			}
			return true;
		}
		return false;
	}

	public DeviceType getDeviceType()
	{
		return (DeviceType) mComboType.getSelectedItem();
	}

	public long getDeviceUid()
	{
		// Parses in radix 16; with the mask in place the result lies between 0 and FFFFFFFF, that
		// is 4294967295.
		return Long.parseLong(mTextId.getText(), 16);
	}

	/**
	 * Discovers a device through the controller
	 * 
	 * @return the announce packet of the discovered device
	 * @throws Exception
	 */
	private PktAnnounce discoverDevice() throws Exception
	{
		return mCtrl.discoverDevice();
	}

}
