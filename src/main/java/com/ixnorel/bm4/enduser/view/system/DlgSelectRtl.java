/*
 * Registers the dialog as a listener on the Cu controller, asks it for the bm-dam status, and
 * builds the tree of RTL checkboxes only when onBmDamStatusGetFinished arrives. The tree has a CU
 * label as root, one checkbox per string, and under each string the DAMs whose configured string
 * index matches it. Every checkbox change listener writes into the working copy
 * mStatusBmDamRtlEnabled, and OK sends that copy to the controller with bmDamRtlEnabledSet. Both
 * OK and closing the window go through disposeDialog, which unregisters the listener.
 */
package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.CfgCu;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.Icons;
import com.ixnorel.bm4.enduser.model.StatusBmDam;
import com.ixnorel.bm4.enduser.model.StatusBmDamAlarmDisabled;
import com.ixnorel.bm4.enduser.model.StatusBmDamRtlEnabled;
import com.ixnorel.bm4.enduser.model.StatusDam;
import com.ixnorel.bm4.enduser.model.StatusIdam;
import com.ixnorel.common.lib.DataConvert;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Dialog that lets the user choose which strings and DAM devices have RTL enabled.
 */
public class DlgSelectRtl extends javax.swing.JDialog implements Cu.IBmDamStatus {
	private static final long serialVersionUID = -6000736568777482572L;

	/**
	 * Controller used to fetch config and status and to send the result; the dialog registers with
	 * it in the constructor and unregisters in disposeDialog.
	 */
	private final Cu mCu;
	
	JTree mTree;

	/**
	 * Working copy of the RTL flags that the checkboxes edit. It is replaced twice: in
	 * initComponents by a clone of the controller's cached status, then by a clone of the fetched
	 * status if the request succeeds. Nothing is sent until OK.
	 */
	private StatusBmDamRtlEnabled mStatusBmDamRtlEnabled = new StatusBmDamRtlEnabled();
		
	/**
	 * Tree node component that offers a context menu.
	 */
	public interface IPopupMenu {
		public JPopupMenu getPopupMenu();
	}
	
	/**
	 * User object of the root node, so that a right click on the root can show the CU menu through
	 * IPopupMenu.
	 */
	public class LabelWithPopup extends JLabel implements IPopupMenu {
		private static final long serialVersionUID = 4631297046147821443L;

		
		private JPopupMenu mPopupMenu;

		public LabelWithPopup(String name) {
			super(name);
		}
		
		public void setPopupMenu(JPopupMenu popupMenu) {
			mPopupMenu = popupMenu;
		}

		@Override
		public JPopupMenu getPopupMenu() {
			return mPopupMenu;
		}
	}

	/**
	 * User object of the string nodes. DAM nodes use a plain JCheckBox instead, so they have no
	 * context menu.
	 */
	public class CheckBoxWithPopup extends JCheckBox implements IPopupMenu {
		private static final long serialVersionUID = 4631297046147821443L;

		
		private JPopupMenu mPopupMenu;

		public CheckBoxWithPopup(String name) {
			super(name);
		}
		
		public void setPopupMenu(JPopupMenu popupMenu) {
			mPopupMenu = popupMenu;
		}

		@Override
		public JPopupMenu getPopupMenu() {
			return mPopupMenu;
		}
	}

	/**
	 * The listener is registered before bmDamStatusGet so the finished callback cannot be missed.
	 * initComponents runs first because it seeds the working copy that buildTree falls back on
	 * when the request fails.
	 */
	public DlgSelectRtl(java.awt.Component parent, Cu cu) {
		mCu = cu;
		mCu.addListenerBmDamStatus(this);
		initComponents();
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setModalityType(ModalityType.APPLICATION_MODAL);
		setTitle("Select RTL devices");
		List<Image> icons = new ArrayList<Image>();
		icons.add(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/com/ixnorel/bm4/resources/images/rtl-enabled.png")));
		setIconImages(icons);
		// With DISPOSE_ON_CLOSE, closing the window fires windowClosed, which unregisters the
		// listener.
		addWindowListener(new WindowAdapter() {
	        @Override
	        public void windowClosed(WindowEvent e) {
				disposeDialog();
	        }
		});
		setMinimumSize(new Dimension(300, 300));
		setSize(new Dimension(300, 600));
		setLocationRelativeTo(parent);
		// the tree is built once the status request completes
		mCu.bmDamStatusGet();
	}

	
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0, 0};
		// The middle column takes all extra width, which pushes OK into the right column; row 0
		// takes all extra height for the tree.
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		getContentPane().setLayout(gridBagLayout);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.gridwidth = 3;
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 0;
		getContentPane().add(scrollPane, gbc_scrollPane);
		
		mTree = new JTree();
		scrollPane.setViewportView(mTree);
		
		DefaultTreeCellRenderer treeRenderer = new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 4677622868128730311L;

			// nodes hold their own Swing component as user object, render that directly
		    @Override
		    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
		            boolean expanded, boolean leaf, int row, boolean hasFocus) {
		        System.out.println("getTreeCellRendererComponent, value="+value);
		        try {
				    DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
					Component component = (Component) node.getUserObject();
					component.setEnabled(false);
					component.setEnabled(true);
					return component;
				} catch (Exception e) {
					return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
				}
		    }
		};

		// Uses the node's own component as its editor, so clicks reach the real checkbox.
		DefaultTreeCellEditor treeEditor = new DefaultTreeCellEditor(mTree, treeRenderer) {
			
			Component mComponent;
			DefaultMutableTreeNode mNode;

			@Override
			public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
			        System.out.println("getTreeCellEditorComponent, value="+value);
			        try {
					    mNode = (DefaultMutableTreeNode) value;
						mComponent = (Component) mNode.getUserObject();
						return mComponent;
					} catch (Exception e) {
						return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
					}
			    }

			// Returning the same component makes DefaultTreeModel.valueForPathChanged store that
			// component back as the user object when editing stops, so the node keeps its
			// checkbox.
			@Override
			public Object getCellEditorValue() {
				System.out.println("getCellEditorValue");
				if (mComponent != null)
					return mComponent;
				return super.getCellEditorValue();
			}

			// Editing starts only for a mouse event over an enabled component. Non-mouse events, a
			// null path or a non-Component user object throw and yield false.
			@Override
			public boolean isCellEditable(EventObject event) {
				System.out.println("isCellEditable, event="+event);
				try {
					TreePath treePath = tree.getPathForLocation(((MouseEvent)event).getX(), ((MouseEvent)event).getY());
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
					Component component = (Component) node.getUserObject();
			        return component.isEnabled();
				} catch (Exception e) {
			        return false;
				}
			}

			// Selection changes are ignored; the tree has no real selection model.
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				System.out.println("valueChanged, event="+e);
			}
		};
		
		treeRenderer.setLeafIcon(null);
		treeRenderer.setClosedIcon(null);
		treeRenderer.setOpenIcon(null);
		mTree.setCellRenderer(treeRenderer);
		mTree.setCellEditor(treeEditor);
		mTree.setBorder(null);
		mTree.setEditable(true);
		mTree.setShowsRootHandles(true);
		// JTree substitutes an empty selection model for null, so rows can never be selected.
		mTree.setSelectionModel(null);
		mTree.addMouseListener(new MouseAdapter() {
			@Override
		    public void mousePressed(MouseEvent e) {
		        System.out.println("mousePressed, event="+e);
	            // The popup trigger is checked on both press and release because platforms differ
	            // on which of the two events carries it.
	            if (e.isPopupTrigger())
					showMenu(e);  
	        }
			
			@Override
	        public void mouseReleased(MouseEvent e) {
				// toggling editable ends any editing in progress
				mTree.setEditable(false);
				mTree.setEditable(true);
		        System.out.println("mouseReleased, event="+e);
	            if (e.isPopupTrigger())
					showMenu(e);  
	            else {
			        TreePath tp = mTree.getPathForLocation(e.getX(), e.getY());
			        if (tp == null)
			        	return;
	            }
	        }
			
			@Override
	        public void mouseClicked(MouseEvent e) {
		        System.out.println("mouseClicked, event="+e);
	        }
	        
	        // A DAM node's user object is a plain JCheckBox, so the cast to IPopupMenu throws; the
	        // empty catch turns that into "no menu". A node whose menu was never set returns null
	        // and also shows nothing.
	        private void showMenu(MouseEvent e) {
	        	try {
				    TreePath treePath = mTree.getPathForLocation(e.getX(), e.getY());
				    if (treePath == null)
				    	return;
				    DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
				    if (node == null)
				    	return;
				    IPopupMenu iPopup = (IPopupMenu) node.getUserObject();
				    if (iPopup == null)
				    	return;
					JPopupMenu popup = iPopup.getPopupMenu();
					if (popup == null)
						return;
					popup.show(e.getComponent(), e.getX(), e.getY());
				} catch (Exception e1) {
				}
	        }
		});

		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent event) {
				// Sends the edited copy, then hides the dialog and unregisters the listener.
				mCu.bmDamRtlEnabledSet(mStatusBmDamRtlEnabled);
				disposeDialog();
			}
		});
		GridBagConstraints gbc_btnOk = new GridBagConstraints();
		gbc_btnOk.gridx = 2;
		gbc_btnOk.gridy = 1;
		getContentPane().add(btnOk, gbc_btnOk);
		
		// Seeds the working copy from the controller's cached status so a failed fetch still shows
		// the last known flags. The tree stays hidden until buildTree fills it.
		mStatusBmDamRtlEnabled = mCu.getStatusBmDamRtlEnabled().clone();
		mTree.setVisible(false);
	}

	/**
	 * Strings are capped at 64 and DAMs at 1024. Each string scans every configured DAM for a
	 * matching string index. The menu actions call setSelected on the checkboxes, which fires
	 * their change listeners; those listeners are what update the working copy.
	 */
	private void buildTree() {
	    LabelWithPopup labelCu = new LabelWithPopup(DataConvert.getHtmlIconWithTextOrizontal(Icons.PATH_CU_B, "CU"));
	    DefaultMutableTreeNode nodeCu = new DefaultMutableTreeNode(labelCu);
		JPopupMenu menuCu = new JPopupMenu();
		JMenuItem menuItemSelectAll = new JMenuItem("Select all devices");
		menuItemSelectAll.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				// Selects each string checkbox and then every DAM checkbox under it, walking the
				// tree model.
				for (int i=0; i<mTree.getModel().getChildCount(nodeCu); i++) {
					DefaultMutableTreeNode nodeStringCu = (DefaultMutableTreeNode) mTree.getModel().getChild(nodeCu, i);
	                ((JCheckBox)nodeStringCu.getUserObject()).setSelected(true);
	                for (int j=0; j<mTree.getModel().getChildCount(nodeStringCu); j++) {
	                	DefaultMutableTreeNode dam = (DefaultMutableTreeNode) mTree.getModel().getChild(nodeStringCu, j);
	                	((JCheckBox)dam.getUserObject()).setSelected(true);
					}
				}
			}
		});
		menuCu.add(menuItemSelectAll);
		JMenuItem menuItemUnselectAll = new JMenuItem("Unselect all devices");
		menuItemUnselectAll.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				for (int i=0; i<mTree.getModel().getChildCount(nodeCu); i++) {
					DefaultMutableTreeNode nodeStringCu = (DefaultMutableTreeNode) mTree.getModel().getChild(nodeCu, i);
	                ((JCheckBox)nodeStringCu.getUserObject()).setSelected(false);
	                for (int j=0; j<mTree.getModel().getChildCount(nodeStringCu); j++) {
	                	DefaultMutableTreeNode dam = (DefaultMutableTreeNode) mTree.getModel().getChild(nodeStringCu, j);
	                	((JCheckBox)dam.getUserObject()).setSelected(false);
					}
				}
			}
		});
		menuCu.add(menuItemUnselectAll);
	    labelCu.setPopupMenu(menuCu);
	    mTree.setModel(new DefaultTreeModel(nodeCu));
		CfgSystem cfgSystem = mCu.getConfig();
		CfgCu cfgCu = cfgSystem.getCu();
		// handleString is a final copy of the loop index so the listener can capture it.
		for (int iString = 0; iString < cfgCu.getStringCount() && iString < 64; iString++) {
			final int handleString = iString;
			CheckBoxWithPopup checkBoxString = 
					new CheckBoxWithPopup(
							DataConvert.getHtmlIconWithTextOrizontal(Icons.PATH_STRING_B, mCu.getConfig().getStringShortName(iString)));
			
			checkBoxString.setSelected(mStatusBmDamRtlEnabled.getIdamRtlEnabled(iString));
			final DefaultMutableTreeNode nodeString = new DefaultMutableTreeNode(checkBoxString);
			nodeCu.add(nodeString);
			checkBoxString.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// stateChanged also fires on rollover and press, when selection does not
					// change. The comparison skips those events, and nodeChanged repaints the row.
					if (mStatusBmDamRtlEnabled.getIdamRtlEnabled(handleString) != checkBoxString.isSelected()) {
						System.out.println("IDAM[" + handleString + "] Rtl enable=" + checkBoxString.isSelected());
						mStatusBmDamRtlEnabled.setIdamRtlEnabled(handleString, checkBoxString.isSelected());
						((DefaultTreeModel)mTree.getModel()).nodeChanged(nodeString);
					}
				}
			});
			JPopupMenu menuStringPopup = new JPopupMenu();
			JMenuItem menuItemSelectAllInString = new JMenuItem("Select all DAM in string");
			menuItemSelectAllInString.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
					for (int i=0; i<mTree.getModel().getChildCount(nodeString); i++) {
						DefaultMutableTreeNode child = (DefaultMutableTreeNode) mTree.getModel().getChild(nodeString, i);
		                ((JCheckBox)child.getUserObject()).setSelected(true);
					}
				}
			});
			menuStringPopup.add(menuItemSelectAllInString);
			JMenuItem menuItemUnselectAllInString = new JMenuItem("Unselect all DAM in string");
			menuItemUnselectAllInString.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
					for (int i=0; i<mTree.getModel().getChildCount(nodeString); i++) {
						DefaultMutableTreeNode child = (DefaultMutableTreeNode) mTree.getModel().getChild(nodeString, i);
		                ((JCheckBox)child.getUserObject()).setSelected(false);
					}
				}
			});
			menuStringPopup.add(menuItemUnselectAllInString);
			checkBoxString.setPopupMenu(menuStringPopup);
			
			// add the DAMs that belong to this string
			for (int iDam = 0; iDam < cfgCu.getDamCount() && iDam < 1024; iDam++) {
				// The DAM index iDam is the same index used for the DAM RTL flag.
				CfgDam cfgDam = cfgSystem.getDams()[iDam];
				if (cfgDam.getStringIndex() == iString) {
					final int handleDam = iDam; 
					String strDam = 
							String.format("Bat #%d.%d", iString+1, nodeString.getChildCount()+1);
					JCheckBox checkBoxDam = 
							new JCheckBox(
									DataConvert.getHtmlIconWithTextOrizontal(Icons.PATH_BAT_B, strDam));
					checkBoxDam.setSelected(mStatusBmDamRtlEnabled.getDamRtlEnabled(iDam));
					final DefaultMutableTreeNode nodeDam = new DefaultMutableTreeNode(checkBoxDam);
					nodeString.add(nodeDam);
					checkBoxDam.addChangeListener(new ChangeListener() {
						@Override
						public void stateChanged(ChangeEvent e) {
							// Same filter as the string listener, applied to this DAM's flag.
							if (mStatusBmDamRtlEnabled.getDamRtlEnabled(handleDam) != checkBoxDam.isSelected()) {
								System.out.println("DAM[" + handleDam + "] Rtl enable=" + checkBoxDam.isSelected());
								mStatusBmDamRtlEnabled.setDamRtlEnabled(handleDam, checkBoxDam.isSelected());
								((DefaultTreeModel)mTree.getModel()).nodeChanged(nodeDam);
							}
						}
					});
				}
			}
		}
		
		// getRowCount grows as rows expand, so the loop also reaches the string rows revealed by
		// expanding the root. For example, with 1 row and 3 strings: expanding row 0 makes 4 rows,
		// and the loop goes on to expand rows 1 to 3.
		for (int i=0; i<mTree.getRowCount(); i++) {
			mTree.expandRow(i);
		}
		
		mTree.setVisible(true);
	}


	/**
	 * Called from OK and from windowClosed. It only hides the dialog and removes the listener.
	 */
	private void disposeDialog() {
		setVisible(false);
		mCu.removeListenerBmDamStatus(this);
	}

	/**
	 * The remaining Cu.IBmDamStatus callbacks are not used by this dialog and do nothing.
	 */
	@Override
	public void onBmDamStatusGetStart() {
	}


	@Override
	public void onBmDamStatusGetFinished(ComPacket.RESULT error, StatusBmDam status) {
		if (error == ComPacket.RESULT.SUCCESS) {
			mStatusBmDamRtlEnabled = status.getRtlEnabled().clone();
		}
		buildTree();
	}
	
	
	@Override
	public void onBmDamSetRtlEnabledFinished(StatusBmDamRtlEnabled status) {
	}
	
	
	@Override
	public void onBmDamSetAlarmDisabledFinished(StatusBmDamAlarmDisabled status) {
	}
	
	
	@Override
	public void onIdamStatusUpdate(BmPktHeader header, StatusIdam status) {
		
	}
	
	
	@Override
	public void onDamStatusUpdate(BmPktHeader header, StatusDam status) {
		
	}
	
	
}
