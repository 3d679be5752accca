/*
 * Tree node for a CU. It wraps a PnlCu built from the given Cu and forwards the configuration, the
 * name and the string and Dam counts to that panel. Its context menu has one item, which asks the
 * tree owner to add a string under this node.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.CfgCu;
import com.ixnorel.common.lib.DataConvert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class NodeCu extends Node
{
	private static final long serialVersionUID = -3317569138062648100L;
	JPopupMenu mPopupMenu;
	
	public NodeCu(Cu aCu, INode listener)
	{
		super(listener, new PnlCu(aCu));
	}


	public JPopupMenu getPopupMenu()
	{
		// The menu is built on the first request and then reused, so the action listener is
		// attached only once.
		if (mPopupMenu == null)
		{
			mPopupMenu = new JPopupMenu();
			JMenuItem menuItem = new JMenuItem("Add string");
	        menuItem.addActionListener(new ActionListener()
	        {  
	            public void actionPerformed(ActionEvent e)
	            {
	         	  onPopupMenuAddString();
	            }  
	        });  
	        mPopupMenu.add(menuItem);
		}
		return mPopupMenu;
	}

    public void onPopupMenuAddString()
    {
    	// With no listener set, the request is silently ignored.
    	if (mListener != null)
    		mListener.onPopupMenuAddString(this);
    }

	public void setCfg(CfgCu aCfg)
	{
		((PnlCu)mPnl).setCfg(aCfg);
	}
	
	public CfgCu getCfg()
	{
		return ((PnlCu)mPnl).getCfg();
	}
	
	public void updateStringCount(int aCount)
	{
		((PnlCu)mPnl).updateStringCount(aCount);
	}
	
	public void updateDamCount(int aCount)
	{
		((PnlCu)mPnl).updateDamCount(aCount);
	}

	public void setName(String aName)
	{
		// Does nothing when no panel is set.
		if (mPnl == null)
			return;
		
		((PnlCu)mPnl).setName(aName);
	}

    public String toString()
    {
   	    String iconPath = this.getClass().getResource("/com/ixnorel/bm4/resources/images/cu-b.png").toString();
        // The label uses the name held by the panel, so a panel named A shows as "CU A" beside the
        // icon.
        return DataConvert.getHtmlIconWithTextOrizontal(iconPath,"CU " + mPnl.getName());
    }
}
