/*
 * Main application window: it owns the Cu controller, registers itself for Cu's connection,
 * configuration, RTC, discovery, update and data file callbacks and for DatabaseConnector's
 * database events, and shows the working panels as tabs. Long operations show the glass overlay
 * with a progress message, and the matching finish callback hides it again. After a successful
 * connection the callbacks chain the startup reads: configuration, then the data file list, then
 * the RTC. Two boolean flags decide whether each follow-up read is still due. A discovered unit
 * whose web server file version is older than the bundled one leads to an optional file upload.
 */
package com.ixnorel.bm4.enduser.view;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.ctrl.Cu.IConfig;
import com.ixnorel.bm4.enduser.ctrl.Cu.IConnectionCu;
import com.ixnorel.bm4.enduser.ctrl.Cu.IDataFile;
import com.ixnorel.bm4.enduser.ctrl.Cu.IDiscoverCu;
import com.ixnorel.bm4.enduser.ctrl.Cu.IRtc;
import com.ixnorel.bm4.enduser.ctrl.Cu.IUpdateCu;
import com.ixnorel.bm4.enduser.ctrl.Cu.IWebserverFile;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector.IDatabaseConnector;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DataFile;
import com.ixnorel.bm4.enduser.model.DataSlot;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.enduser.view.configuration.PnlConfiguration;
import com.ixnorel.bm4.enduser.view.connection.PnlConnection;
import com.ixnorel.bm4.enduser.view.database.PnlDatabase;
import com.ixnorel.bm4.enduser.view.help.PnlHelp;
import com.ixnorel.bm4.enduser.view.review.PnlReview;
import com.ixnorel.bm4.enduser.view.system.PnlSystem;
import com.ixnorel.common.lib.QuietWrapper;
import com.ixnorel.common.lib.Rtc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class ViewMain extends JFrame implements IDiscoverCu, IConnectionCu, IConfig, IRtc, IUpdateCu, IDataFile, IDatabaseConnector 
{
	private static final long serialVersionUID = -3194165694826992046L;
	private Cu mCu;
	private PnlConnection mPnlConnection;
	private PnlSystem mPnlSystem;
	private JTabbedPane mTabbedPane;
	private PnlConfiguration mPnlSetup;
	private PnlGlass mPnlGlass;
	private PnlDatabase mPnldatabase;
	private PnlReview mPnlReview;
	private PnlHelp mPnlHelp;
	
	/**
	 * Number of units reported since the last discovery start; onDiscoverCuStarted resets it to
	 * zero.
	 */
	private int mDiscoveredCount;
	/**
	 * True only from a successful connection until the end of the next configuration read, so the
	 * "another user is configuring" handling applies to that first read only.
	 */
	private boolean mIsConnecting = false;
	
	/**
	 * These flags make the list read and the RTC read run once per connection: onConnectionCu sets
	 * both, and each finish handler clears its flag before it issues the request.
	 */
	private boolean mIsGetRtcDue = true;
	private boolean mIsGetDataFileListDue = true;
	
	/**
	 * Each list holds five icon sizes; the frame switches between the two lists when the
	 * connection state changes.
	 */
	ArrayList<Image> mImageListConnected;
	ArrayList<Image> mImageListDisconnected;
	
	/**
	 * Create the frame.
	 */
	public ViewMain() {
		// Components and Cu must exist before the discovery thread below runs, since that thread
		// calls mPnlConnection.
		initComponents();
		
		//Discover at startup
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Waits one second off the event thread, then hands the discovery call to the
				// event thread so the panel is only touched there.
				QuietWrapper.sleep(1000);
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						mPnlConnection.discover();
					}
				});
			}
		}).start();

		
	}

	private void initComponents() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setMinimumSize(new Dimension(1000, 640));
		getContentPane().setLayout(new GridLayout(1, 0, 0, 0));
		
		// The glass pane covers the whole frame; it stays hidden until a callback below shows it
		// with a message.
		mPnlGlass = new PnlGlass();
		setGlassPane(mPnlGlass);
		mPnlGlass.setVisible(false);

		mCu = new Cu();
		
		
		mCu.addListenerConnection(this);
		mCu.addListenerConfig(this);
		mCu.addListenerRtc(this);
		mCu.addListenerDiscover(this);
		mCu.addListenerUpdateCu(this);
		mCu.addListenerDataFile(this);
		DatabaseConnector.addListener(this);
		
		mTabbedPane = new JTabbedPane(JTabbedPane.TOP);
		getContentPane().add(mTabbedPane);
		
		mPnlConnection = new PnlConnection(mCu);
		mTabbedPane.addTab("CU Connection", null, mPnlConnection, null);
		
		mPnlSetup = new PnlConfiguration(mCu);
		mTabbedPane.addTab("System Configuration", null, mPnlSetup, null);
		
		mPnlSystem  = new PnlSystem(mCu);
		
		mTabbedPane.addTab("System Overview", null, mPnlSystem, null);

		mPnldatabase = new PnlDatabase(mCu);
		mTabbedPane.addTab("Database Management", null, mPnldatabase, null);
		
		mPnlReview = new PnlReview();
		mTabbedPane.addTab("Data Review", null, mPnlReview, null);
		
		mPnlHelp = new PnlHelp(mCu);
		mTabbedPane.addTab("Help", null, mPnlHelp, null);

		
        mImageListConnected = new ArrayList<Image>();
        mImageListDisconnected = new ArrayList<Image>();

        mImageListConnected.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm16X16-g.png")));
        mImageListConnected.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm24X24-g.png")));
        mImageListConnected.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm32X32-g.png")));
        mImageListConnected.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm48X48-g.png")));
        mImageListConnected.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm64X64-g.png")));


        mImageListDisconnected.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm16X16-r.png")));
        mImageListDisconnected.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm24X24-r.png")));
        mImageListDisconnected.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm32X32-r.png")));
        mImageListDisconnected.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm48X48-r.png")));
        mImageListDisconnected.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm64X64-r.png")));
    
        // Starts with the disconnected icons, because no unit is connected at startup.
        setIconImages(mImageListDisconnected);
        
        setExtendedState( ViewMain.MAXIMIZED_BOTH );
	}

	/**
	 * Handles the four values -4 to -1 first: -4, -3 and -2 never need an update, and -1 always
	 * does. Any other value needs an update only when the bundled version is strictly newer. For
	 * example, a bundled version of 7 against a unit at 5 gives true, and a unit at 7 gives false.
	 */
	private boolean isWebserUpdateRequired(DiscoverDescriptor descriptor) {
		
		int webserverFileVersionCu = descriptor.getWebserverFileVersion();
		
		switch(webserverFileVersionCu)
		{
			case 0xfffffffc: // -4
			case 0xfffffffd: // -3
			case 0xfffffffe: // -2
				return false;
			case 0xffffffff: // -1
				return true;
		}
        
		if (Info.getWebserverFileVersion() > webserverFileVersionCu)
        {
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns on any answer other than Yes. The listener is registered before webserverFileWrite
	 * so that the start callback reaches it. It removes itself on finish, so repeated updates do
	 * not add listeners one on top of another.
	 */
	private void updateWebserverFiles()
	{
	    final ViewMain instance = this;

		int result = JOptionPane.showConfirmDialog(instance,"Web server files update available. Update now?", "Web server files update", JOptionPane.YES_NO_OPTION);
		if (result != JOptionPane.YES_OPTION)
		{
			return;
		}
		
		IWebserverFile listener = new IWebserverFile() {
			
			@Override
			public void onWebserverFileWriteStarted() {
				instance.mPnlGlass.setVisible(true, "Updating webserver files");
				
			}
			
			@Override
			public void onWebserverFileWritten(String filename, int totalLen, int totalDataSent) {
				// Integer percentage of bytes sent over the total; for example, 3000 of 12000
				// bytes gives 25.
				instance.mPnlGlass.setText("Sending  " + filename + " " + (totalDataSent*100)/(totalLen) + "% done");
			}
			
			@Override
			public void onWebserverFileWriteFinished(RESULT error) {
				System.out.println("onWebserverFileWriteFinished, error:" + error);
				instance.mPnlGlass.setVisible(false, "");
				instance.mCu.removeListenerWebserverFile(this);
				if(error != RESULT.SUCCESS)
				{
					JOptionPane.showMessageDialog(instance, "Update webserver files failled with the following error: " + error, "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			
			@Override
			public void onWebserverFileNextFileStarted(String name) {
				instance.mPnlGlass.setText("Sending " + name);
			}
		};
		mCu.addListenerWebserverFile(listener);
		
		mCu.webserverFileWrite(Info.getWebServerFiles());
	}
	
	@Override
	public void onConnectionCu(final Com com, boolean result) {
		if(result)
		{
			//Connected
			setIconImages(mImageListConnected);
			this.setTitle("Connected to " + com.getDescriptor().getName() + " on " + com.getConnectionName());

			mCu.bip(100);
			mIsGetRtcDue = true;
			mIsGetDataFileListDue = true;
			mIsConnecting = true;
			
			mCu.configGet();
		}
		else
		{
			//Disconnected
			setIconImages(mImageListDisconnected);
			this.setTitle("Disconnected");
		}
	}
	
	@Override
	public void onConnectionCuStatusUpdate(StatusCu status) {
	}

	@Override
	public void onConnectionCuDisconnected(Com com) {
		//Disconnected
		setIconImages(mImageListDisconnected);
		this.setTitle("Disconnected");
	}

	@Override
	public void onConfigGetStarted() {
		mPnlGlass.setVisible(true, "Reading configuration");
	}

	@Override
	public void onConfigGetStatusUpdate(int value) {
		mPnlGlass.setText("Reading configuration " + value + "%done");
	}

	@Override
	public void onConfigGetFinished(RESULT error, final CfgSystem cfg) {
		mPnlGlass.setVisible(false, "");
		// On success, the data file list is requested only if it is still due for this connection.
		if(error == RESULT.SUCCESS)
		{
			if(mIsGetDataFileListDue)
			{
				mIsGetDataFileListDue = false;
				mCu.dataFileGetList();
			}
		}
		else
		{
			// IN_CONFIG_STATE during a connect drops the connection on the event thread.
			// ignoreNextDisconnection is called before disconnect so that the panel is told before
			// the disconnection takes place.
			if(mIsConnecting && error == RESULT.IN_CONFIG_STATE )
			{
				final Component instance = this;
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						mPnlConnection.ignoreNextDisconnection();
						mCu.disconnect();
						JOptionPane.showMessageDialog(instance, "Cannot connect now because another user is configuring the Central Unit, please retry later.", "Info", JOptionPane.INFORMATION_MESSAGE);
					}
				});
			}
		}
		// Cleared whatever the result, so later configuration reads in the same connection never
		// trigger the disconnect above.
		mIsConnecting = false;
	}

	@Override
	public void onConfigSetStarted() {
		mPnlGlass.setVisible(true, "Writing configuration");
	}

	@Override
	public void onConfigSetSendingUpdate(CfgSystem cfg, int current, int totalLen) {
		// Integer percentage; for example, 150 of 600 gives 25.
		mPnlGlass.setText("Writing configuration " + (current*100)/totalLen + "% done");
	}

	/**
	 * Refreshes the file list after every configuration write, whatever the result and regardless
	 * of mIsGetDataFileListDue.
	 */
	@Override
	public void onConfigSetFinished(RESULT error, CfgSystem cfg) {
		mPnlGlass.setVisible(false, "");
		mCu.dataFileGetList();
	}

	@Override
	public void onRtcGetStarted() {
		mPnlGlass.setVisible(true, "Getting RTC");
	}

	@Override
	public void onRtcGetCompleted(RESULT error, Rtc rtc) {
		// Also cleared when the RTC read was started elsewhere, so a later list finish in the same
		// connection will not request the RTC again.
		mIsGetRtcDue = false;
		mPnlGlass.setVisible(false, "");
	}

	@Override
	public void onRtcSetStarted(Rtc rtc) {
		mPnlGlass.setVisible(true, "Setting RTC");
	}

	@Override
	public void onRtcSetCompleted(RESULT error, Rtc rtc) {
		mPnlGlass.setVisible(false, "");
	}

	@Override
	public void onDiscoverCuStarted() {
		mDiscoveredCount = 0;
		mPnlGlass.setVisible(true, "Discovering devices");
	}

	@Override
	public void onDiscoverCuFound(Com com) {
		mDiscoveredCount++;
		mPnlGlass.setText("Discovering devices [" + mDiscoveredCount + " found]");
	}

	@Override
	public void onDiscoverCuFinished() {
		mPnlGlass.setVisible(false, "");
	}

	@Override
	public void onDiscoverCuGetDiscoverDescriptor(final DiscoverDescriptor descriptor) {
		// Defers the version check and the confirmation dialog to the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(isWebserUpdateRequired(descriptor))
				{
					updateWebserverFiles();
				}
			}
		});
	}

	@Override
	public void onUpdateCuStart() {
		mPnlGlass.setVisible(true, "Updating CU");
		
	}

	@Override
	public void onUpdateCuDataSent(int totalLen, int totalDataSent) {
		mPnlGlass.setText("Updating CU  " + (totalDataSent*100)/(totalLen) + "% done");
	}

	@Override
	public void onUpdateCuCompleted(final RESULT error) {
		// Hides the overlay at once, then shows the outcome and restarts discovery on the event
		// thread so that the unit list is read again.
		mPnlGlass.setVisible(false, "");
		final ViewMain instance = this;
		EventQueue.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if(error == RESULT.SUCCESS)
				{
					JOptionPane.showMessageDialog(instance, "Update completed", "Success", JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(instance, "Update error", "Error", JOptionPane.ERROR_MESSAGE);
				}
				mPnlConnection.discover();
			}
		});
	}

	@Override
	public void onDataFileGetListStarted() {
		mPnlGlass.setVisible(true, "Getting database list");
	}

	@Override
	public void onDataFileGetListFileFound(DataFile dataFile) {
	}

	@Override
	public void onDataFileGetListFinished(RESULT error) {
		mPnlGlass.setVisible(false, "");
		// Last step of the connect chain: the RTC is read once per connection, whatever the list
		// result.
		if(mIsGetRtcDue)
		{
			mIsGetRtcDue = false;
			mCu.rtcGet();
		}
	}

	/**
	 * These data file callbacks are required by the interface and do nothing in this frame.
	 */
	@Override public void onDataFileGetConfigStarted(DataFile dataFile) { }
	@Override public void onDataFileGetConfigStatusUpdate(int current, int totalLen) { }
	@Override public void onDataFileGetConfigFinished(RESULT error, DataFile dataFile, CfgSystem cfg) { }
	@Override public void onDataFileDeleteStarted(DataFile dataFile) { }
	@Override public void onDataFileDeleteFinished(RESULT error, DataFile dataFile) { }
	@Override public void onDataFileGetDataStarted(DataFile dataFile, long offset, long size) {}
	@Override public void onDataFileGetDataReceived(DataFile dataFile, List<DataSlot> slots, byte[] rawBuffer, long startOffset, long currentOffset, long total) {}
	@Override public void onDataFileGetCurrent(String objectId) { }
	@Override public void onDataFileGetDataFinished(RESULT error) { }

	@Override
	public void onDataFileCreateNewStarted() {
		mPnlGlass.setVisible(true, "Creating new data file");
	}

	@Override
	public void onDataFileCreateNewFinished(RESULT error) {
		mPnlGlass.setVisible(false, "");
	}

	@Override public void onDatabasesListChanged() { }
	@Override public void onDatabaseContentChanged(int databaseId) { }
	@Override
	public void onDatabaseDeleteStarted(Database db) {
		// The message shows the database through its toString.
		mPnlGlass.setVisible(true, "Deleting database " + db + ". Please wait, this may take a while.");
	}
	@Override
	public void onDatabaseDeleteFinished() {
		mPnlGlass.setVisible(false, "");
	}	
}
