/*
 * Builds the tree node for one battery string in the configuration view, wrapping a PnlString
 * panel that holds the string's settings and forwarding panel data and popup-menu actions. Each
 * constructed node is recorded in a static list until reset() clears the components of every
 * recorded panel and empties the list. Menu actions and panel change notifications go to the
 * Node.INode listener, passing this node so the listener knows which string is meant. The node's
 * label comes from the string name, or from the listener's position index when no name is set.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.bm4.enduser.model.CfgString;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.Icons;
import com.ixnorel.common.lib.DataConvert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class NodeString extends Node implements PnlString.IPnlString {
  private static final long serialVersionUID = 508831962500963862L;

  JPopupMenu mPopupMenu;

  /**
   * Every NodeString built since the last reset(); shared by all instances so reset() can reach
   * each panel.
   */
  private static List<NodeString> sInstances = new ArrayList<>();

  public NodeString(Node.INode listener, long uid) {
    super(listener, new PnlString(uid));
    // Registered before the panel listener is attached, so even a node whose panel later fails is
    // still cleared by reset().
    sInstances.add(this);
    ((PnlString) mPnl).addListener(this);
  }

  public void clearComponents() {
    ((PnlString) mPnl).clearComponents();
  }

  /**
   * Clears each recorded panel and then empties the list, so a node built after a reset is not
   * cleared by an earlier batch.
   */
  public static void reset() {
    for (NodeString instance : sInstances) {
      instance.clearComponents();
    }
    sInstances.clear();
  }

  @Override
  public JPopupMenu getPopupMenu() {
    // The menu is built once and cached, so later calls return the same items.
    if (mPopupMenu == null) {
      mPopupMenu = new JPopupMenu();

      JMenuItem itemAddBattery = new JMenuItem("Add battery");
      itemAddBattery.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          onPopupMenuAddDam();
        }
      });
      mPopupMenu.add(itemAddBattery);

      JMenuItem itemRemoveString = new JMenuItem("Remove string");
      itemRemoveString.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          onPopupMenuRemoveString();
        }
      });
      mPopupMenu.add(itemRemoveString);

      JMenuItem itemMoveUp = new JMenuItem("Move up");
      itemMoveUp.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          onPopupMenuMoveUp();
        }
      });
      mPopupMenu.add(itemMoveUp);

      JMenuItem itemMoveDown = new JMenuItem("Move down");
      itemMoveDown.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          onPopupMenuMoveDown();
        }
      });
      mPopupMenu.add(itemMoveDown);

      // Developer mode is checked only when the menu is first built; changing it afterwards does
      // not add or remove this item for an existing node.
      if (CfgSw.isDevelopperMode()) {
        JMenuItem itemRemoveAllBatteries = new JMenuItem("Remove all batteries");
        itemRemoveAllBatteries.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            onRemoveAllBatteries();
          }
        });
        mPopupMenu.add(itemRemoveAllBatteries);
      }

    }
    return mPopupMenu;
  }

  /**
   * Triggered by the "Add battery" item; it does nothing when no listener is set.
   */
  public void onPopupMenuAddDam() {
    if (mListener != null) {
      mListener.onPopupMenuAddDam(this);
    }
  }

  public void onRemoveAllBatteries() {
    if (mListener != null) {
      mListener.onRemoveAllBatteries(this);
    }
  }

  public void onPopupMenuRemoveString() {
    if (mListener != null) {
      mListener.onPopupMenuRemoveString(this);
    }
  }

  public void onPopupMenuMoveUp() {
    if (mListener != null) {
      mListener.onPopupMenuMoveUp(this);
    }
  }

  public void onPopupMenuMoveDown() {
    if (mListener != null) {
      mListener.onPopupMenuMoveDown(this);
    }
  }

  public void setCfg(CfgString cfg) {
    ((PnlString) mPnl).setCfg(cfg);
  }

  public CfgString getCfg() {
    return ((PnlString) mPnl).getCfg();
  }

  public void setStringName(String name) {
    ((PnlString) mPnl).setStringName(name);
  }

  public String getStringName() {
    return ((PnlString) mPnl).getStringName();
  }

  public void updateBatteries() {
    ((PnlString) mPnl).updateBatteries();
  }

  @Override
  public String toString() {

    String name = getStringName();
    // A null or empty name falls back to the one-based position from the listener, e.g. index 0
    // gives "String #1".
    if (name == null) {
      name = new StringBuilder("String #").append(mListener.getPositionIndex(this) + 1).toString();
    } else if (name.length() == 0) {
      name = new StringBuilder("String #").append(mListener.getPositionIndex(this) + 1).toString();
    }

    // The label is the name followed by the panel's name in brackets, e.g. "String #1 [P] ",
    // rendered next to the string icon as HTML.
    return DataConvert.getHtmlIconWithTextOrizontal(Icons.PATH_STRING_B,
        new StringBuilder(name).append(" [").append(mPnl.getName()).append("] ").toString());

  }

  /**
   * Called by the string panel to notify that UID or name changed, so the node gets reloaded.
   */
  @Override
  public void onUidOrNameChanged() {
    if (mListener != null) {
      mListener.onReload(this);
    }
  }

  @Override
  public CfgBattery[] getBatteries() {
    // Stays null when there is no listener, so callers must handle a null array.
    CfgBattery[] batteries = null;
    if (mListener != null) {
      batteries = mListener.getBatteries();
    }
    return batteries;
  }

  public int getDefaultBatteryIndex() {
    return ((PnlString) mPnl).getDefaultBatteryIndex();
  }

  public Date getDefaultBatteryInstallationDate() {
    return ((PnlString) mPnl).getDefaultBatteryInstallationDate();
  }

  public int getDefaultRiMax() {
    return ((PnlString) mPnl).getDefaultRiMax();
  }
}
