package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.CfgCu;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.bm4.enduser.model.CfgString;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.StatusBmDam;
import com.ixnorel.bm4.enduser.model.StatusBmDamRtlEnabled;
import com.ixnorel.bm4.enduser.model.StatusDam;
import com.ixnorel.bm4.enduser.model.StatusIdam;
import com.ixnorel.common.lib.DataConvert;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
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
 * Lets the user pick which strings (IDAM) and DAMs get RTL, shown as a tree of CU, strings and
 * DAMs. Edits go to a private copy and reach the CU only when OK is pressed.
 */
public class DlgSelectRtl extends JDialog implements Cu.IBmDamStatus
{
	private static final long serialVersionUID = -6000736568777482572L;

	/** We need interface to CU to perform action*/
	private final Cu mCu;
	
	JTree mTree;
	
	/**
	 * A node whose user object implements this gets a right-click menu. Any other node gets none.
	 */
	public interface IPopupMenu
	{
		JPopupMenu getPopupMenu();
	}

	public class LabelWithPopup extends JLabel implements IPopupMenu
	{
		private static final long serialVersionUID = 4631297046147821443L;

		private JPopupMenu mPopupMenu;
		public LabelWithPopup(String name)
		{
			super(name);
		}
		public void setPopupMenu(JPopupMenu popupMenu)
		{
			mPopupMenu=popupMenu;
		}
		@Override
		public JPopupMenu getPopupMenu()
		{
			return mPopupMenu;
		}
	}

	public class CheckBoxWithPopup extends JCheckBox implements IPopupMenu
	{
		private static final long serialVersionUID = 4631297046147821443L;

		private JPopupMenu mPopupMenu;
		public CheckBoxWithPopup(String name)
		{
			super(name);
		}
		public void setPopupMenu(JPopupMenu popupMenu)
		{
			mPopupMenu=popupMenu;
		}
		@Override
		public JPopupMenu getPopupMenu()
		{
			return mPopupMenu;
		}
	}
	
	/**
	 * Temporary status of devices enabled from real time monitoring
	 * The changes will be reflected on actual device status only when user tap OK
	 */
	private StatusBmDamRtlEnabled mStatusBmDamRtlEnabled = new StatusBmDamRtlEnabled();
	
	/**
	 * Constructor 
	 * @param parent Parent component, used for positioning the frame
	 * @param cu Need to use cu to execute actions
	 */
	public DlgSelectRtl(Component parent, Cu cu)
	{
		mCu = cu;
		// The listener is registered before the status request below so the reply is not missed.
		// The tree is built only when that reply arrives.
		mCu.addListenerBmDamStatus(this);
		initComponents();

		//Dispose this frame when clicking x
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setTitle("Select RTL devices");
		//Add also icon image 
		List<Image> icons = new ArrayList<Image>();
		icons.add(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/com/ixnorel/bm4/resources/images/rtl-enabled.png")));
		setIconImages(icons);
		
		//Minimum and default size
		setMinimumSize(new Dimension(300, 300));
		setSize(new Dimension(300/*X*/, 600/*Y*/));
		setLocationRelativeTo(parent);

		//Request for current status of CU
		mCu.bmDamStatusGet();
	}

	@Override
	public void dispose()
	{
		mCu.removeListenerBmDamStatus(this);
		super.dispose();
	}

	/**
	 * Initialize all graphical components
	 */
	private void initComponents()
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0};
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
		
		DefaultTreeCellRenderer treeRenderer = new DefaultTreeCellRenderer()
		{
	        private static final long serialVersionUID = 4677622868128730311L;

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
			{ 
		        System.out.println("getTreeCellRendererComponent, value="+value);
			    try 
			    {
			        // Get cell component
			        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
			        // Each node's user object is the Swing component itself, so it is drawn
			        // directly. A node without a Component user object falls into the catch and
			        // gets the default renderer.
			        Component component = (Component)node.getUserObject();

			        component.setEnabled(false);
		        	component.setEnabled(true);

			        return component;
			    } 
			    catch (Exception exception) 
			    {
			    	 return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			    }
			}
		};
		      
		DefaultTreeCellEditor treeEditor = new DefaultTreeCellEditor(mTree, treeRenderer) 
		{
		    Component mComponent;
		    DefaultMutableTreeNode mNode;

		    @Override
		    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) 
		    {
		        System.out.println("getTreeCellEditorComponent, value="+value);
		    	try
		    	{
			        // Get cell component
		    		mNode = (DefaultMutableTreeNode)value;
			        // The editor returns the node's own component, so a click on the row toggles
			        // the real check box and fires its listeners.
			        mComponent = (Component)mNode.getUserObject();

			        return mComponent;
		        } 
		    	catch (Exception e) 
		    	{
		    		return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
		        }
		    }
		    @Override
		    public Object getCellEditorValue() 
		    {
		        System.out.println("getCellEditorValue");
		        // DefaultTreeModel stores the editor value back as the node's user object.
		        // Returning the same component keeps the node holding its label or check box.
		        if(mComponent != null)
		        	return mComponent;
		        return super.getCellEditorValue();
		    }
		    @Override
		    public boolean isCellEditable(EventObject event) 
		    {
		        System.out.println("isCellEditable, event="+event);
		        try
		    	{
					// Only mouse events over a node can start editing. Any other event, or a click
					// on empty space, throws inside the try and yields false.
					TreePath treepath = tree.getPathForLocation(((MouseEvent)event).getX(), ((MouseEvent)event).getY());
			         
			        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treepath.getLastPathComponent();
			        Component component = (Component)node.getUserObject();

		    		return component.isEnabled();
		        } 
		    	catch (Exception exception) 
		    	{
		    		return false;
		        }
		    }
		    @Override
		    public void valueChanged(TreeSelectionEvent event) 
		    {
		    	System.out.println("valueChanged, event="+event);
		    }
		};
		
		// Icons are hidden because each label already carries its own HTML icon.
		treeRenderer.setLeafIcon(null);
		treeRenderer.setClosedIcon(null);
		treeRenderer.setOpenIcon(null);
		
		mTree.setCellRenderer(treeRenderer);
		mTree.setCellEditor(treeEditor);
		mTree.setBorder(null);
		mTree.setEditable(true);
		mTree.setShowsRootHandles(true);

		// With no selection model, rows cannot be selected. Only clicks through the editor change
		// state.
		mTree.setSelectionModel(null);

		mTree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				System.out.println("mousePressed, event="+e);
				if (e.isPopupTrigger())
				{
					showMenu(e);
				}
			}
            @Override
			public void mouseReleased(MouseEvent e)
			{
            	// Switching editing off and back on ends any open edit after every release. The
            	// next click then starts a fresh edit on whatever row is under the mouse.
            	mTree.setEditable(false);
        		mTree.setEditable(true);
				System.out.println("mouseReleased, event="+e);
                // The popup trigger is checked on both press and release because platforms differ
                // in which of the two events reports it.
                if (e.isPopupTrigger())
                    showMenu(e);
                else
                {
            		TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
                	if(path == null)
                		return;
                }
            }
            @Override
            public void mouseClicked(MouseEvent e)
            {
            	System.out.println("mouseClicked, event="+e);
            }

            private void showMenu(MouseEvent e)
            {
            	try
            	{
	        		TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
	            	if(path == null)
	            		return;
	        		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
	            	if(node == null)
	            		return;
	        		// DAM nodes hold a plain JCheckBox, so this cast throws for them. The
	        		// exception is swallowed and no menu appears.
	        		IPopupMenu iPopup = (IPopupMenu) node.getUserObject();
	            	if(iPopup == null)
	            		return;
	            	JPopupMenu popup = iPopup.getPopupMenu();
	            	if(popup == null)
	            		return;
	            	
	        		popup.show(e.getComponent(), e.getX(), e.getY());
            	}
            	catch(Exception exception)
            	{
            		
            	}
            }
        });
		
		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				//Commit the change requested by user
				mCu.bmDamRtlEnabledSet(mStatusBmDamRtlEnabled);
				// OK only hides the dialog, while the close box disposes it. Both unregister it.
				mCu.removeListenerBmDamStatus(DlgSelectRtl.this);
				DlgSelectRtl.this.setVisible(false);
			}
		});
		GridBagConstraints gbc_btnOk = new GridBagConstraints();
		gbc_btnOk.gridx = 2;
		gbc_btnOk.gridy = 1;
		getContentPane().add(btnOk, gbc_btnOk);
		
		//Create a copy of CU RTL status
		mStatusBmDamRtlEnabled = mCu.getStatusBmDamRtlEnabled().clone();
		
		//Hide the tree until it is built
		mTree.setVisible(false);
	}
	
	/**
	 * Build tree using current configuration of MCU
	 * Note that if configuration changes meantime, probably there will be index error on array.
	 */
	private void buildTree()
	{
		//Get custom popup to handle button click
		LabelWithPopup labelCu = new LabelWithPopup(DataConvert.getHtmlIconWithTextOrizontal(
				this.getClass().getResource("/com/ixnorel/bm4/resources/images/cu-b.png").toString(), "CU"));
		final DefaultMutableTreeNode nodeCu = new DefaultMutableTreeNode(labelCu);

		JPopupMenu menuCu = new JPopupMenu();
		 
		JMenuItem menuItemSelectAll = new JMenuItem("Select all devices");
		menuItemSelectAll.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
		 		//Scan firstly strings under Cu
	            for(int iString=0; iString < mTree.getModel().getChildCount(nodeCu); iString++)
	            {
	                // The select and unselect actions work through the check boxes, not the
	                // status. Each setSelected fires that box's change listener, which updates the
	                // temporary status.
	                DefaultMutableTreeNode nodeString =  (DefaultMutableTreeNode) mTree.getModel().getChild(nodeCu, iString);

	                //Select current string
	                ((JCheckBox)nodeString.getUserObject()).setSelected(true);

	                //Now scan each bat and select it
		     		for(int iDam=0; iDam < mTree.getModel().getChildCount(nodeString); iDam++)
		            {
		                DefaultMutableTreeNode nodeDam =  (DefaultMutableTreeNode) mTree.getModel().getChild(nodeString, iDam);
		                //Flag that the DAM is RTL enabled
		                ((JCheckBox)nodeDam.getUserObject()).setSelected(true);
		            }
	            }
			}
		});

		
		menuCu.add(menuItemSelectAll);
		
		JMenuItem menuItemUnselectAll = new JMenuItem("Unselect all devices");
		menuItemUnselectAll.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
		 		//Scan firstly strings under Cu
	            for(int iString=0; iString < mTree.getModel().getChildCount(nodeCu); iString++)
	            {
	                DefaultMutableTreeNode nodeString =  (DefaultMutableTreeNode) mTree.getModel().getChild(nodeCu, iString);

	                //Unselect current string
	                ((JCheckBox)nodeString.getUserObject()).setSelected(false);

	                //Now scan each bat and unselect it
		     		for(int iDam=0; iDam < mTree.getModel().getChildCount(nodeString); iDam++)
		            {
		                DefaultMutableTreeNode nodeDam =  (DefaultMutableTreeNode) mTree.getModel().getChild(nodeString, iDam);
		                //Flag that the DAM is RTL disabled
		                ((JCheckBox)nodeDam.getUserObject()).setSelected(false);
		            }
	            }
			}
		});
		menuCu.add(menuItemUnselectAll);
		labelCu.setPopupMenu(menuCu);

		//Build new tree model
		mTree.setModel(new DefaultTreeModel(nodeCu));

		
		//Get configuration of system
		CfgSystem cfgSystem = mCu.getConfig();
		CfgCu cfgCu = cfgSystem.getCu();

		//Enumerate all strings
		for(int iString=0; iString < cfgCu.getStringCount() && iString < 64; iString++)
		{
			// At most 64 strings are listed to match the 64 IDAM slots. getStrings() must hold at
			// least getStringCount() entries.
			final CfgString cfgString = cfgSystem.getStrings()[iString];
			//Create handle variable to be used on anonymous inner class (as iString point to the last after for)
			final int handleString = iString;
			//Create an item for each string
			long uidIdam=cfgString.getUid();
			// Only the 1-based number is printed, so string index 0 shows as "String #1".
			String strString = String.format("String #%d", iString+1, uidIdam);
			// A uid of 0 marks a string with no IDAM fitted.
			if(uidIdam == 0)
				strString = String.format("String #%d [No IDAM]", iString+1);

			//Get custom popup to handle button click
			final CheckBoxWithPopup checkBoxString = new CheckBoxWithPopup( DataConvert.getHtmlIconWithTextOrizontal(
					this.getClass().getResource("/com/ixnorel/bm4/resources/images/string-b.png").toString(), strString));
			//Set selected if Rtl is enabled for the specific IDAM
			checkBoxString.setSelected(mStatusBmDamRtlEnabled.getIdamRtlEnabled(iString));

			//Wrap in tree node
			final DefaultMutableTreeNode nodeString = new DefaultMutableTreeNode(checkBoxString);
			nodeCu.add(nodeString);
			//Keep the temporary status in sync with the check box
			checkBoxString.addChangeListener(new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e)
					{

						// Check boxes also fire change events on rollover and press. Comparing
						// first keeps those from rewriting the flag or repainting the node.
						if(mStatusBmDamRtlEnabled.getIdamRtlEnabled(handleString) != checkBoxString.isSelected())
						{
							System.out.println("IDAM["+handleString+"] Rtl enable="+checkBoxString.isSelected());
							mStatusBmDamRtlEnabled.setIdamRtlEnabled(handleString, checkBoxString.isSelected());
							((DefaultTreeModel) mTree.getModel()).nodeChanged(nodeString);
						}
					}
				}
			
			);

			//Get custom popup to handle button click
			JPopupMenu popupString = new JPopupMenu();
			 
			JMenuItem menuItemSelectAllDams = new JMenuItem("Select all DAM in string");
			menuItemSelectAllDams.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
			 		//Now scan each bat and select it
		     		for(int iDam=0; iDam < mTree.getModel().getChildCount(nodeString); iDam++)
		            {
		                DefaultMutableTreeNode nodeDam =  (DefaultMutableTreeNode) mTree.getModel().getChild(nodeString, iDam);
		                //Flag that the DAM is RTL enabled
		                ((JCheckBox)nodeDam.getUserObject()).setSelected(true);
		            }
				}
			});
			popupString.add(menuItemSelectAllDams);
			 
			JMenuItem menuItemUnselectAllDams = new JMenuItem("Unselect all DAM in string");
			menuItemUnselectAllDams.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
			 		//Now scan each bat and unselect it
		     		for(int iDam=0; iDam < mTree.getModel().getChildCount(nodeString); iDam++)
		            {
		                DefaultMutableTreeNode nodeDam =  (DefaultMutableTreeNode) mTree.getModel().getChild(nodeString, iDam);
		                //Flag that the DAM is RTL disabled
		                ((JCheckBox)nodeDam.getUserObject()).setSelected(false);
		            }
				}
			});
			popupString.add(menuItemUnselectAllDams);
			
			
			checkBoxString.setPopupMenu(popupString);
			
			//Now add devices under this string
			for(int iDam=0; iDam < cfgCu.getDamCount() && iDam < 1024; iDam++)
			{
				//Add only DAMs under current string (i.e. current IDAM)
				final CfgDam cfgDam = cfgSystem.getDams()[iDam];
				// Every DAM in the configuration is scanned for each string, and only those whose
				// string index matches are added. The status keeps the global DAM index, while the
				// label shows the position inside the string.
				if(cfgDam.getStringIndex() ==  iString)
				{
					//Create handle variable to be used on anonymous inner class (as iDam point to the last after for)
					final int handleDam = iDam;

					//Add node for this DAM
					long uidDam=cfgDam.getUid();
					// The child count is read before the node is added, so it gives a 1-based
					// position. For example, the third matching DAM of string index 1 reads "Bat
					// #2.3".
					String strDam = String.format("Bat #%d.%d", iString+1, nodeString.getChildCount()+1, uidDam);
					if(uidDam == 0)
						strDam = String.format("Bat #%d.%d [No DAM]", iString+1, nodeString.getChildCount()+1);

					final JCheckBox checkBoxDam = new JCheckBox( DataConvert.getHtmlIconWithTextOrizontal(
							this.getClass().getResource("/com/ixnorel/bm4/resources/images/battery-b.png").toString(), strDam));
					//Set selected if Rtl is enabled for the specific DAM
					checkBoxDam.setSelected(mStatusBmDamRtlEnabled.getDamRtlEnabled(iDam));

					//Wrap in tree node
					final DefaultMutableTreeNode nodeDam = new DefaultMutableTreeNode(checkBoxDam);
					nodeString.add(nodeDam);
					//Keep the temporary status in sync with the check box
					checkBoxDam.addChangeListener(new ChangeListener()
						{
							@Override
							public void stateChanged(ChangeEvent e)
							{

								if(mStatusBmDamRtlEnabled.getDamRtlEnabled(handleDam) != checkBoxDam.isSelected())
								{
									System.out.println("DAM["+handleDam+"] Rtl enable="+checkBoxDam.isSelected());
									mStatusBmDamRtlEnabled.setDamRtlEnabled(handleDam, checkBoxDam.isSelected());
									((DefaultTreeModel) mTree.getModel()).nodeChanged(nodeDam);
								}
							}
						}
					
					);
				}
			}
		}

        // Expand all tree nodes
        for(int i=0; i < mTree.getRowCount(); i++)
        	mTree.expandRow(i);
		
		// The tree was hidden in initComponents and stays hidden until this first build finishes.
		mTree.setVisible(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBmDamStatusGetStart()
	{
		//N.A. at the moment
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBmDamStatusGetFinished(ComPacket.RESULT error, StatusBmDam status)
	{
		// On failure, the copy taken in initComponents from the CU's current status is kept, and
		// the tree is still built from it.
		if(error == ComPacket.RESULT.SUCCESS)
			//Create a copy of CU RTL status
			mStatusBmDamRtlEnabled = status.getRtlEnabled().clone();
	
		//Automatically build tree model when we get RTL status from CU
		buildTree();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBmDamSetRtlEnabledFinished(StatusBmDamRtlEnabled state)
	{
		//N.A. at the moment
	}

	@Override
	public void onIdamStatusUpdate(BmPktHeader header, StatusIdam status)
	{
		//N.A. at the moment
	}

	@Override
	public void onDamStatusUpdate(BmPktHeader header, StatusDam status)
	{
		//N.A. at the moment
	}

}
