/*
 * Edits a CU configuration through a tree, with the panel of the selected node shown on the right.
 * The tree holds email, SMS, battery and CU nodes, with string nodes under the CU and DAM nodes
 * under each string. readConfigFromFields flattens the tree into a CfgSystem, which is then
 * written to the CU, an XML file or a binary file. writeFieldsFromConfig rebuilds the tree from a
 * CfgSystem read from the CU or from an XML file. The panel listens to the Cu for config and
 * connection events all the time, and for discover events only while discovery runs; the callbacks
 * re-enable the buttons that each request disabled. Node popup actions and DAM field edits come
 * back here through Node.INode.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.bm4.enduser.model.CfgCu;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.bm4.enduser.model.CfgString;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.ShortDate;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.QuietWrapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class PnlConfiguration extends JPanel implements Node.INode, Cu.IConnectionCu, Cu.IConfig, Cu.IDiscoverDams{
	private static final long serialVersionUID = 8191353915282368299L;
	private JTree mTree;
	private JPanel mPnlRightCenter;
	private DefaultMutableTreeNode mNodeRoot;
	private NodeCu mNodeCu;
	private NodeBatteries mNodeBatteries;
	private NodeEmail mNodeEmail;
	private NodeSms mNodeSms;
	private TreeModel mTreeModel;
	private JButton mBtnReadFromCu;
	private JButton mBtnWriteToCu;
	private JButton mBtnReadFromFile;
	private JButton mBtnWriteToFile;
	private JButton mBtnDiscoverDams;
	/**
	 * Becomes true only on a successful discover start, and is cleared by the stop or interrupt
	 * callbacks; the CU read and write handlers poll it after asking for a stop.
	 */
	private boolean mIsDiscoverDams=false;
	private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.view.setup.PnlSetup");
	private JProgressBar mProgressDiscover;
	/**
	 * Per-user preferences node named after this class. All three file dialogs keep their last
	 * folder under the one key "KEY_LAST_PATH", so the XML and bin dialogs share it.
	 */
	private final Preferences mPrefs;
	private final Cu mCu;
	private JButton btnWriteToBinfile;
	/**
	 * Create the panel.
	 */
	public PnlConfiguration(final Cu cu) {
		mCu=cu;
		// Config and connection events are registered for the panel's whole life; discover events
		// are registered only when discovery is started.
		mCu.addListenerConfig(this);
		mCu.addListenerConnection(this);
		setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		initComponents();
		// Assigned after initComponents, so nothing run during component setup may read it; only
		// the click handlers use it.
		mPrefs = Preferences.userRoot().node(this.getClass().getName());
	}
	private void initComponents(){
		//Main panel
		setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		//Panel for SplitPane
		JSplitPane splitPane = new JSplitPane();
		GridBagConstraints gbc_splitPane = new GridBagConstraints();
		gbc_splitPane.fill = GridBagConstraints.BOTH;
		gbc_splitPane.gridx = 0;
		gbc_splitPane.gridy = 0;
		add(splitPane, gbc_splitPane);
		//Tree config on left
		mTree = new JTree();
		mTree.setBackground(new Color(214, 217, 223));
		DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) mTree.getCellRenderer();
		mTree.setBorder(null);
		// The root is hidden, so its four children appear as the top-level entries and row 0 is
		// the first of them.
		mTree.setRootVisible(false);
		mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		mTree.setShowsRootHandles(true);
		mTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				onTreeSelectionChanged(e);
			}
		});
		mTree.addMouseListener(new MouseAdapter() {
		    public void mousePressed(MouseEvent e) {
		        // Popup triggers come on press on some platforms and on release on others, so both
		        // events are checked.
		        if (e.isPopupTrigger()) onPopupMenuShow(e);
		    }
		    public void mouseReleased(MouseEvent e) {
		        if (e.isPopupTrigger()) onPopupMenuShow(e);
		    }
		});
		
		// This later call replaces the single-selection mode set above, so several nodes can be
		// selected at once; the onDam...Changed handlers apply a value to every selected DAM.
		mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(mTree);
		scrollPane.setMinimumSize(new Dimension(150, 0));
		scrollPane.setMaximumSize(new Dimension(350, 0));
		scrollPane.setPreferredSize(new Dimension(250, 0));
		splitPane.setLeftComponent(scrollPane);
		//Panel on right corresponding to tree element viewed
		JPanel pnlRight = new JPanel();
		splitPane.setRightComponent(pnlRight);
		pnlRight.setLayout(new BorderLayout(0, 0));
		//Panel for tree element
		mPnlRightCenter = new JPanel();
		mPnlRightCenter.setBorder(new SoftBevelBorder(BevelBorder.LOWERED, null, null, null, null));
		mPnlRightCenter.setLayout(new BorderLayout(0, 0));
		pnlRight.add(mPnlRightCenter);
		//Tree rendering
		renderer.setLeafIcon(null);
		renderer.setClosedIcon(null);
		renderer.setOpenIcon(null);
		//Tree data
		mNodeRoot = new DefaultMutableTreeNode();
		mTreeModel = new DefaultTreeModel(mNodeRoot);
		mTree.setModel(mTreeModel);

		// The order of these adds fixes the displayed order: email, SMS, batteries, then CU.
		mNodeEmail = new NodeEmail(this);
		mNodeRoot.add(mNodeEmail);

		mNodeSms = new NodeSms(this);
		mNodeRoot.add(mNodeSms);
		
		mNodeBatteries = new NodeBatteries(this);
		mNodeRoot.add(mNodeBatteries);
		mNodeCu = new NodeCu(mCu,this);
		mNodeRoot.add(mNodeCu);
		// Panel for button South
		JPanel pnlRightSouth = new JPanel();
		GridBagConstraints gbc_pnlRightSouth = new GridBagConstraints();
		gbc_pnlRightSouth.fill = GridBagConstraints.BOTH;
		gbc_pnlRightSouth.gridx = 0;
		gbc_pnlRightSouth.gridy = 1;
		add(pnlRightSouth, gbc_pnlRightSouth);
		GridBagLayout gbl_pnlRightSouth = new GridBagLayout();
		// Only column 6, which holds the progress bar, has a nonzero weight, so it takes all the
		// extra width while the buttons keep their sizes.
		gbl_pnlRightSouth.columnWidths = new int[]{107, 95, 105, 88, 0, 0, 32, 0};
		gbl_pnlRightSouth.rowHeights = new int[]{28, 0};
		gbl_pnlRightSouth.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_pnlRightSouth.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		pnlRightSouth.setLayout(gbl_pnlRightSouth);
		//Buttons
		mBtnReadFromCu = new JButton("Read from CU");
		mBtnReadFromCu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onBtnReadFromCuClick(e);
			}
		});
		// Buttons that talk to the CU start disabled; onConnectionCu enables them when a
		// connection succeeds.
		mBtnReadFromCu.setEnabled(false);
		GridBagConstraints gbc_BtnReadFromCu = new GridBagConstraints();
		gbc_BtnReadFromCu.insets = new Insets(0, 0, 0, 5);
		gbc_BtnReadFromCu.anchor = GridBagConstraints.NORTHWEST;
		gbc_BtnReadFromCu.gridx = 0;
		gbc_BtnReadFromCu.gridy = 0;
		pnlRightSouth.add(mBtnReadFromCu, gbc_BtnReadFromCu);
		mBtnReadFromCu.setEnabled(false);

		mBtnReadFromFile = new JButton("Read from file");
		mBtnReadFromFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onBtnReadFromFileClick();
			}
		});

		mBtnWriteToCu = new JButton("Write to CU");
		mBtnWriteToCu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onBtnWriteToCuClick(e);
			}
		});
		mBtnWriteToCu.setEnabled(false);
		GridBagConstraints gbc_BtnWriteToCu = new GridBagConstraints();
		gbc_BtnWriteToCu.insets = new Insets(0, 0, 0, 5);
		gbc_BtnWriteToCu.anchor = GridBagConstraints.NORTHEAST;
		gbc_BtnWriteToCu.gridx = 1;
		gbc_BtnWriteToCu.gridy = 0;
		pnlRightSouth.add(mBtnWriteToCu, gbc_BtnWriteToCu);
		mBtnWriteToCu.setEnabled(false);

		GridBagConstraints gbc_BtnReadFromFile = new GridBagConstraints();
		gbc_BtnReadFromFile.insets = new Insets(0, 0, 0, 5);
		gbc_BtnReadFromFile.anchor = GridBagConstraints.NORTHWEST;
		gbc_BtnReadFromFile.gridx = 2;
		gbc_BtnReadFromFile.gridy = 0;
		pnlRightSouth.add(mBtnReadFromFile, gbc_BtnReadFromFile);

		mBtnWriteToFile = new JButton("Write to file");
		mBtnWriteToFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onBtnWriteToFileClick();
			}
		});
		GridBagConstraints gbc_BtnWriteToFile = new GridBagConstraints();
		gbc_BtnWriteToFile.insets = new Insets(0, 0, 0, 5);
		gbc_BtnWriteToFile.anchor = GridBagConstraints.NORTHWEST;
		gbc_BtnWriteToFile.gridx = 3;
		gbc_BtnWriteToFile.gridy = 0;
		pnlRightSouth.add(mBtnWriteToFile, gbc_BtnWriteToFile);
		
		btnWriteToBinfile = new JButton("Write to bin file");
		btnWriteToBinfile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onBtnWriteToBinFileClick();
			}
		});
		// Binary export can be used only when CfgSw reports developer mode.
		btnWriteToBinfile.setEnabled(CfgSw.isDevelopperMode());
		GridBagConstraints gbc_btnWriteToBinfile = new GridBagConstraints();
		gbc_btnWriteToBinfile.insets = new Insets(0, 0, 0, 5);
		gbc_btnWriteToBinfile.gridx = 4;
		gbc_btnWriteToBinfile.gridy = 0;
		pnlRightSouth.add(btnWriteToBinfile, gbc_btnWriteToBinfile);

		mBtnDiscoverDams = new JButton("Start discover");
		mBtnDiscoverDams.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onBtnDiscoverDamsCLick();
			}
		});
		mBtnDiscoverDams.setEnabled(false);
		GridBagConstraints gbc_BtnDiscoverDams = new GridBagConstraints();
		gbc_BtnDiscoverDams.insets = new Insets(0, 0, 0, 5);
		gbc_BtnDiscoverDams.anchor = GridBagConstraints.NORTHWEST;
		gbc_BtnDiscoverDams.gridx = 5;
		gbc_BtnDiscoverDams.gridy = 0;
		pnlRightSouth.add(mBtnDiscoverDams, gbc_BtnDiscoverDams);
		mBtnDiscoverDams.setEnabled(false);

		mProgressDiscover = new JProgressBar();
		// Hidden until onDiscoverDamsStartCompleted reports success.
		mProgressDiscover.setVisible(false);
		GridBagConstraints gbc_ProgressDiscover = new GridBagConstraints();
		gbc_ProgressDiscover.fill = GridBagConstraints.HORIZONTAL;
		gbc_ProgressDiscover.gridx = 6;
		gbc_ProgressDiscover.gridy = 0;
		pnlRightSouth.add(mProgressDiscover, gbc_ProgressDiscover);
		
		((DefaultTreeModel)mTree.getModel()).reload();
		
	}
	/*
	 * Check if CU status is easy for read or write. If CU is busy of course we cannot have
	 * connection state called. So it is necessary to check the application inner state
	 * @return true if access to CU is granted
	 */
	private boolean checkCuStatus(){
		// Only the RTL state needs confirmation; idle and every other state, through default,
		// allow access. Answering No or closing the dialog returns false, and the caller then does
		// nothing.
		if(mCu.getStatus()==Cu.STATUS.STATE_IDLE) return true;
		switch(mCu.getStatus()){
			default:
				return true;
			case STATE_IDLE:
				return true;
			case STATE_RTL:
				int result=JOptionPane.showConfirmDialog(this, "If you continue RTL will be stopped. Continue?","Info",JOptionPane.YES_NO_OPTION);
				if(result==JOptionPane.YES_OPTION) return true;
				else return false;
		}
	}
	/*
	 * Scan configuration tree fort UID and check if already there
	 * @param uid
	 * @return true if already present
	 */
	private boolean isUidOnTree(long uid){
		// Searches only the CU's string nodes and their DAM children, comparing against each
		// string UID and each DAM UID; email, SMS and battery nodes are not searched.
		int iString;
		int iDam;
		int stringCount=mNodeCu.getChildCount();
		int stringDamCount;
		for(iString = 0;iString<stringCount;iString++){
			NodeString nodeString=(NodeString)mNodeCu.getChildAt(iString);
			if(uid==nodeString.getCfg().getUid()) return true;
			stringDamCount=nodeString.getChildCount();
			for(iDam=0;iDam<stringDamCount;iDam++){
				NodeDam nodeDam=(NodeDam)nodeString.getChildAt(iDam);
				if(uid==nodeDam.getCfg().getUid()) return true;
			}
		}
		return false;
	}
	
	/**
	 * Read tree to save all config.
	 * @return
	 */
	private CfgSystem readConfigFromFields(){
		CfgSystem config=new CfgSystem();
		//Iterate over strings and dams
		int iString;
		int iDam;
		int stringCount=mNodeCu.getChildCount();
		int stringDamCount;
		int totaldamCount=0;
		// Each string goes into the array slot of its tree position. DAMs are packed into one
		// array in tree order across all strings. For example, string A with 2 DAMs and string B
		// with 1 DAM give dams[0] and dams[1] with string index 0 and dams[2] with string index 1.
		for(iString = 0;iString<stringCount;iString++){
			NodeString nodeString=(NodeString)mNodeCu.getChildAt(iString);
			config.getStrings()[iString]=nodeString.getCfg();
			stringDamCount=nodeString.getChildCount();
			for(iDam=0;iDam<stringDamCount;iDam++){
				NodeDam nodeDam=(NodeDam)nodeString.getChildAt(iDam);
				CfgDam cfgDam=nodeDam.getCfg();
				// writeFieldsFromConfig uses this index to reattach the DAM to its string node, so
				// both methods rely on the same string order.
				cfgDam.setStringIndex(iString);
				config.getDams()[totaldamCount++]=cfgDam;
			}
		}
		//Batteries, email and sms
		for(int i=0;i<8;i++) config.getBatteries()[i]=mNodeBatteries.getCfg()[i];
		for(int i=0;i<2;i++) config.getEmail()[i]=mNodeEmail.getCfg()[i];
		for(int i=0;i<3;i++) config.getSms()[i]=mNodeSms.getCfg()[i];
		//CU
		config.setCu(mNodeCu.getCfg());
		return config;
	}
	/**
	 * Write whole config to UI and update tree
	 * @param config
	 */
	private void writeFieldsFromConfig(CfgSystem config){
		// The static reset on both node classes runs before any new node is built below.
		NodeString.reset();
		NodeDam.reset();
		//Cu
		CfgCu cfgCu=config.getCu();
		//Fill tree
		mTree.clearSelection();
		mNodeCu.removeAllChildren();
		mNodeCu.setCfg(cfgCu);
		//Batteries
		mNodeBatteries.setCfg(config.getBatteries());
		//Strings
		int iString;
		// The loop bounds come from the CU config, not from the array lengths, so only the first
		// getStringCount strings and the first getDamCount DAMs are read.
		for(iString = 0;iString<cfgCu.getStringCount();iString++){
			CfgString cfg=config.getStrings()[iString];
			NodeString node= new NodeString(this,cfg.getUid());
			node.setCfg(cfg);
			node.updateBatteries();
			mNodeCu.add(node);
		}
		//Dams
		int iDam;
		// All strings are created first because each DAM is attached with getChildAt(stringIndex).
		// A string index not below the string count makes getChildAt throw
		// ArrayIndexOutOfBoundsException.
		for(iDam = 0;iDam<cfgCu.getDamCount();iDam++){
			CfgDam cfg=config.getDams()[iDam];
			NodeDam node=	new NodeDam(this,cfg.getUid());
			node.setCfg(cfg);
			NodeString nodeString=(NodeString)mNodeCu.getChildAt(cfg.getStringIndex());
			node.updateBatteries();
			nodeString.add(node);
		}
		//Email and sms
		mNodeEmail.setCfg(config.getEmail());
		mNodeSms.setCfg(config.getSms());
		//Display and refresh the tree	
		validate();
		repaint();
		// Selecting the first visible row fires onTreeSelectionChanged, which shows that node's
		// panel.
		mTree.setSelectionRow(0);
	}
	/**
	 * Read tree for IDAM
	 */
	private int getStringCount(){
		return mNodeCu.getChildCount();
	}
	
	/**
	 * Sum string and get DAM count
	 */
	private int getDamCount(){
		// Sums the DAM children of every string; for example, strings with 3 and 2 DAMs give 5.
		// The result is passed to the CU node after each add or remove.
		int iString;
		int stringCount=mNodeCu.getChildCount();
		int totaldamCount=0;
		for(iString = 0;iString<stringCount;iString++){
			NodeString nodeString=(NodeString)mNodeCu.getChildAt(iString);
			totaldamCount+=nodeString.getChildCount();
		}
		return totaldamCount;
	}
	
	/**
	 * Add a string to the tree
	 */
	private void addString(long uid){
		// The uid is 0 when the string comes from the popup menu and a device UID when it comes
		// from discovery.
		NodeString newNode = new NodeString(this,uid);
		newNode.setListener(this);
		newNode.updateBatteries();
		mNodeCu.add(newNode);
		((DefaultTreeModel)mTree.getModel()).reload(mNodeCu);
		mTree.expandPath(new TreePath(mNodeCu.getPath()));
		mTree.setSelectionPath(new TreePath(newNode.getPath()));
		mNodeCu.updateStringCount(getStringCount());
		mNodeCu.updateDamCount(getDamCount());
	}
	/**
	 * Add a Dam to the tree
	 */
	private void addDam(NodeString node, long uid){
		NodeDam newNode = new NodeDam(this,uid);
		newNode.setListener(this);
		newNode.updateBatteries();
		CfgDam cfg=newNode.getCfg();
		// A new DAM takes the default battery index, installation date and Ri max of the string it
		// is added to; the date is wrapped in a new ShortDate.
		cfg.setBatteryIndex(node.getDefaultBatteryIndex());
		cfg.setBatteryInstallationDate(new ShortDate(node.getDefaultBatteryInstallationDate()));
		cfg.setRiMax(node.getDefaultRiMax());
		
		newNode.setCfg(cfg);
		node.add(newNode);
		((DefaultTreeModel)mTree.getModel()).reload(node);
		mTree.expandPath(new TreePath(node.getPath()));
		mNodeCu.updateDamCount(getDamCount());
	}
	
	/**Button pressed to read configuration at CU*/
	private void onBtnReadFromCuClick(ActionEvent e){
		// Any running discovery is stopped first, and the loop below polls every 10 ms until a
		// discover callback clears mIsDiscoverDams.
		if(!checkCuStatus()) return; 
		if(mIsDiscoverDams){
			mCu.discoverDamStop();
		}
		while(mIsDiscoverDams) QuietWrapper.sleep(10);
		// Both CU buttons stay disabled until onConfigGetFinished re-enables them.
		mBtnReadFromCu.setEnabled(false);
		mBtnWriteToCu.setEnabled(false);
		mCu.configGet();
	}
	/**Button pressed to configure CU*/
	private void onBtnWriteToCuClick(ActionEvent e){
		if(!checkCuStatus()) return; 
		if(mIsDiscoverDams){
			mCu.discoverDamStop();
		}
		while(mIsDiscoverDams) QuietWrapper.sleep(10);
		// The tree is read only after discovery has stopped. The buttons stay disabled until
		// onConfigSetFinished.
		CfgSystem config=readConfigFromFields();
		mBtnReadFromCu.setEnabled(false);
		mBtnWriteToCu.setEnabled(false);
		mCu.configSet(config, true, true);
	}
	/**Button pressed to write configuration into file*/
	private void onBtnWriteToFileClick(){
		// A null file means the dialog was cancelled. The XML is written with a default XStream,
		// without the type permissions that onBtnReadFromFileClick sets.
		File file=FileChooser.saveFile(this, mPrefs, "KEY_LAST_PATH", "XML file","xml");
		if(file==null) return;
		//get data from GUI
		CfgSystem config=readConfigFromFields();
		//marshalling
		XStream xstream = new XStream(new DomDriver());
		try (FileWriter writer=new FileWriter(file)) {
			// toXML builds the whole document as one String before the single write.
			writer.write(xstream.toXML(config));
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Write file error", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	private void onBtnWriteToBinFileClick(){
		// Writes the raw bytes from CfgSystem.getBytes(). Unlike the XML writer, an I/O error here
		// is only printed, with no dialog.
		File file=FileChooser.saveFile(this, mPrefs, "KEY_LAST_PATH", "BIN file","bin");
		if(file==null) return;
		//get data from GUI
		CfgSystem config=readConfigFromFields();
		//marshalling
		try (FileOutputStream os=new FileOutputStream(file)) {
			os.write(config.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**Button pressed to read configuration stored in a file*/
	private void onBtnReadFromFileClick(){
		File file=FileChooser.openFile(this, mPrefs, "KEY_LAST_PATH", "XML file","xml");
		if(file==null) return;
		XStream xstream = new XStream(new DomDriver());
		// NONE first clears every permission. After that, only null, primitives, arrays, String,
		// Date, Collection and Map types, and any class under the model package may be built; the
		// ** wildcard includes subpackages. Any other class named in the file makes fromXML throw.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class[]{String.class, Date.class});
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypesByWildcard(new String[]{"com.ixnorel.bm4.enduser.model.**"});
		try (FileReader reader=new FileReader(file)) {
			// Only I/O errors such as a missing file are caught here. A parse failure or a permission failure is
			// thrown from fromXML before the tree is touched.
			CfgSystem config=(CfgSystem)xstream.fromXML(reader);
			// The tree is rebuilt from the parsed config and then fully reloaded so the JTree sees
			// the new nodes.
			writeFieldsFromConfig(config);
			((DefaultTreeModel)mTree.getModel()).reload();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void onBtnDiscoverDamsCLick(){
		// Acts as a toggle: when discovery is not running, the panel registers for discover events
		// and starts it; otherwise discovery is stopped.
		if(!checkCuStatus()) return; 
		if(mCu==null) return;
		// The button stays disabled until a start, stop or interrupt callback re-enables it, so a
		// second click cannot be sent in between.
		mBtnDiscoverDams.setEnabled(false);
		if(!mIsDiscoverDams){
			mCu.addListenerDiscoverDams(this);
			mCu.discoverDamStart();
		}
		else mCu.discoverDamStop();
	}
	private void onPopupMenuShow(MouseEvent e){
		// The node under the pointer is selected first so the popup acts on it. Clicks outside any
		// row do nothing, and a node that returns no menu shows nothing.
		TreePath path=mTree.getPathForLocation(e.getX(), e.getY());
		if(path==null) return;
		mTree.setSelectionPath(path);
		Node node=(Node)path.getLastPathComponent();
		if(node==null)return;
		JPopupMenu popupMenu=node.getPopupMenu();
		if(popupMenu!=null){
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	private void onTreeSelectionChanged(TreeSelectionEvent e){
		//Get the current selected node
		TreePath path=e.getNewLeadSelectionPath();
		if(path==null)return;
		Node node=(Node)path.getLastPathComponent();
		if(node==null)return;
		JPanel pnl=node.getPanel();
		// The right side is replaced only when the node supplies a panel; otherwise the previous
		// panel stays.
		if(pnl!=null){
			mPnlRightCenter.removeAll();
			mPnlRightCenter.add(pnl);
			validate();
			repaint();
		}
	}
	
	@Override
	public void onPopupMenuRemoveString(NodeString node) {
		Node parent=(Node)node.getParent();
		// The preorder predecessor is taken before removal so the selection can move there. For
		// the first string it is the CU node; for a later string it is the last DAM of the string
		// above, or that string itself if it has no DAMs.
		Node previous=(Node)node.getPreviousNode();
		parent.remove(node);
		((DefaultTreeModel)mTree.getModel()).reload(parent);
		mTree.setSelectionPath(new TreePath(previous.getPath()));
		// Removing a string also removes its DAMs, so both counts are refreshed.
		mNodeCu.updateStringCount(getStringCount());
		mNodeCu.updateDamCount(getDamCount());
	}
	@Override
	public void onPopupMenuRemoveDam(NodeDam node) {
		Node parent=(Node)node.getParent();
		// For a DAM, the predecessor is the previous DAM of the same string, or the string itself.
		Node previous=(Node)node.getPreviousNode();
		parent.remove(node);
		((DefaultTreeModel)mTree.getModel()).reload(parent);
		mTree.setSelectionPath(new TreePath(previous.getPath()));
		mNodeCu.updateDamCount(getDamCount());
		
	}
	@Override
	public void onPopupMenuAddString(NodeCu node) {
		// Strings and DAMs added from the popup carry UID 0; discovery passes the device UID
		// instead.
		addString(0);
	}
	@Override
	public void onPopupMenuAddDam(NodeString node) {
		addDam(node,0);
	}

	@Override
	public void onReload(Node node) {
		((DefaultTreeModel)mTree.getModel()).reload(node);
	}

	@Override
	public void onDamBatteryInstallationDateChanged(Date date) {
		//Get the current selected node
		TreePath paths[]=mTree.getSelectionPaths();
		if(paths==null)return;
		System.out.println("Battery installation date changed, "+date);
		for(TreePath path:paths){
			try{
				NodeDam dam=(NodeDam)path.getLastPathComponent();
				if(dam==null) continue;
				System.out.println("onDamBatteryInstallationDateChanged "+dam);
				dam.setBatteryInstallationDate(date);
			}catch(Exception e){
				//Only NodeDam have BatteryInstallationDate so we can just ignore cast exception
			}
		}
	}

	@Override
	public void onDamBatteryIndexChanged(int index) {
		//Get the current selected node
		TreePath paths[]=mTree.getSelectionPaths();
		if(paths==null)return;
		for(TreePath path:paths){
			try{
				NodeDam dam=(NodeDam)path.getLastPathComponent();
				if(dam==null) continue;
				System.out.println("onDamBatteryIndexChanged "+dam);
				dam.setBatteryIndex(index);
			}catch(Exception e){
				//Only NodeDam have BatteryIndex so we can just ignore cast exception
			}
		}
	}
	@Override
	public void onDamRiMaxChanged(int value) {
		//Get the current selected node
		TreePath paths[]=mTree.getSelectionPaths();
		if(paths==null)return;
		for(TreePath path:paths){
			try{
				NodeDam dam=(NodeDam)path.getLastPathComponent();
				if(dam==null) continue;
				System.out.println("onDamRiMaxChanged "+dam);
				dam.setMaxRi(value);
			}catch(Exception e){
				//Only NodeDam have BatteryMaxRi so we can just ignore cast exception
			}
		}
	}

	@Override
	public void onBatteryChanged() {
		// After the battery list changes, every string and every DAM refreshes its battery data,
		// so the DAM editors see the new list.
		for(int iString=0;iString<mNodeCu.getChildCount();iString++){
			NodeString nodeString=(NodeString)mNodeCu.getChildAt(iString);
			nodeString.updateBatteries();
			for(int iDam=0;iDam<nodeString.getChildCount();iDam++){
				NodeDam nodeDam=(NodeDam)nodeString.getChildAt(iDam);
				nodeDam.updateBatteries();
			}
		}
	}

	@Override
	/**
	 * Get the position of this node among its siblings
	 */
	public int getPositionIndex(Node node) {
		// A node without a parent gets index 0; otherwise the result is its position among its
		// siblings.
		Node parent=(Node)node.getParent();
		if(parent==null) return 0;
		return parent.getIndex(node);
	}

	@Override
	public CfgBattery[] getBatteries() {
		// Returns the battery node's own array as provided by getCfg.
		return mNodeBatteries.getCfg();
	}

	@Override
	public void onConfigGetStarted() {
		
	}

	@Override
	public void onConfigGetStatusUpdate(int value) {
		
	}

	@Override
	public void onConfigGetFinished(final ComPacket.RESULT error, final CfgSystem config) {
		final PnlConfiguration instance=this;
		// The tree and button updates are queued on the Swing event thread. The buttons are
		// re-enabled before the error check, so a failed read can be retried.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				mBtnReadFromCu.setEnabled(true);
				mBtnWriteToCu.setEnabled(true);
				if(error!=ComPacket.RESULT.SUCCESS){
					sLog.log(Level.INFO,"Get config error "+error);
					return;
				}
				instance.writeFieldsFromConfig(config);
				// The CU node is named with its UID as 8 uppercase hex digits; for example, 0x1A2B
				// gives "00001A2B".
				if(mNodeCu!=null) mNodeCu.setName(String.format("%08X", config.getCu().getUid()));
				((DefaultTreeModel)mTree.getModel()).reload();
			}
		});
		
	}

	@Override
	public void onConfigSetStarted() {
		
	}

	@Override
	public void onConfigSetSendingUpdate(CfgSystem cfg, int current, int totalLen) {
		
	}

	@Override
	public void onConfigSetFinished(ComPacket.RESULT error, CfgSystem config) {
		// Unlike the get callback, this runs its UI work directly on the calling thread, and it
		// shows a dialog on error.
		mBtnReadFromCu.setEnabled(true);
		mBtnWriteToCu.setEnabled(true);
		if(error!=ComPacket.RESULT.SUCCESS){
			JOptionPane.showMessageDialog(this, "Write configuration error", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	@Override
	public void onDiscoverDamsStartCompleted(ComPacket.RESULT error) {
		// Only SUCCESS marks discovery as running and shows the indeterminate progress bar. For
		// any other result the flag stays false and the button is re-enabled with its "Start
		// discover" text.
		switch(error){
		case SUCCESS:
			mIsDiscoverDams=true;
			mBtnDiscoverDams.setText("Stop discover");
			mProgressDiscover.setString("Discovering devices");
			mProgressDiscover.setStringPainted(false);
			mProgressDiscover.setIndeterminate(true);
			mProgressDiscover.setVisible(true);
			break;
			default:
				break;
		
		}	
		mBtnDiscoverDams.setEnabled(true);
	}
	@Override
	public void onDiscoverDamsInterrupted(ComPacket.RESULT error) {
		// SUCCESS and NOT_IN_DISCOVER_STATE both reset the discovery state. Other results leave
		// the flag and the bar as they are, but the listener is removed in every case.
		switch(error){
		case SUCCESS:
		case NOT_IN_DISCOVER_STATE:
			mIsDiscoverDams=false;
			mBtnDiscoverDams.setText("Start discover");
			mProgressDiscover.setIndeterminate(false);
			mProgressDiscover.setVisible(false);
			break;
		default:
			break;
		
		}			
		//Remove listener to avoid too much listener notifications
		mCu.removeListenerDiscoverDams(this);
		mBtnDiscoverDams.setEnabled(true);
	}
	@Override
	public void onDiscoverDamsStopCompleted(ComPacket.RESULT error) {
		// A stop resets the discovery state whatever result it carries.
		mIsDiscoverDams=false;
		mBtnDiscoverDams.setText("Start discover");
		mProgressDiscover.setIndeterminate(false);
		mProgressDiscover.setVisible(false);
		mBtnDiscoverDams.setEnabled(true);
		//remove listener to avoid too much listener notifications
		mCu.removeListenerDiscoverDams(this);
	}
	@Override
	public void onDiscoverDamsDeviceFound(final DeviceType type, com.ixnorel.bm4.enduser.model.BmdamType subType, final long uid, String fwVersion) {
		// The device type and its UID are logged, with the UID as 8 hex digits.
		sLog.log(Level.INFO,"Device "+type+" ["+String.format("%08X",uid)+"] discovered ");
		// The tree is read and changed on the Swing event thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				NodeString selectedString;
				DefaultMutableTreeNode node=(DefaultMutableTreeNode)mTree.getLastSelectedPathComponent();
				switch(type){
				case IDAM:
					// An IDAM becomes a new string under the CU when its UID is not yet in the
					// tree, whatever is selected.
					if(!isUidOnTree(uid)) addString(uid);
					break;
				default:
					//Other devices are attached to the selected string only
					if(node==null || node.getParent() != mNodeCu) break;
					selectedString=(NodeString)node;
					if(selectedString!=null){
						switch(type){
						case IDAM:
							CfgString cfg=selectedString.getCfg();
							if(cfg.getUid()==0){
								cfg.setUid(uid);
								selectedString.setCfg(cfg);
							}
							break;
						case DAM:
							// mCu.bip(100) is called only for a new DAM; a UID already in the tree
							// is ignored without it.
							if(!isUidOnTree(uid)) {
								mCu.bip(100);
								addDam(selectedString, uid);
							}
							break;
						default:
							break;
						}
					}
					break;
				}
			}
		});
	}
	@Override
	public void onConnectionCu(Com com, boolean result) {
		// A successful connection enables the three CU buttons; a failed one is handled exactly
		// like a disconnection.
		if(result){
			mBtnReadFromCu.setEnabled(true);
			mBtnWriteToCu.setEnabled(true);
			mBtnDiscoverDams.setEnabled(true);
		}
		else {
			onConnectionCuDisconnected(com);
		}
		
	}
	@Override
	public void onConnectionCuStatusUpdate(StatusCu status) {
		
	}
	
	@Override
	public void onConnectionCuDisconnected(Com com) {
		// Only the CU buttons are disabled; the file buttons stay usable without a connection.
		mBtnReadFromCu.setEnabled(false);
		mBtnWriteToCu.setEnabled(false);
		mBtnDiscoverDams.setEnabled(false);
	}
}
