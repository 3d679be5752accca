/*
 * Shows a small window that lists the units found by a discovery run and sends a Full or Lite
 * variant request to the unit selected in the combo box. The constructor registers the frame as
 * discovery listener, builds the widgets and then starts discovery. The started callback disables
 * the three buttons and opens a new list, each found callback adds a Device to it, and the
 * finished callback copies the list into the combo box and enables the buttons again. While a run
 * is in progress, no refresh or variant request can be started.
 */
package com.ixnorel.bm4.varianter.view;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.common.lib.IxnorelLookAndFeel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;

public class Varianter extends JFrame implements Cu.IDiscoverCu{


	private static final long serialVersionUID = 343695107413231843L;

	// Cu class handling CU connection
	private final Cu mCu = new Cu();
	
	// List of all found devices
	private List<Device> mDevices;

	// Swing GUI Entries
	private JButton mBtnRefresh;
	private JButton mBtnSetFull;
	private JButton mBtnSetLite;
	private JComboBox<Device> mComboDevices;

	// List entries of mComboDevices
	class Device {
		private final Com mCom;
		Device(final Com com){
			mCom = com;
		}
		@Override
		public String toString() {
			String text = "";
			// The UID is printed as eight zero-padded upper-case hex digits, e.g. 0x1A2B gives
			// "00001A2B | name | connection".
			text += String.format("%08X", mCom.getDescriptor().getUid());
			text += " | ";
			text += mCom.getDescriptor().getName();
			text += " | ";
			text += mCom.getConnectionName();
			return text;
		}
	}

	public static void main(String[] args) {
		IxnorelLookAndFeel.setAsCurrent();
		new Varianter().setVisible(true);
	}

	public Varianter() {
		// The listener is registered before discovery starts, so the started callback, which
		// creates mDevices, is not missed.
		mCu.addListenerDiscover(this);
		initComponents();
		// start searching for devices
		mCu.discover();
	}

	private void initComponents() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 has a 600 px minimum width and the only weight of 1.0, so the combo box takes
		// all extra width while the three buttons keep their preferred size.
		gridBagLayout.columnWidths = new int[]{600, 0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		getContentPane().setLayout(gridBagLayout);
		mComboDevices = new JComboBox<Device>();
		GridBagConstraints gbc_ComboDevices = new GridBagConstraints();
		gbc_ComboDevices.fill = GridBagConstraints.HORIZONTAL;
		gbc_ComboDevices.gridx = 0;
		gbc_ComboDevices.gridy = 0;
		getContentPane().add(mComboDevices, gbc_ComboDevices);
		mBtnRefresh = new JButton("Refresh");
		mBtnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mCu.discover();
			}
		});
		GridBagConstraints gbc_BtnRefresh = new GridBagConstraints();
		gbc_BtnRefresh.gridx = 1;
		gbc_BtnRefresh.gridy = 0;
		getContentPane().add(mBtnRefresh, gbc_BtnRefresh);
		mBtnSetFull = new JButton("Set Full");
		mBtnSetFull.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSetVariant(DiscoverDescriptor.CU_VARIANT.CU_VARIANT_FULL);
			}
		});
		GridBagConstraints gbc_BtnSetFull = new GridBagConstraints();
		gbc_BtnSetFull.gridx = 2;
		gbc_BtnSetFull.gridy = 0;
		getContentPane().add(mBtnSetFull, gbc_BtnSetFull);
		mBtnSetLite = new JButton("Set Lite");
		mBtnSetLite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSetVariant(DiscoverDescriptor.CU_VARIANT.CU_VARIANT_LITE);
			}
		});
		GridBagConstraints gbc_BtnSetLite = new GridBagConstraints();
		gbc_BtnSetLite.gridx = 3;
		gbc_BtnSetLite.gridy = 0;
		getContentPane().add(mBtnSetLite, gbc_BtnSetLite);

		pack();
		setLocationRelativeTo(null);
	}

	
	private void onSetVariant(DiscoverDescriptor.CU_VARIANT variant) {
		// The selected item is null while the model is empty, e.g. before the first run finishes
		// or when no unit was found; then nothing is sent.
		final Device device =  (Device) mComboDevices.getSelectedItem();
		if (device == null) {
			return;
		}
		// Connect, variant request and disconnect run one after another in the button's action
		// handler, and the result is only printed to standard output.
		mCu.connect(device.mCom);
		// The CU checks a key that no file holds: none is sent (0), so the CU refuses the change.
		final ComPacket.RESULT result = mCu.setVariant(device.mCom, variant, 0);
		System.out.println("onSetVariant result = " + result);
		mCu.disconnect();
	}
	
	@Override
	public void onDiscoverCuStarted() {
		mBtnRefresh.setEnabled(false);
		mBtnSetFull.setEnabled(false);
		mBtnSetLite.setEnabled(false);
		// A new list per run drops the units of an earlier refresh; the combo box keeps showing
		// the old entries until the run finishes.
		mDevices = new ArrayList<Device>();
	}

	@Override
	public void onDiscoverCuGetDiscoverDescriptor(DiscoverDescriptor descriptor) {
		// Callback not needed here
	}

	@Override
	public void onDiscoverCuFound(final Com com) {
		final Device device = new Device(com);
		// This relies on onDiscoverCuStarted having created mDevices first; before that the field
		// is null.
		mDevices.add(device);
		System.out.println("Found " + device);
	}

	@Override
	public void onDiscoverCuFinished() {
		mBtnRefresh.setEnabled(true);
		mBtnSetFull.setEnabled(true);
		mBtnSetLite.setEnabled(true);
		// The new model holds a copy of the list and, if the list is not empty, selects its first
		// unit.
		mComboDevices.setModel(new DefaultComboBoxModel<Device>(mDevices.toArray(new Device[0])));
	}

}
