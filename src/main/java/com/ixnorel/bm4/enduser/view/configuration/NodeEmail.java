/*
 * Tree node for e-mail notification settings. It wraps a PnlEmail, passes arrays of CfgEmail to
 * and from that panel, and shows a fixed label with an icon.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgEmail;
import com.ixnorel.common.lib.DataConvert;

import javax.swing.JPopupMenu;

public class NodeEmail extends Node
{
	private static final long serialVersionUID = -7679327200300763814L;

	public NodeEmail(INode listener)
	{
		super(listener, new PnlEmail());
	}

	public void setCfg(CfgEmail[] aCfg)
	{
		((PnlEmail)mPnl).setCfg(aCfg);
	}
	
	public CfgEmail[] getCfg()
	{
		return ((PnlEmail)mPnl).getCfg();
	}
	
	@Override
	public JPopupMenu getPopupMenu()
	{
		// Returning null means this node offers no context menu.
		return null;
	}
	
    public String toString()
    {
   	    String iconPath = this.getClass().getResource("/com/ixnorel/bm4/resources/images/email-b.png").toString();
        return DataConvert.getHtmlIconWithTextOrizontal(iconPath,"E-Mail notification");
    }
}
