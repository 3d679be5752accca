/*
 * Tree node for one battery (Dam) inside a string. It wraps a PnlDam created for a uid and listens
 * to it. Changes to the uid, installation date, battery index and Ri max are relayed to the tree
 * owner, and the battery model list is fetched from the owner. Each instance is recorded in a
 * static list, so reset can clear the components of all panels and forget the nodes together. Its
 * context menu offers removal.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.common.lib.DataConvert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class NodeDam  extends Node implements PnlDam.IPnlDam
{
	private static final long serialVersionUID = -4351954073859689434L;
	/**
	 * Shared by all NodeDam objects: each constructor adds to it, and only reset empties it.
	 */
	private static List<NodeDam> sInstances = new ArrayList<NodeDam>();	
	JPopupMenu mPopupMenu;

	public NodeDam(INode listener, long aUid)
	{
		super(listener, new PnlDam(aUid));
		sInstances.add(this);
		
		((PnlDam)mPnl).addListener(this);
	}
	
	public void clearComponents()
	{
		((PnlDam)mPnl).clearComponents();
	}
	
	/**
	 * Clears every recorded panel first and then drops the list, so nodes created afterwards start
	 * a fresh list.
	 */
	public static void reset()
	{
		for (NodeDam node : sInstances)
			node.clearComponents();
		sInstances.clear();
	}
	
	public JPopupMenu getPopupMenu()
	{
		if (mPopupMenu == null)
		{
			mPopupMenu = new JPopupMenu();
			JMenuItem menuItem = new JMenuItem("Remove");
	        menuItem.addActionListener(new ActionListener()
	        {  
	            public void actionPerformed(ActionEvent e)
	            {
	         	  onPopupMenuRemove();
	            }  
	        });  
	        mPopupMenu.add(menuItem);
		}
		return mPopupMenu;
	}
	
    public void onPopupMenuRemove()
    {
		if (mListener != null)
			mListener.onPopupMenuRemoveDam(this);
    }

	public void setCfg(CfgDam aCfg)
	{
		((PnlDam)mPnl).setCfg(aCfg);
	}
	
	public CfgDam getCfg()
	{
		return ((PnlDam)mPnl).getCfg();
	}
	
	public void updateBatteries()
	{
		((PnlDam)mPnl).updateBatteries();
	}
	
  	public void setBatteryInstallationDate(Date aDate)
  	{
  		((PnlDam)mPnl).setBatteryInstallationDate(aDate);
  	}

  	public void setBatteryIndex(int aIdx)
  	{
  		((PnlDam)mPnl).setBatteryIndex(aIdx);
  	}
  	
  	public void setMaxRi(int value)
  	{
  		((PnlDam)mPnl).setMaxRi(value);
  	}
  	
    public String toString()
    {
   	    String iconPath = this.getClass().getResource("/com/ixnorel/bm4/resources/images/battery-b.png").toString();
        // The number comes from the owner's 0-based position: index 0 gives "#1: " followed by the
        // panel name.
        return DataConvert.getHtmlIconWithTextOrizontal(iconPath,"#" + (mListener.getPositionIndex(this) + 1) + ": " + mPnl.getName());
        
    }

	@Override
	public void onUidChanged()
	{
		// A uid change asks the owner to reload this node.
		if (mListener != null)
			mListener.onReload(this);
	}

	@Override
	public void onBatteryInstallationDateChanged(Date aDate)
	{
		if (mListener != null)
			mListener.onDamBatteryInstallationDateChanged(aDate);
	}

	@Override
	public void onDamBatteryIndexChanged(int aIdx)
	{
		if (mListener != null)
			mListener.onDamBatteryIndexChanged(aIdx);
	}

	@Override
	public void onDamRiMaxChanged(int value)
	{
		if (mListener != null)
			mListener.onDamRiMaxChanged(value);
	}

	@Override
	public CfgBattery[] getBatteries()
	{
		// Without a listener, no battery models are available, so null is returned.
		if (mListener != null)
			return mListener.getBatteries();
		else
			return null;
	}
}
