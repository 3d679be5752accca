/*
 * Opens the main viewer window: a tabbed frame holding a connection tab and a system overview tab,
 * both driven by a single Cu controller that reports discovery, connection, configuration and RTC
 * events back to this frame. Each long operation shows the glass pane with a status text while it
 * runs and hides it when the finished callback arrives. One second after the frame is built,
 * discovery starts on the event thread. When a discovered unit reports an older web server file
 * version, the user is offered an upload, and after a connection is made the configuration is read
 * and checked to see whether another user is already configuring the unit.
 */
package com.ixnorel.bm4.enduser.view;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.enduser.view.connection.PnlConnection;
import com.ixnorel.bm4.enduser.view.system.PnlSystem;
import com.ixnorel.common.lib.IxnorelLookAndFeel;
import com.ixnorel.common.lib.QuietWrapper;
import com.ixnorel.common.lib.Rtc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ViewViewer extends JFrame implements Cu.IDiscoverCu, Cu.IConnectionCu, Cu.IConfig, Cu.IRtc {
  private static final long serialVersionUID = -3194165694826992046L;

  private Cu mCu;
  private PnlConnection mPnlConnection;
  private JPanel mPnlSystem;
  private JTabbedPane mTabbedPane;

  private PnlGlass mPnlGlass;
  private int mDiscoveredCount;// Number of discovered devices
  /**
   * Set only between a successful connection and the end of the configuration read that follows
   * it.
   */
  private boolean mIsConnecting = false;
  /**
   * Window icons in five sizes; the connected set and the disconnected set are swapped when the
   * connection state changes.
   */
  ArrayList<Image> mImageListConnected;
  ArrayList<Image> mImageListDisconnected;

  /** Starts the viewer as Main starts the end-user program: look and feel, configuration file, frame. */
  public static void main(String[] args) {
    IxnorelLookAndFeel.setAsCurrent();
    CfgSw.checkConfigFile(null);
    new ViewViewer().setVisible(true);
  }

  /**
   * Create the frame.
   */
  public ViewViewer() {
    initIcons();
    setTitle(new StringBuilder("Battmaster viewer ").append(Info.getSwVersion()).append(" ")
        .append(Info.getTitleAddedInfo()).toString());
    setLocationRelativeTo(null);
    initComponents();

    // Runs on a separate thread so the one-second wait does not block the constructor or the event
    // thread; discovery itself is then posted back to the event thread because it touches Swing
    // components.
    new Thread(new Runnable() {
      @Override
      public void run() {
        QuietWrapper.sleep(1000L);

        EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
            mPnlConnection.discover();
          }
        });
      }
    }).start();

  }

  private void initIcons() {
    mImageListConnected = new ArrayList<>();
    mImageListDisconnected = new ArrayList<>();
    mImageListConnected.add(Toolkit.getDefaultToolkit()
        .getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm16X16-g.png")));
    mImageListConnected.add(Toolkit.getDefaultToolkit()
        .getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm24X24-g.png")));
    mImageListConnected.add(Toolkit.getDefaultToolkit()
        .getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm32X32-g.png")));
    mImageListConnected.add(Toolkit.getDefaultToolkit()
        .getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm48X48-g.png")));
    mImageListConnected.add(Toolkit.getDefaultToolkit()
        .getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm64X64-g.png")));
    mImageListDisconnected.add(Toolkit.getDefaultToolkit()
        .getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm16X16-r.png")));
    mImageListDisconnected.add(Toolkit.getDefaultToolkit()
        .getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm24X24-r.png")));
    mImageListDisconnected.add(Toolkit.getDefaultToolkit()
        .getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm32X32-r.png")));
    mImageListDisconnected.add(Toolkit.getDefaultToolkit()
        .getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm48X48-r.png")));
    mImageListDisconnected.add(Toolkit.getDefaultToolkit()
        .getImage(getClass().getResource("/com/ixnorel/bm4/resources/images/bm64X64-r.png")));
    // The frame starts with the disconnected icons until a connection succeeds.
    setIconImages(mImageListDisconnected);
  }

  private void initComponents() {
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    setMinimumSize(new Dimension(1000, 640));
    getContentPane().setLayout(new GridLayout(1, 0, 0, 0));

    mPnlGlass = new PnlGlass();
    // The glass pane lies over the whole frame and serves as the progress overlay for every
    // operation below.
    setGlassPane(mPnlGlass);
    mPnlGlass.setVisible(false);

    // This frame subscribes to discovery, connection, configuration and RTC events from the single
    // Cu shared by both tabs.
    mCu = new Cu();
    mCu.addListenerConnection(this);
    mCu.addListenerConfig(this);
    mCu.addListenerRtc(this);
    mCu.addListenerDiscover(this);

    mTabbedPane = new JTabbedPane(SwingConstants.TOP);
    getContentPane().add(mTabbedPane);

    mPnlConnection = new PnlConnection(mCu);
    mTabbedPane.addTab("CU Connection", null, mPnlConnection, null);

    mPnlSystem = new PnlSystem(mCu);
    mTabbedPane.addTab("System Overview", null, mPnlSystem, null);

    setExtendedState(JFrame.MAXIMIZED_BOTH);
  }

  /**
   * Compare discovered web server file version to internal resource web server file version
   * 
   * @param descriptor discovered central unit descriptor
   * @return true if an update is required, false if existing file are up to date
   */
  private boolean isWebserUpdateRequired(DiscoverDescriptor descriptor) {
    int webserverFileVersionCu = descriptor.getWebserverFileVersion();
    // The listed negative values are decided on their own, and any other value is compared with
    // the bundled version.
    switch (webserverFileVersionCu) {
      case -1: {
        return true;// update is required
      }
      case -2:
      case -3:
      case -4: {
        return false;// no update required
      }
      default: {
        // For example, a bundled version of 5 against a unit at 3 gives true, while a unit already
        // at 5 gives false.
        return Info.getWebserverFileVersion() > webserverFileVersionCu;
      }
    }
  }

  /**
   * Request for web server files update.
   */
  private void updateWebserverFiles() {
    int result = JOptionPane.showConfirmDialog(this, "Web server files update available. Update now?",
        "Web server files update", JOptionPane.YES_NO_OPTION);

    // Declining the dialog, or closing it, sets the automatic update inhibit flag to false and
    // sends nothing.
    if (result != JOptionPane.YES_OPTION) {
      CfgSw.setAutomaticUpdateHihibit(false);
      // update not selected;
      return;
    }

    // Turns the progress of the file upload into glass pane updates, and on finish removes itself
    // from the Cu, hides the pane and reports any error.
    Cu.IWebserverFile listener = new Cu.IWebserverFile() {
      @Override
      public void onWebserverFileWriteStarted() {
        mPnlGlass.setVisible(true, "Updating webserver files");
      }

      @Override
      public void onWebserverFileNextFileStarted(String name) {
        mPnlGlass.setText(new StringBuilder("Sending ").append(name).toString());
      }

      @Override
      public void onWebserverFileWritten(String name, int totalLen, int totalDataSent) {
        // Integer percentage with totalLen assumed nonzero, e.g. 512 bytes sent of 2048 shows 25%
        // done.
        mPnlGlass.setText(
            new StringBuilder("Sending  ").append(name).append(" ").append(totalDataSent * 100 / totalLen)
                .append("% done").toString());
      }

      @Override
      public void onWebserverFileWriteFinished(ComPacket.RESULT error) {
        System.out.println(new StringBuilder("onWebserverFileWriteFinished, error:").append(error).toString());
        mPnlGlass.setVisible(false, "");
        // Removing itself means a later upload does not also report through this listener.
        mCu.removeListenerWebserverFile(this);
        if (error != ComPacket.RESULT.SUCCESS) {
          JOptionPane.showMessageDialog(ViewViewer.this,
              new StringBuilder("Update webserver files failled with the following error: ").append(error).toString(),
              "Error", JOptionPane.ERROR_MESSAGE);
        }
        CfgSw.setAutomaticUpdateHihibit(false);
      }

    };
    // The listener is registered before the write is requested, so it is already in place for the
    // callbacks that the write produces.
    mCu.addListenerWebserverFile(listener);
    mCu.webserverFileWrite(Info.getWebServerFiles());
  }

  @Override
  public void onConnectionCu(Com com, boolean result) {
    // The flag is set to true on every connection result or disconnection, and set back to false
    // only after the web server check or upload.
    CfgSw.setAutomaticUpdateHihibit(true);

    if (result) {
      setIconImages(mImageListConnected);
      setTitle(new StringBuilder("Connected to ").append(com.getDescriptor().getName()).append(" on ")
          .append(com.getConnectionName()).toString());
      mCu.bip(100);
      // Marks the configuration read requested just below as the one made while connecting, which
      // onConfigGetFinished checks for.
      mIsConnecting = true;
      mCu.configGet();// get configuration after connection is established
    } else {
      setIconImages(mImageListDisconnected);
      setTitle("Disconnected");
    }
  }

  @Override
  public void onConnectionCuStatusUpdate(StatusCu status) {
  }

  @Override
  public void onConnectionCuDisconnected(Com com) {
    CfgSw.setAutomaticUpdateHihibit(true);
    setIconImages(mImageListDisconnected);
    setTitle("Disconnected");
  }

  @Override
  public void onConfigGetStarted() {
    mPnlGlass.setVisible(true, "Reading configuration");
  }

  @Override
  public void onConfigGetStatusUpdate(int value) {
    mPnlGlass.setText(new StringBuilder("Reading configuration ").append(value).append("%done").toString());
  }

  @Override
  public void onConfigGetFinished(ComPacket.RESULT error, CfgSystem cfg) {
    mPnlGlass.setVisible(false, "");

    // IN_CONFIG_STATE means the unit is busy with another configuring user; it leads to a
    // disconnect only for the read made while connecting, not for later reads.
    if (mIsConnecting && (error == ComPacket.RESULT.IN_CONFIG_STATE)) {
      // Only reported while connecting
      final Component viewer = this;// reference to the frame for the dialog
      EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
          // Tells the connection panel to ignore the disconnection that is about to happen, before
          // calling disconnect.
          mPnlConnection.ignoreNextDisconnection();// disconnection is expected
          mCu.disconnect();
          JOptionPane.showMessageDialog(viewer,
              "Cannot connect now because another user is configuring the Central Unit, please retry later.", "Info",
              JOptionPane.INFORMATION_MESSAGE);
        }
      });

    }

    // Cleared after every configuration read, whatever its result, so later reads never take the
    // path above.
    mIsConnecting = false;
  }

  @Override
  public void onConfigSetStarted() {
    mPnlGlass.setVisible(true, "Writing configuration");
  }

  @Override
  public void onConfigSetSendingUpdate(CfgSystem cfg, int current, int totalLen) {
    // Integer percentage of the bytes written, e.g. current 300 of totalLen 1200 shows 25% done.
    mPnlGlass.setText(
        new StringBuilder("Writing configuration ").append(current * 100 / totalLen).append("% done").toString());
  }

  @Override
  public void onConfigSetFinished(ComPacket.RESULT error, CfgSystem cfg) {
    mPnlGlass.setVisible(false, "");

    // The data file list is requested after every configuration write, whatever the error value.
    mCu.dataFileGetList();// request Data files to the central unit
  }

  @Override
  public void onRtcGetStarted() {
    mPnlGlass.setVisible(true, "Getting RTC");
  }

  @Override
  public void onRtcGetCompleted(ComPacket.RESULT error, Rtc rtc) {
    mPnlGlass.setVisible(false, "");
  }

  @Override
  public void onRtcSetStarted(Rtc rtc) {
    mPnlGlass.setVisible(true, "Setting RTC");
  }

  @Override
  public void onRtcSetCompleted(ComPacket.RESULT error, Rtc rtc) {
    mPnlGlass.setVisible(false, "");
  }

  @Override
  public void onDiscoverCuStarted() {
    // The counter restarts on each discovery so the "found" text counts only the current run.
    mDiscoveredCount = 0;
    mPnlGlass.setVisible(true, "Discovering devices");
  }

  @Override
  public void onDiscoverCuFound(Com com) {
    mDiscoveredCount++;
    mPnlGlass.setText(new StringBuilder("Discovering devices [").append(mDiscoveredCount).append(" found]").toString());
  }

  @Override
  public void onDiscoverCuFinished() {
    mPnlGlass.setVisible(false, "");
  }

  @Override
  public void onDiscoverCuGetDiscoverDescriptor(final DiscoverDescriptor descriptor) {
    // Posted to the event thread because the check can lead to a confirm dialog and glass pane
    // updates.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (isWebserUpdateRequired(descriptor)) {
          updateWebserverFiles();
        } else {
          // With no upload needed, the inhibit flag is set to false at once.
          CfgSw.setAutomaticUpdateHihibit(false);// no webser update is required
        }
      }
    });

  }

}
