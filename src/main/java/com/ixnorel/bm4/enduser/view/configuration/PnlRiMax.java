/*
 * Row of three radio buttons and a spinner that together choose one integer: 0 for Disabled, -1
 * for Automatic, or 1 to 300 from the spinner when the unlabeled radio is chosen. getRiMaxValue
 * and setRiMaxValue convert between that integer and the widget state. Radio, spinner and key
 * events call onRiMaxChanged on the registered IPnlRiMax listeners with no argument, so listeners
 * read the new value through getRiMaxValue. After clearComponents the widget fields are null and
 * the other methods must not be called.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PnlRiMax extends JPanel {
    private static final long serialVersionUID = -898484820690497798L;
    /**
     * Last value seen by onRadioRiMaxValueStateChanged, used only there to skip notifying when
     * nothing changed; it starts at 1 to match the spinner's initial value, and the other handlers
     * never update it.
     */
    private int mRiMaxValue;
    private JSpinner mSpinnerRiMax;
    private JRadioButton mRadioRiMaxValue;
    private JRadioButton mRadioRiMaxAutomatic;
    private JRadioButton mRadioRiMaxDisabled;
    public List<IPnlRiMax> mListeners = new ArrayList<IPnlRiMax>();

    /**
     * Create the panel.
     */
    public PnlRiMax() {
        initComponents();
    }

    public void clearComponents() {
        removeAll();
        mListeners.clear();
        mSpinnerRiMax = null;
        mRadioRiMaxValue = null;
        mRadioRiMaxAutomatic = null;
        mRadioRiMaxDisabled = null;
    }

    public void addListener(IPnlRiMax listener) {
        // indexOf compares with equals, so a listener added twice is still notified only once per
        // event.
        if (mListeners.indexOf(listener) == -1) {
            mListeners.add(listener);
        }
    }

    public void removeListener(IPnlRiMax listener) {
        mListeners.remove(listener);
    }

    private void initComponents() {
        // Each radio button's model keeps a reference to the group, so a local variable is enough
        // to keep only one button selected at a time.
        ButtonGroup buttonGroup = new ButtonGroup();
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0, 0 };
        gridBagLayout.rowHeights = new int[] { 28, 0 };
        gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
        gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
        setLayout(gridBagLayout);

        mRadioRiMaxValue = new JRadioButton("");
        mRadioRiMaxValue.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                onRadioRiMaxValueStateChanged();
            }
        });
        mRadioRiMaxDisabled = new JRadioButton("Disabled");
        mRadioRiMaxDisabled.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                onRadioRiMaxDisabledStateChanged();
            }
        });
        buttonGroup.add(mRadioRiMaxDisabled);
        GridBagConstraints gbc_radioRiMaxDisabled = new GridBagConstraints();
        gbc_radioRiMaxDisabled.anchor = GridBagConstraints.WEST;
        gbc_radioRiMaxDisabled.insets = new Insets(0, 0, 0, 5);
        gbc_radioRiMaxDisabled.gridx = 1;
        gbc_radioRiMaxDisabled.gridy = 0;
        GridBagConstraints gbc_RadioRiMaxDisabled = new GridBagConstraints();
        gbc_RadioRiMaxDisabled.insets = new Insets(0, 0, 0, 10);
        // This add uses default constraints, and the last two adds use none, so all four
        // components take RELATIVE positions and sit left to right in add order: Disabled,
        // Automatic, the value radio, then the spinner.
        add(mRadioRiMaxDisabled, gbc_RadioRiMaxDisabled);

        mRadioRiMaxAutomatic = new JRadioButton("Automatic");
        mRadioRiMaxAutomatic.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                onRadioRiMaxAutomaticStateChanged();
            }
        });
        // The listener is already attached, but mListeners is still empty here, so this initial
        // selection notifies no one.
        mRadioRiMaxAutomatic.setSelected(true);
        buttonGroup.add(mRadioRiMaxAutomatic);
        GridBagConstraints gbc_radioRiMaxAutomatic = new GridBagConstraints();
        gbc_radioRiMaxAutomatic.anchor = GridBagConstraints.WEST;
        gbc_radioRiMaxAutomatic.insets = new Insets(0, 0, 0, 5);
        gbc_radioRiMaxAutomatic.gridx = 2;
        gbc_radioRiMaxAutomatic.gridy = 0;
        GridBagConstraints gbc_RadioRiMaxAutomatic = new GridBagConstraints();
        gbc_RadioRiMaxAutomatic.insets = new Insets(0, 0, 0, 10);
        add(mRadioRiMaxAutomatic, gbc_RadioRiMaxAutomatic);

        buttonGroup.add(mRadioRiMaxValue);
        GridBagConstraints gbc_radioRiMaxValue = new GridBagConstraints();
        gbc_radioRiMaxValue.anchor = GridBagConstraints.WEST;
        gbc_radioRiMaxValue.insets = new Insets(0, 0, 0, 5);
        gbc_radioRiMaxValue.gridx = 3;
        gbc_radioRiMaxValue.gridy = 0;
        add(mRadioRiMaxValue);

        mSpinnerRiMax = new JSpinner();
        mRiMaxValue = 1;
        // The value starts at 1 and ranges from 1 to 300 in steps of 1; the spinner stays disabled
        // until the value radio is selected.
        mSpinnerRiMax.setModel(new SpinnerNumberModel(mRiMaxValue, 1, 300, 1));
        mSpinnerRiMax.setEnabled(false);
        mSpinnerRiMax.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                onSpinnerRiMaxChanged();
            }
        });
        GridBagConstraints gbc_SpinnerRiMax = new GridBagConstraints();
        gbc_SpinnerRiMax.anchor = GridBagConstraints.NORTHWEST;
        gbc_SpinnerRiMax.fill = GridBagConstraints.HORIZONTAL;
        gbc_SpinnerRiMax.insets = new Insets(0, 0, 5, 5);
        gbc_SpinnerRiMax.gridx = 4;
        gbc_SpinnerRiMax.gridy = 0;
        add(mSpinnerRiMax);

        final JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) mSpinnerRiMax.getEditor();
        final JTextField textField = editor.getTextField();
        // Every key release in the spinner's text field notifies listeners, including keys that
        // change nothing, so one edit can produce several notifications.
        textField.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
                // empty
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // empty
            }

            @Override
            public void keyReleased(KeyEvent e) {
                onSpinnerRiMaxChanged();
            }
        });
    }

    private void onSpinnerRiMaxChanged() {
        for (IPnlRiMax listener : mListeners) {
            listener.onRiMaxChanged();
        }
    }

    private void onRadioRiMaxAutomaticStateChanged() {
        for (IPnlRiMax listener : mListeners) {
            listener.onRiMaxChanged();
        }
    }

    private void onRadioRiMaxDisabledStateChanged() {
        for (IPnlRiMax listener : mListeners) {
            listener.onRiMaxChanged();
        }
    }

    /**
     * Runs on both selection and deselection of the value radio. It enables the spinner only while
     * that radio is selected and notifies only when getRiMaxValue differs from mRiMaxValue; for
     * example, a change from 1 to 1 sends nothing. Because the Disabled and Automatic handlers
     * also notify, one switch can reach listeners more than once.
     */
    private void onRadioRiMaxValueStateChanged() {
        mSpinnerRiMax.setEnabled(mRadioRiMaxValue.isSelected());
        int newRiMaxValue = getRiMaxValue();
        if (mRiMaxValue != newRiMaxValue) {
            mRiMaxValue = newRiMaxValue;
            for (IPnlRiMax listener : mListeners) {
                listener.onRiMaxChanged();
            }
        }
    }

    public int getRiMaxValue() {
        if (mRadioRiMaxDisabled.isSelected()) {
            return 0;
        } else if (mRadioRiMaxAutomatic.isSelected()) {
            return -1;
        } else {
            // Only the value radio leads here, so the result is the spinner's value, which the
            // model keeps between 1 and 300.
            return ((Number) mSpinnerRiMax.getValue()).intValue();
        }
    }

    public void setRiMaxValue(int riMax) {
        // For example, 0 selects Disabled and -1 selects Automatic; any other value selects the
        // value radio, with -5 shown as 1 and 500 shown as 300.
        if (riMax == 0) {
            mRadioRiMaxDisabled.setSelected(true);
        } else {
            if (riMax == -1) {
                mRadioRiMaxAutomatic.setSelected(true);
            } else {
                // The radio is selected before the spinner is set, so its handler reads the old
                // spinner value. setValue then fires the spinner's change listener when the value
                // actually changes, which reports the new value.
                mRadioRiMaxValue.setSelected(true);
                if (riMax < 1) {
                    riMax = 1;
                } else if (riMax > 300) {
                    riMax = 300;
                }
                mSpinnerRiMax.setValue(riMax);
            }
        }
    }

    /**
     * The callback carries no value, so implementers call getRiMaxValue to read the new setting.
     */
    public interface IPnlRiMax {
        public void onRiMaxChanged();
    }
}
