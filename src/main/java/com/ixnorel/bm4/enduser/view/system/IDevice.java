package com.ixnorel.bm4.enduser.view.system;

import javax.swing.tree.TreeNode;

/**
 * Listener of the device panels (PnlCu, PnlString, PnlDam) of the system tree. PnlSystem
 * implements it: the panels ask it to redraw their tree node, to run the tree and update commands
 * of their popup menus, and to show the same tab in every panel.
 */
public interface IDevice {

	/** The panel's state (icon or label) changed: its tree node must be drawn again. */
	void onRedrawNode(TreeNode node);

	void onCollapseall();

	void onExpandAll();

	/** Updates the firmware of every IDAM and then of every DAM. */
	void onUpdateAll();

	/** Updates the firmware of the IDAM with this UID and of every later one. */
	void onUpdateAllIdamFrom(long uid);

	/** Updates the firmware of the DAM with this UID and of every later one. */
	void onUpdateAllDamFrom(long uid);

	void onUpdateWebserverFiles();

	/** True while a CU is connected. */
	boolean isConnected();

	/** True while a firmware update runs; the panels then disable their update commands. */
	boolean isUpdateInProgress();

	void setUpdateUpdateInProgress(boolean state);

	/** The panel's tab changed to index: every panel shows the same tab. */
	void onTabbedPaneViewChanged(int index);
}
