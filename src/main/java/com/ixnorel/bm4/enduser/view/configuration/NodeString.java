/*
 * Tree node for one string under a CU. It wraps a PnlString created for a uid and listens to it. A
 * uid change is reported to the tree owner as a reload, and the battery model list is fetched from
 * the owner. Its context menu asks the owner to add a battery under this string or to remove the
 * string. The default battery index, installation date and Ri max are read from the panel. Each
 * instance goes into a static list that reset uses to clear all panels at once.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.bm4.enduser.model.CfgString;
import com.ixnorel.common.lib.DataConvert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class NodeString extends Node implements PnlString.IPnlString
{
	private static final long serialVersionUID = 508831962500963862L;
	/**
	 * Shared by all NodeString objects: each constructor adds to it, and only reset empties it.
	 */
	private static List<NodeString> sInstances = new ArrayList<NodeString>();	
	JPopupMenu mPopupMenu;
	
	public NodeString(INode listener, long aUid)
	{
		super(listener, new PnlString(aUid));
		sInstances.add(this);
		
		((PnlString)mPnl).addListener(this);
	}

	public void clearComponents()
	{
		((PnlString)mPnl).clearComponents();
	}
	
	public static void reset()
	{
		for (NodeString node : sInstances)
			node.clearComponents();
		sInstances.clear();
	}
	
	public JPopupMenu getPopupMenu()
	{
		// Built once, on the first request. The items are added in this order, so "Add battery"
		// appears above "Remove string".
		if (mPopupMenu == null)
		{
			mPopupMenu = new JPopupMenu();
			JMenuItem menuItem = new JMenuItem("Add battery");
	        menuItem.addActionListener(new ActionListener()
	        {  
	            public void actionPerformed(ActionEvent e)
	            {
	         	  onPopupMenuAddDam();
	            }  
	        });  
	        mPopupMenu.add(menuItem);
	        
			menuItem = new JMenuItem("Remove string");
	        menuItem.addActionListener(new ActionListener()
	        {  
	            public void actionPerformed(ActionEvent e)
	            {
	         	  onPopupMenuRemoveString();
	            }  
	        });  
	        mPopupMenu.add(menuItem);
		}
		return mPopupMenu;
	}

    public void onPopupMenuAddDam()
    {
    	// Ignored when no listener is set.
    	if (mListener != null)
    		mListener.onPopupMenuAddDam(this);
    }

    public void onPopupMenuRemoveString()
    {
    	if (mListener != null)
    		mListener.onPopupMenuRemoveString(this);
    }

	public void setCfg(CfgString aCfg)
	{
		((PnlString)mPnl).setCfg(aCfg);
	}
	
	public CfgString getCfg()
	{
		return ((PnlString)mPnl).getCfg();
	}
	
	public void updateBatteries()
	{
		((PnlString)mPnl).updateBatteries();
	}
	
    public String toString()
    {
   	    String iconPath = this.getClass().getResource("/com/ixnorel/bm4/resources/images/string-b.png").toString();
        // A position index of 2 from the owner gives the label "#3: " followed by the panel name.
        return DataConvert.getHtmlIconWithTextOrizontal(iconPath,"#" + (mListener.getPositionIndex(this) + 1) + ": " + mPnl.getName());
    }
    
	@Override
	public void onUidChanged()
	{
		if (mListener != null)
			mListener.onReload(this);
	}

	@Override
	public CfgBattery[] getBatteries()
	{
		if (mListener != null)
			return mListener.getBatteries();
		else
			return null;
	}
	
	public int getDefaultBatteryIndex()
	{
		return ((PnlString)mPnl).getDefaultBatteryIndex();
	}

	public Date getDefaultBatteryInstallationDate()
	{
		return ((PnlString)mPnl).getDefaultBatteryInstallationDate();
	}

	public int getDefaultRiMax()
	{
		return ((PnlString)mPnl).getDefaultRiMax();
	}
}
