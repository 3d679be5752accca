/*
 * Lets the user choose a BmdamType and enter an eight-digit hex ID, or fill both in by discovering
 * a device. The caller builds the dialog with a controller and calls showDialog. Because the
 * dialog is modal, that call blocks until OK or Cancel hides it, and the caller then reads
 * getDeviceType and getDeviceUid. Discover runs the controller's discoverDevice on a background
 * thread. Back on the Swing event thread, it copies the found type and source ID into the combo
 * and text field. mIsUserOk carries the OK click back to showDialog.
 */
package com.ixnorel.bm4.test.view;

import com.ixnorel.common.lib.DlgProgress;
import com.ixnorel.bm4.test.ctrl.Bm4TestCtrl;
import com.ixnorel.bm4.test.model.BmdamType;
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

public class DlgLabel extends JDialog {

    private static final long serialVersionUID = 5435840338018781425L;
    private JFormattedTextField mTextId;
    private JComboBox<BmdamType> mComboType;
    private final Bm4TestCtrl mCtrl;
    /**
     * Only the OK button sets this, and each showDialog call resets it, so closing with Cancel or
     * the window's close box reads as not confirmed.
     */
    private boolean mIsUserOk = false;
    private JButton mBtnOk;
    private JButton mBtnDiscover;
    private JButton mBtnCancel;

    /**
     * showDialog relies on the dialog being modal, so that setVisible(true) does not return until
     * a button hides the dialog.
     */
    public DlgLabel(Frame owner, Bm4TestCtrl ctrl) {
        super(owner);
        mCtrl = ctrl;
        initComponents();
        pack();
        setLocationRelativeTo(owner);
        setModal(true);
    }

    private void initComponents() {

        GridBagLayout gridBagLayout = new GridBagLayout();
        // There are five columns and three rows: the type on row 0, the ID on row 1, and the
        // buttons in columns 2 to 4 of row 2. Only column 1 has weight, so it takes any extra
        // width and pushes the buttons to the right.
        gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0, 0, 0 };
        gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0 };
        gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, 0.0, 0.0,
                Double.MIN_VALUE };
        gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0,
                Double.MIN_VALUE };
        getContentPane().setLayout(gridBagLayout);

        JLabel lblType = new JLabel("Type:");
        GridBagConstraints gbc_lblType = new GridBagConstraints();
        gbc_lblType.anchor = GridBagConstraints.EAST;
        gbc_lblType.insets = new Insets(0, 0, 5, 5);
        gbc_lblType.gridx = 0;
        gbc_lblType.gridy = 0;
        getContentPane().add(lblType, gbc_lblType);

        mComboType = new JComboBox<BmdamType>();
        // The combo lists every BmdamType constant, so a discovered type can be selected directly
        // with setSelectedItem.
        mComboType.setModel(new DefaultComboBoxModel<BmdamType>(BmdamType
                .values()));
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

        MaskFormatter hexformat;
        try {
            // The mask takes eight uppercase hex digits. With invalid input refused, other keys
            // are ignored, and the '0' placeholder fills untyped positions, so a partly typed ID
            // still has eight hex characters.
            hexformat = new MaskFormatter("HHHHHHHH");
            hexformat.setValidCharacters("0123456789ABCDEF");
            hexformat.setAllowsInvalid(false);
            hexformat.setPlaceholderCharacter('0');
            mTextId = new JFormattedTextField(hexformat);
        } catch (ParseException e) {
            e.printStackTrace();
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
        mBtnOk.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Hiding the modal dialog is what makes setVisible(true) in showDialog return.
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
        mBtnCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        mBtnDiscover = new JButton("Discover");
        mBtnDiscover.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // discovery runs in its own thread while a progress dialog is shown
                setEnabled(false);
                // The progress dialog is owned by this dialog and shows an indeterminate bar,
                // since discovery reports no progress.
                final DlgProgress dlgProgress = new DlgProgress(DlgLabel.this);
                dlgProgress.setLocationRelativeTo(DlgLabel.this);
                // Non-modal, so setVisible(true) returns at once and the discovery thread
                // can be started.
                dlgProgress.setModal(false);
                dlgProgress.getProgressBar().setIndeterminate(true);
                dlgProgress.setVisible(true);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The result and any exception are copied into final locals, so the
                        // event-thread Runnable below can read them.
                        PktAnnounce found = null;
                        Exception failure = null;
                        try {
                            found = discoverDevice();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            failure = e1;
                        }
                        final PktAnnounce pkt = found;
                        final Exception error = failure;
                        // Dialog and field updates are posted to the Swing event thread, because
                        // Swing components must not be touched from this worker thread.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                dlgProgress.dispose();
                                // A thrown exception and a null result give the same warning; only
                                // a returned packet fills in the fields.
                                if (error != null) {
                                    JOptionPane
                                            .showMessageDialog(
                                                    DlgLabel.this,
                                                    "No device found, please ensure the device is inserted in the slot correclty and retry.",
                                                    "Error",
                                                    JOptionPane.WARNING_MESSAGE);
                                } else if (pkt != null) {
                                    // The packet's source address becomes the ID, zero-padded to
                                    // the mask width: 0x1A2B gives "00001A2B", which the formatted
                                    // field accepts.
                                    String strId = String.format("%08X",
                                            pkt.getRfHeader().getSrc());
                                    JOptionPane.showMessageDialog(DlgLabel.this,
                                            "Found " + pkt.getDmDamType()
                                                    + " with ID:" + strId);
                                    mComboType.setSelectedItem(pkt.getDmDamType());
                                    mTextId.setText(strId);
                                } else {
                                    JOptionPane
                                            .showMessageDialog(
                                                    DlgLabel.this,
                                                    "No device found, please ensure the device is inserted in the slot correclty and retry.",
                                                    "Error",
                                                    JOptionPane.WARNING_MESSAGE);
                                }
                                System.out.println(pkt);
                                // This runs after every branch, re-enabling the dialog that was
                                // disabled when Discover was pressed.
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

    public boolean showDialog() {
        mIsUserOk = false;
        setVisible(true);
        // A zero ID counts as not confirmed, so pressing OK with an all-placeholder "00000000"
        // field returns false.
        if (mIsUserOk && getDeviceUid() != 0) {
            return true;
        } else {
            return false;
        }
    }

    public BmdamType getDeviceType() {
        return (BmdamType) mComboType.getSelectedItem();
    }

    public long getDeviceUid() {
        // The text is parsed as base 16 into a long, so the full eight-digit range up to FFFFFFFF
        // (4294967295) stays positive, which it would not in an int.
        return Long.parseLong(mTextId.getText(), 16);
    }

    private PktAnnounce discoverDevice() throws Exception {
        return mCtrl.discoverDevice();
    }
}
