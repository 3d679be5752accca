/*
 * Tree node for SMS notification settings. It wraps a PnlSms, passes arrays of CfgSms to and from
 * that panel, and shows a fixed label with an icon.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgSms;
import com.ixnorel.common.lib.DataConvert;

import javax.swing.JPopupMenu;

public class NodeSms extends Node
{
	private static final long serialVersionUID = -7679327200300763814L;

	public NodeSms(INode listener)
	{
		super(listener, new PnlSms());
	}

	public void setCfg(CfgSms[] aCfg)
	{
		((PnlSms)mPnl).setCfg(aCfg);
	}
	
	public CfgSms[] getCfg()
	{
		return ((PnlSms)mPnl).getCfg();
	}
	
	@Override
	public JPopupMenu getPopupMenu()
	{
		// Returning null means this node offers no context menu.
		return null;
	}
	
    public String toString()
    {
   	    String iconPath = this.getClass().getResource("/com/ixnorel/bm4/resources/images/sms-b.png").toString();
        return DataConvert.getHtmlIconWithTextOrizontal(iconPath,"SMS notification");
    }
}
