/*
 * Builds a panel of three check boxes that toggle line, point and cursor drawing for a plot, and
 * relays each toggle to the panel's registered listeners. Every panel built is kept in a static
 * list. A change on one panel is copied to the same check box of every other listed panel, so all
 * plots share one setting. reset() empties each listed panel, drops its listeners and clears the
 * list, which ends that sharing until new panels are built.
 */
package com.ixnorel.bm4.enduser.view.review2d;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PnlPlotOptions extends JPanel {
    /**
     * Listener for the events of the panel
     */
    public interface IPnlPlotOptions {
        public void onCheckDrawLineStateChanged();
        public void onCheckDrawPointsStateChanged();
        public void onCheckDrawCursorStateChanged(); 
    }
    
    /** Version */
    private static final long serialVersionUID = 9089296585710063433L;
    // Components
    private JCheckBox mChckbxDrawLine;
    private JCheckBox mChckbxDrawPoints;
    private JCheckBox mChckbxDrawCursor;
    // List of listeners
    CopyOnWriteArrayList<IPnlPlotOptions> mListeners = new CopyOnWriteArrayList<IPnlPlotOptions>();
    // List of running instances
    private static List<PnlPlotOptions> sInstances = new ArrayList<PnlPlotOptions>();

    /**
     * Create the panel. Add the current instance to the list of running instances
     */
    public PnlPlotOptions() {
        sInstances.add(this);
        initComponents();
    }
    
    public void clearComponents() {
        // Only the child components and listeners are dropped; the check box fields stay set, so
        // isDrawLineSelected and the other getters still return the last state.
        removeAll();
        mListeners.clear();
    }
    
    public static void reset() {
        for (PnlPlotOptions instance : sInstances) {
            instance.clearComponents();
        }
        // The list is cleared after the loop because removing entries while the for-each walks the
        // ArrayList would throw ConcurrentModificationException.
        sInstances.clear();
    }

    private void initComponents() {
        GridBagLayout gbl = new GridBagLayout();
        gbl.columnWidths = new int[]{0, 0};
        gbl.rowHeights = new int[]{0, 0, 0, 0};
        gbl.columnWeights = new double[]{0.0, Double.MIN_VALUE};
        gbl.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
        setLayout(gbl);
        mChckbxDrawLine = new JCheckBox("Draw Line");
        mChckbxDrawLine.setFont(new Font("SansSerif", Font.ITALIC, 12));
        // Defaults: Draw Line and Draw Cursor start selected, Draw Points starts cleared.
        mChckbxDrawLine.setSelected(true);
        mChckbxDrawLine.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                for (IPnlPlotOptions listener : mListeners) {
                    listener.onCheckDrawLineStateChanged();
                }
                // Synchronize with other plots (if any)
                for (PnlPlotOptions pnlPlotOptions : sInstances) {
                    pnlPlotOptions.mChckbxDrawLine.setSelected(mChckbxDrawLine.isSelected());
                }
            }
        });
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 5, 0);
        gbc.gridx = 0;
        gbc.gridy = 0;
        add(mChckbxDrawLine, gbc);
        mChckbxDrawPoints = new JCheckBox("Draw Points");
        mChckbxDrawPoints.setFont(new Font("SansSerif", Font.ITALIC, 12));
        mChckbxDrawPoints.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                for (IPnlPlotOptions listener : mListeners) {
                    listener.onCheckDrawPointsStateChanged();
                }
                // Synchronize with other plots (if any)
                for (PnlPlotOptions pnlPlotOptions : sInstances) {
                    pnlPlotOptions.mChckbxDrawPoints.setSelected(mChckbxDrawPoints.isSelected());
                }
            }
        });
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 5, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 1;
        add(mChckbxDrawPoints, gbc);
        mChckbxDrawCursor = new JCheckBox("Draw Cursor");
        mChckbxDrawCursor.setFont(new Font("SansSerif", Font.ITALIC, 12));
        mChckbxDrawCursor.setSelected(true);
        mChckbxDrawCursor.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                for (IPnlPlotOptions listener : mListeners) {
                    listener.onCheckDrawCursorStateChanged();
                }
                // Synchronize with other plots (if any)
                for (PnlPlotOptions pnlPlotOptions : sInstances) {
                    pnlPlotOptions.mChckbxDrawCursor.setSelected(mChckbxDrawCursor.isSelected());
                }
            }
        });
        // Unlike the two boxes above, the cursor box gets no fill and no bottom inset, so it keeps
        // its preferred width and sits centred in its row.
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        add(mChckbxDrawCursor, gbc);
    }

    public void addListener(IPnlPlotOptions listener) {
        // indexOf compares with equals, so adding a listener that is already present has no
        // effect, and that listener is notified only once per change.
        if (mListeners.indexOf(listener) == -1) {
            mListeners.add(listener);
        }
    }
    
    public void removeListener(IPnlPlotOptions listener) {
        mListeners.remove(listener);
    }
    
    public boolean isDrawLineSelected() {
        return mChckbxDrawLine.isSelected();
    }
    
    public boolean isDrawPointsSelected() {
        return mChckbxDrawPoints.isSelected();
    }
    
    public boolean isDrawCursorSelected() {
        return mChckbxDrawCursor.isSelected();
    }
}
