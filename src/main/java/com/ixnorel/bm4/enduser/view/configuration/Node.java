package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgBattery;

import java.io.Serializable;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node whose user object is its own editing panel. Subclasses cast mPnl to their concrete
 * panel type, so the panel given to super must be that type.
 */
public abstract class Node extends DefaultMutableTreeNode implements Serializable
{
	private static final long serialVersionUID = 2070233227506663726L;
	INode mListener = null;
	protected JPanel mPnl;
	
	public void setListener(INode l)
	{
		mListener = l;
	}

	public Node(INode l, JPanel pnl)
	{
		super(pnl);	
		
		mListener = l;
		mPnl = pnl;
	}

	public abstract JPopupMenu getPopupMenu();
	
	public JPanel getPanel()
	{
		return mPnl;
	}
	
	/**
	 * Callbacks from nodes to the tree owner. getPositionIndex provides the 0-based position
	 * behind the "#n" label shown on string and battery nodes (n is the position plus 1).
	 */
	public interface INode
	{
		void onPopupMenuRemoveString(NodeString strNode);
		void onPopupMenuRemoveDam(NodeDam damNode);
		void onPopupMenuAddString(NodeCu node);
		void onPopupMenuAddDam(NodeString node);
		void onReload(Node node);
		void onDamBatteryInstallationDateChanged(Date date);
		void onDamBatteryIndexChanged(int index);
		void onDamRiMaxChanged(int value);
		void onBatteryChanged();
		
		int getPositionIndex(Node node);
		CfgBattery[] getBatteries();
	}
}
