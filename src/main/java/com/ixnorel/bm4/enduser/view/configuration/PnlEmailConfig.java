/*
 * Swing panel that shows and edits a CfgEmail: the enable flag, severity level, server, sender,
 * recipient and optional user/password authentication. setCfg stores the given object and copies
 * its values into the widgets, and getCfg copies the widget values back into that same held object
 * and returns it, so a caller gets back the instance it passed in, now updated. Changes to either
 * check box rerun enableDisableComponents, which greys out every field when email is off and the
 * credential fields unless authentication is also on. The password field has its own listeners
 * that lock it once it holds 64 characters.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgEmail;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel to edit email configuration.
 *
 */
class PnlEmailConfig extends JPanel {
    private static final long serialVersionUID = -8909925046553767748L;
    private JTextField mTxtServer;
    private JTextField mTxtFrom;
    private JTextField mTxtTo;
    private JTextField mTxtUser;
    private JPasswordField mPassword;
    private JCheckBox mCheckBoxAuth;
    private JLabel mLblUser;
    private JLabel mLblPassword;
    /**
     * Starts as a fresh CfgEmail so getCfg works before any setCfg call; setCfg replaces the
     * reference rather than copying, and getCfg always writes into whichever object is held at
     * that moment.
     */
    private CfgEmail mCfg = new CfgEmail();
    private JLabel mLblLevel;
    private JComboBox<String> mComboBoxLevel;
    private JLabel mLblServer;
    private JLabel mLblFrom;
    private JLabel mLblTo;
    private JLabel mLblAuth;
    private JLabel mLblEnabled;
    private JCheckBox mCheckBoxEnabled;

    /**
     * Create the panel.
     */
    public PnlEmailConfig() {
        initComponents();
    }

    private void initComponents() {

        // The etched panel is added with no constraint, which means BorderLayout.CENTER, so it
        // fills the whole panel.
        setLayout(new BorderLayout(0, 0));

        JPanel panel = new JPanel();
        panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        add(panel);
        GridBagLayout gbl_panel = new GridBagLayout();
        // Labels go in column 0 and editors in column 1, which has a minimum width of 480; column
        // 2 holds nothing and, with weight 1.0, takes all extra width, so the form keeps its
        // preferred size on the left.
        gbl_panel.columnWidths = new int[] { 0, 480, 0 };
        gbl_panel.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        gbl_panel.columnWeights = new double[] { 0.0, 0.0, 1.0 };
        // Only the empty last row (index 8) has weight, so extra height gathers below the password
        // row and rows 0 to 7 stay packed at the top.
        gbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0 };
        panel.setLayout(gbl_panel);

        mLblEnabled = new JLabel("Enabled:");
        mLblEnabled.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_LblEnabled = new GridBagConstraints();
        gbc_LblEnabled.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblEnabled.insets = new Insets(0, 0, 5, 5);
        gbc_LblEnabled.gridx = 0;
        gbc_LblEnabled.gridy = 0;
        panel.add(mLblEnabled, gbc_LblEnabled);
        mCheckBoxEnabled = new JCheckBox("");
        // A ChangeListener on a check box fires on any model change, such as rollover or press,
        // not only on selection; enableDisableComponents only sets enabled flags from the current
        // selections, so repeated calls do no harm.
        mCheckBoxEnabled.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                onCheckBoxEnabledStateChanged();
            }
        });
        GridBagConstraints gbc_CheckBoxEnabled = new GridBagConstraints();
        gbc_CheckBoxEnabled.fill = GridBagConstraints.HORIZONTAL;
        gbc_CheckBoxEnabled.insets = new Insets(0, 0, 5, 5);
        gbc_CheckBoxEnabled.gridx = 1;
        gbc_CheckBoxEnabled.gridy = 0;
        panel.add(mCheckBoxEnabled, gbc_CheckBoxEnabled);

        mLblLevel = new JLabel("Severity level:");
        mLblLevel.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_LblLevel = new GridBagConstraints();
        gbc_LblLevel.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblLevel.insets = new Insets(0, 0, 5, 5);
        gbc_LblLevel.gridx = 0;
        gbc_LblLevel.gridy = 1;
        panel.add(mLblLevel, gbc_LblLevel);

        mComboBoxLevel = new JComboBox<String>();
        // The handler does nothing; the chosen level is only read when getCfg calls
        // updateCfgFromFields.
        mComboBoxLevel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onComboBoxLevelAction();
            }
        });
        // The item index is the stored level: 0 is "ALARMS ONLY" and 1 is "ALARMS AND EVENTS".
        // Both updateFieldsFromCfg and updateCfgFromFields depend on this order.
        mComboBoxLevel.setModel(new DefaultComboBoxModel<String>(new String[] { "ALARMS ONLY", "ALARMS AND EVENTS" }));
        GridBagConstraints gbc_ComboBoxLevel = new GridBagConstraints();
        gbc_ComboBoxLevel.fill = GridBagConstraints.HORIZONTAL;
        gbc_ComboBoxLevel.insets = new Insets(0, 0, 5, 5);
        gbc_ComboBoxLevel.gridx = 1;
        gbc_ComboBoxLevel.gridy = 1;
        panel.add(mComboBoxLevel, gbc_ComboBoxLevel);

        mLblServer = new JLabel("Server:");
        mLblServer.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_mLblServer = new GridBagConstraints();
        gbc_mLblServer.fill = GridBagConstraints.HORIZONTAL;
        gbc_mLblServer.insets = new Insets(0, 0, 5, 5);
        gbc_mLblServer.gridx = 0;
        gbc_mLblServer.gridy = 2;
        panel.add(mLblServer, gbc_mLblServer);

        mTxtServer = new JTextField();
        GridBagConstraints gbc_TxtServer = new GridBagConstraints();
        gbc_TxtServer.fill = GridBagConstraints.HORIZONTAL;
        gbc_TxtServer.insets = new Insets(0, 0, 5, 5);
        gbc_TxtServer.gridx = 1;
        gbc_TxtServer.gridy = 2;
        panel.add(mTxtServer, gbc_TxtServer);
        mTxtServer.setColumns(10);

        mLblFrom = new JLabel("Sender:");
        mLblFrom.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_mLblFrom = new GridBagConstraints();
        gbc_mLblFrom.fill = GridBagConstraints.HORIZONTAL;
        gbc_mLblFrom.insets = new Insets(0, 0, 5, 5);
        gbc_mLblFrom.gridx = 0;
        gbc_mLblFrom.gridy = 3;
        panel.add(mLblFrom, gbc_mLblFrom);

        mTxtFrom = new JTextField();
        mTxtFrom.setColumns(10);
        GridBagConstraints gbc_TxtFrom = new GridBagConstraints();
        gbc_TxtFrom.fill = GridBagConstraints.HORIZONTAL;
        gbc_TxtFrom.insets = new Insets(0, 0, 5, 5);
        gbc_TxtFrom.gridx = 1;
        gbc_TxtFrom.gridy = 3;
        panel.add(mTxtFrom, gbc_TxtFrom);

        mLblTo = new JLabel("Recipient:");
        mLblTo.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_mLblTo = new GridBagConstraints();
        gbc_mLblTo.fill = GridBagConstraints.HORIZONTAL;
        gbc_mLblTo.insets = new Insets(0, 0, 5, 5);
        gbc_mLblTo.gridx = 0;
        gbc_mLblTo.gridy = 4;
        panel.add(mLblTo, gbc_mLblTo);

        mTxtTo = new JTextField();
        mTxtTo.setColumns(10);
        GridBagConstraints gbc_TxtTo = new GridBagConstraints();
        gbc_TxtTo.fill = GridBagConstraints.HORIZONTAL;
        gbc_TxtTo.insets = new Insets(0, 0, 5, 5);
        gbc_TxtTo.gridx = 1;
        gbc_TxtTo.gridy = 4;
        panel.add(mTxtTo, gbc_TxtTo);

        mLblAuth = new JLabel("Authentication:");
        mLblAuth.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_mLblAuthentication = new GridBagConstraints();
        gbc_mLblAuthentication.fill = GridBagConstraints.HORIZONTAL;
        gbc_mLblAuthentication.insets = new Insets(0, 0, 5, 5);
        gbc_mLblAuthentication.gridx = 0;
        gbc_mLblAuthentication.gridy = 5;
        panel.add(mLblAuth, gbc_mLblAuthentication);

        mCheckBoxAuth = new JCheckBox("");
        mCheckBoxAuth.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                onCheckBoxAuthenticationStatusChanged();
            }
        });

        GridBagConstraints gbc_CheckBoxAuth = new GridBagConstraints();
        gbc_CheckBoxAuth.fill = GridBagConstraints.HORIZONTAL;
        gbc_CheckBoxAuth.insets = new Insets(0, 0, 5, 5);
        gbc_CheckBoxAuth.gridx = 1;
        gbc_CheckBoxAuth.gridy = 5;
        panel.add(mCheckBoxAuth, gbc_CheckBoxAuth);

        mLblUser = new JLabel("User:");
        mLblUser.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_LblUser = new GridBagConstraints();
        gbc_LblUser.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblUser.insets = new Insets(0, 0, 5, 5);
        gbc_LblUser.gridx = 0;
        gbc_LblUser.gridy = 6;
        panel.add(mLblUser, gbc_LblUser);

        mTxtUser = new JTextField();
        mTxtUser.setColumns(10);
        GridBagConstraints gbc_TxtUser = new GridBagConstraints();
        gbc_TxtUser.fill = GridBagConstraints.HORIZONTAL;
        gbc_TxtUser.insets = new Insets(0, 0, 5, 5);
        gbc_TxtUser.gridx = 1;
        gbc_TxtUser.gridy = 6;
        panel.add(mTxtUser, gbc_TxtUser);

        mLblPassword = new JLabel("Password:");
        mLblPassword.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_mLblPassword = new GridBagConstraints();
        gbc_mLblPassword.fill = GridBagConstraints.HORIZONTAL;
        gbc_mLblPassword.insets = new Insets(0, 0, 5, 5);
        gbc_mLblPassword.anchor = GridBagConstraints.SOUTH;
        gbc_mLblPassword.gridx = 0;
        gbc_mLblPassword.gridy = 7;
        panel.add(mLblPassword, gbc_mLblPassword);
        mPassword = new JPasswordField();
        // Each caret move checks the length and makes the field read-only when it holds 64 or
        // more characters, and editable otherwise.
        mPassword.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                // While the field is read-only, typed characters are ignored, but caret moves
                // still run this check and can unlock it if the length has dropped.
                char[] pass = mPassword.getPassword();
                if (pass == null) {
                    // No password: keep the field editable.
                    mPassword.setEditable(true);
                    return;
                }
                int passwordLength = pass.length;
                // The limit works as a lock, not as truncation. For example, at 63 characters,
                // typing the 64th moves the caret, this check sees 64 and locks the field. Text
                // inserted in one step while the field is still editable is kept whole and then
                // locked.
                if (passwordLength >= 64) {
                    // Password has reached 64 characters.
                    // Make the field non editable.
                    mPassword.setEditable(false);
                } else {
                    mPassword.setEditable(true);
                }
            }
        });
        // Backspace makes a locked field editable again. After the edit, the caret listener locks
        // it again if 64 or more characters remain.
        mPassword.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
                // not used
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // not used
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Only Backspace unlocks the field; Delete, or selecting text and typing over it,
                // does nothing while the field is locked.
                if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    // Backspace has been pressed. Let's make field editable.
                    mPassword.setEditable(true);
                }
            }
        });
        mPassword.setColumns(10);
        GridBagConstraints gbc_TxtPassword = new GridBagConstraints();
        gbc_TxtPassword.fill = GridBagConstraints.HORIZONTAL;
        gbc_TxtPassword.insets = new Insets(0, 0, 5, 5);
        gbc_TxtPassword.gridx = 1;
        gbc_TxtPassword.gridy = 7;
        panel.add(mPassword, gbc_TxtPassword);

        // Must run after every component above exists, because it touches all of them. Neither
        // check box is selected yet, so at this point everything except the enable check box and
        // its label comes out greyed.
        enableDisableComponents();
    }

    private void onCheckBoxEnabledStateChanged() {
        enableDisableComponents();
    }

    private void onComboBoxLevelAction() {
        // empty
    }

    private void onCheckBoxAuthenticationStatusChanged() {
        enableDisableComponents();
    }

    /**
     * Enable or disable components of panel according to current state of panel.
     */
    private void enableDisableComponents() {
        // Outcomes: with enabled false, every field is disabled; with enabled true and authEnabled
        // false, only the user and password rows are disabled; with both true, every field is
        // enabled.
        boolean enabled = mCheckBoxEnabled.isSelected();
        boolean authEnabled = mCheckBoxAuth.isSelected();

        mComboBoxLevel.setEnabled(enabled);
        mLblServer.setEnabled(enabled);
        mTxtServer.setEnabled(enabled);
        mLblFrom.setEnabled(enabled);
        mTxtFrom.setEnabled(enabled);
        mLblTo.setEnabled(enabled);
        mTxtTo.setEnabled(enabled);
        mLblAuth.setEnabled(enabled);
        mCheckBoxAuth.setEnabled(enabled);
        // The enable check box and its label are never disabled here, so the user can always
        // switch email back on.
        mLblUser.setEnabled(enabled && authEnabled);
        mTxtUser.setEnabled(enabled && authEnabled);
        mLblPassword.setEnabled(enabled && authEnabled);
        mPassword.setEnabled(enabled && authEnabled);
    }

    /**
     * Update fields of panel from cfg.
     */
    private void updateFieldsFromCfg() {
        // Runs at once on the event dispatch thread, so getCfg right after setCfg reads the new
        // values; from any other thread it runs later on it.
        Runnable update = new Runnable() {
            @Override
            public void run() {
                // level combobox
                int level = mCfg.getLevel();
                // An out-of-range stored level falls back to index 0. For example, a level of 5 or
                // -1 shows "ALARMS ONLY", and the next getCfg writes 0 back into the config.
                if (level < 0 || level >= mComboBoxLevel.getItemCount()) {
                    level = 0;
                }
                // setSelected fires the check boxes' change listeners when the selection changes,
                // which reruns enableDisableComponents, so the greyed state follows the loaded
                // values without an explicit call.
                mCheckBoxEnabled.setSelected(mCfg.isEnabled());
                mComboBoxLevel.setSelectedIndex(level);
                mTxtServer.setText(mCfg.getServer());
                mTxtFrom.setText(mCfg.getFrom());
                mTxtTo.setText(mCfg.getTo());
                mCheckBoxAuth.setSelected(mCfg.isAuthEnabled());
                mTxtUser.setText(mCfg.getUser());
                mPassword.setText(mCfg.getPass());
            }
        };
        if (EventQueue.isDispatchThread()) {
            update.run();
        } else {
            EventQueue.invokeLater(update);
        }
    }

    /**
     * Update current configuration from fields.
     */
    private void updateCfgFromFields() {
        mCfg.setEnabled(mCheckBoxEnabled.isSelected());
        mCfg.setLevel(mComboBoxLevel.getSelectedIndex());
        mCfg.setServer(mTxtServer.getText());
        mCfg.setFrom(mTxtFrom.getText());
        mCfg.setTo(mTxtTo.getText());
        mCfg.setAuthEnabled(mCheckBoxAuth.isSelected());
        mCfg.setUser(mTxtUser.getText());
        // Starts from an empty string so that setPass receives "" rather than null when
        // getPassword gives nothing.
        String password = "";
        char[] pass = mPassword.getPassword();
        if (pass != null) {
            password += new String(pass);
        }
        mCfg.setPass(password);
    }

    /**
     * Set mCfg and update component fields.
     */
    public void setCfg(CfgEmail cfg) {
        // Keeps the caller's object itself; later getCfg calls overwrite its fields with what the
        // widgets show.
        mCfg = cfg;
        updateFieldsFromCfg();
    }

    /**
     * Get current configuration from fields.
     */
    public CfgEmail getCfg() {
        // Widget values are copied on every call. If setCfg ran off the event dispatch thread and
        // its queued update has not run yet, the old widget values are written into the newly set
        // object.
        updateCfgFromFields();
        return mCfg;
    }
}
