/*
 * Tree node for the battery model list. It owns a PnlBatteries panel, passes arrays of battery
 * configurations to and from it, and listens to that panel so each battery change is relayed to
 * the tree owner.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.common.lib.DataConvert;

import javax.swing.JPopupMenu;

public class NodeBatteries extends Node implements PnlBatteries.IPnlBatteries
{
	
	private static final long serialVersionUID = -4345912887044067907L;
	JPopupMenu mPopupMenu;
	
	public NodeBatteries(INode listener)
	{
		super(listener, new PnlBatteries());
		
		((PnlBatteries)mPnl).addListener(this);
	}
	
	public void setCfg(CfgBattery[] aCfg)
	{
		((PnlBatteries)mPnl).setCfg(aCfg);
	}
	
	public CfgBattery[] getCfg()
	{
		return ((PnlBatteries)mPnl).getCfg();
	}
	
	@Override
	public JPopupMenu getPopupMenu()
	{
		// Returning null means this node offers no context menu.
		return null;
	}
	
    public String toString()
    {
   	    String iconPath = this.getClass().getResource("/com/ixnorel/bm4/resources/images/battery-b.png").toString();
        return DataConvert.getHtmlIconWithTextOrizontal(iconPath,"Battery models");
    }

	/**
	 * Appell automatique sur chnagement de config battery 
	 */
	@Override
	public void onBatteryChanged()
	{
		// If no listener is set yet, the change is dropped.
		if (mListener != null)
			mListener.onBatteryChanged();
	}
}
