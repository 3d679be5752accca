/*
 * Shows three plot-option check boxes (line, points, cursor) and reports each toggle to the
 * listeners registered on this panel. Every constructed panel is recorded in a static list. A
 * toggle on one panel copies the new state to the matching box on every recorded panel, so all
 * option panels stay in step. reset() detaches every recorded panel and empties the list, and it
 * is meant to run when the panels are being discarded.
 */
package com.ixnorel.bm4.enduser.view.review;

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

	private static final long serialVersionUID = 9089296585710063433L;
	
	private JCheckBox mChckbxDrawLine;
	private JCheckBox mChckbxDrawPoints;
	private JCheckBox mChckbxDrawCursor;
	
	
	public interface IPnlPlotOptions {
		public void onCheckDrawLineStateChanged ();
		public void onCheckDrawPointsStateChanged ();
		public void onCheckDrawCursorStateChanged ();
	}

	/**
	 * Copy-on-write, so a listener can add or remove listeners while a notification loop is
	 * running without breaking the iteration.
	 */
	CopyOnWriteArrayList<IPnlPlotOptions> mListeners = new CopyOnWriteArrayList<IPnlPlotOptions>();
	
	/**
	 * Every panel ever built stays here until reset() runs, so the panels and their listeners stay
	 * reachable from this static list until then.
	 */
	private static List<PnlPlotOptions> sInstances = new ArrayList<PnlPlotOptions>(); 
	
	/**
	 * Create the panel.
	 */
	public PnlPlotOptions() {
		// Registration happens before the check boxes exist, but no toggle can fire before
		// initComponents has finished, so the sync loops never meet a panel whose boxes are still
		// null.
		sInstances.add(this);
		initComponents();
	}
	
	/**
	 * Removes the child components and drops all listeners. The check box fields keep their
	 * objects, so the is...Selected getters still answer after this call.
	 */
	public void clearComponents(){
		removeAll();
		mListeners.clear();
	}
	
	/**
	 * Clears every recorded panel and then forgets them all; panels built after this start a new
	 * shared group.
	 */
	public static void reset(){
		for ( PnlPlotOptions instance : sInstances) {
			instance.clearComponents();
		}
		sInstances.clear();
	}

	/**
	 * Initialize the components display.
	 */
	private void initComponents() {
		
		GridBagLayout gbl_PnlPlotOptions = new GridBagLayout();
		gbl_PnlPlotOptions.columnWidths = new int[]{0, 0};
		gbl_PnlPlotOptions.rowHeights = new int[] {0, 0, 0, 0};
		// The Double.MIN_VALUE weight on the last column and row lets that empty filler cell take
		// all the spare space, so the check boxes stay packed in the top-left corner.
		gbl_PnlPlotOptions.columnWeights = new double[]{0.0, Double.MIN_VALUE};
		gbl_PnlPlotOptions.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gbl_PnlPlotOptions);
		
		mChckbxDrawLine = new JCheckBox("Draw Line");
		mChckbxDrawLine.setFont(new Font("SansSerif", Font.ITALIC, 12));
		// Lines and the cursor start selected and points start cleared, so the getters report
		// true, false and true until the user changes them.
		mChckbxDrawLine.setSelected(true);
		mChckbxDrawLine.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				for (IPnlPlotOptions listener : mListeners) {
					listener.onCheckDrawLineStateChanged();
				}
				// setSelected on a panel whose box already matches fires no item event, so the
				// copying stops. For example, with panels A and B both checked, unchecking A
				// notifies A's listeners. Setting B fires B's own handler and notifies B's
				// listeners. When that handler sets A again, nothing changes and nothing fires.
				for (PnlPlotOptions pnlPlotOptions : sInstances) {
					pnlPlotOptions.mChckbxDrawLine.setSelected(PnlPlotOptions.this.mChckbxDrawLine.isSelected());
				}
			}
		});
		GridBagConstraints gbc_chckbxDisplayCurvSampled = new GridBagConstraints();
		gbc_chckbxDisplayCurvSampled.fill = GridBagConstraints.HORIZONTAL;
		gbc_chckbxDisplayCurvSampled.insets = new Insets(0, 0, 5, 0);
		gbc_chckbxDisplayCurvSampled.gridx = 0;
		gbc_chckbxDisplayCurvSampled.gridy = 0;
		add(mChckbxDrawLine, gbc_chckbxDisplayCurvSampled);
		
		mChckbxDrawPoints = new JCheckBox("Draw Points");
		mChckbxDrawPoints.setFont(new Font("SansSerif", Font.ITALIC, 12));
		mChckbxDrawPoints.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				for (IPnlPlotOptions listener : mListeners) {
					listener.onCheckDrawPointsStateChanged();
				}
				for (PnlPlotOptions pnlPlotOptions : sInstances) {
					pnlPlotOptions.mChckbxDrawPoints.setSelected(PnlPlotOptions.this.mChckbxDrawPoints.isSelected());
				}
			}
		});
		gbc_chckbxDisplayCurvSampled = new GridBagConstraints();
		gbc_chckbxDisplayCurvSampled.insets = new Insets(0, 0, 5, 0);
		gbc_chckbxDisplayCurvSampled.fill = GridBagConstraints.HORIZONTAL;
		gbc_chckbxDisplayCurvSampled.gridx = 0;
		gbc_chckbxDisplayCurvSampled.gridy = 1;
		add(mChckbxDrawPoints, gbc_chckbxDisplayCurvSampled);
		
		mChckbxDrawCursor = new JCheckBox("Draw Cursor");
		mChckbxDrawCursor.setFont(new Font("SansSerif", Font.ITALIC, 12));
		mChckbxDrawCursor.setSelected(true);
		mChckbxDrawCursor.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				for (IPnlPlotOptions listener : mListeners) {
					listener.onCheckDrawCursorStateChanged();
				}				
				for (PnlPlotOptions pnlPlotOptions : sInstances) {
					pnlPlotOptions.mChckbxDrawCursor.setSelected(PnlPlotOptions.this.mChckbxDrawCursor.isSelected());
				}
			}
		});
		gbc_chckbxDisplayCurvSampled = new GridBagConstraints();
		gbc_chckbxDisplayCurvSampled.gridx = 0;
		gbc_chckbxDisplayCurvSampled.gridy = 2;
		add(mChckbxDrawCursor, gbc_chckbxDisplayCurvSampled);

	}
	
	/**
	 * indexOf compares with equals, so adding an equal listener twice still leaves a single entry
	 * and one call per toggle.
	 */
	public void addListener(IPnlPlotOptions listener){
		if (mListeners.indexOf(listener) == -1){
			mListeners.add(listener);
		}
	}
	
	public void removeListener(IPnlPlotOptions listener){
		mListeners.remove(listener);
	}
	
	public boolean isDrawLineSelected () {
		return mChckbxDrawLine.isSelected();
	}
	
	public boolean isDrawPointsSelected () {
		return mChckbxDrawPoints.isSelected();
	}
	
	public boolean isDrawCursorSelected () {
		return mChckbxDrawCursor.isSelected();
	}

}
