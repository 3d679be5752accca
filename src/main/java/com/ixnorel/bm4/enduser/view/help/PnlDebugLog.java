/*
 * Shows UDP log datagrams received on port 52001 in a read-only text area, with buttons to clear
 * the text, copy it to the clipboard or save it to a text file. The constructor builds the
 * components, then starts a background thread. That thread opens a socket, broadcasts a start
 * message and loops forever receiving datagrams. Each datagram becomes a timestamped line that the
 * thread hands to the Swing event thread to append and scroll, so the text area is changed only
 * there.
 */
package com.ixnorel.bm4.enduser.view.help;

import com.ixnorel.common.lib.FileChooser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class PnlDebugLog extends JPanel {

	private static final long	serialVersionUID	= 7643985720976542100L;
	private JTextArea			mTextArea;
	/**
	 * A time of 14:05:09 is formatted as 14h05m09s, after the date and an underscore.
	 * SimpleDateFormat is not thread-safe; only the reading thread formats with this instance.
	 */
	private final DateFormat			DATE_FORMAT			= new SimpleDateFormat( "yyyy-MM-dd_HH'h'mm'm'ss's'" );
	private JScrollPane			mScrollTextArea;

	/**
	 * Create the panel.
	 */
	public PnlDebugLog() {
		// Components must exist before the thread starts, since its queued tasks append to
		// mTextArea and scroll mScrollTextArea.
		this.initComponents();
		
		final Thread lReadingThread = new Thread( new Runnable() {

			@Override
			public void run() {
				DatagramSocket lBroadcastClient = null;

				InetAddress lbroadcastAddress = null;
				try {
					// The limited broadcast address, used as the target of the start announcement.
					lbroadcastAddress = InetAddress.getByName( "255.255.255.255" );
				} catch( final UnknownHostException e ) {
					// Do nothing
				}

				// Open the communication socket
				try {
					// Looks for an interface that is up, is not loopback, virtual or
					// point-to-point, and has at least one address. The socket opened after a
					// match is bound to port 52001 on all local addresses, so the scan only
					// decides whether a socket is opened at all.
					final Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
					for( final NetworkInterface iface : Collections.list( ifaces ) ) {
						if( iface.isLoopback() )
							continue;

						final List<InterfaceAddress> ifAddress = iface.getInterfaceAddresses();
						if( ifAddress == null )
							continue; // Nothing to do here

						for( final InterfaceAddress ifAddr : ifAddress ) {
							if( ifAddr == null || iface.isVirtual() )
								continue;
							if( iface.isPointToPoint() )
								continue;
							if( !iface.isUp() )
								continue;

							// If the port cannot be bound, the exception reaches the catch below,
							// which ends the thread without any message.
							lBroadcastClient = new DatagramSocket( 52001 );
							break;
						}

						// Stops the interface scan once a socket is open, so at most one socket is
						// created.
						if( lBroadcastClient != null )
							break;
					}
				} catch( final Exception e1 ) {
					// Cannot set the broadcast socket for receiving
					return;
				}

				// 534 bytes; setData below replaces this buffer with the message bytes and sets
				// the length to match, so this size does not limit the announcement.
				final byte[] lcSendBuff = new byte[ 512 + 22 ];

				// Announce that logging started
				final DatagramPacket lsendPacket = new DatagramPacket( lcSendBuff, lcSendBuff.length, lbroadcastAddress, 52001 );
				lsendPacket.setData( "Logging started".getBytes() );
				try {
					// Broadcasts the start message to port 52001, the same port this socket
					// listens on; a send failure is only printed and listening goes on.
					lBroadcastClient.send( lsendPacket );
				} catch( final IOException e1 ) {
					e1.printStackTrace();
				}

				while( true ) {
					try {

						// A datagram longer than these 534 bytes is cut to the buffer size.
						final byte[] lcReceiveBuff = new byte[ 512 + 22 ];
						final DatagramPacket lReceivePacket = new DatagramPacket( lcReceiveBuff, lcReceiveBuff.length, null, 52001 );
						// Blocks until a datagram arrives; the loop has no exit, so the thread
						// keeps running as long as the process does.
						lBroadcastClient.receive( lReceivePacket );

						// The line is the stamp, " - ", the sender's address, ": ", the payload
						// decoded with the default charset and a CR LF ending. The address comes
						// from InetAddress.toString with its leading slash removed.
						final String line = PnlDebugLog.this.DATE_FORMAT.format( new Date() ) + " - "
								+ lReceivePacket.getAddress().toString().substring( 1 ) + ": "
								+ new String( lReceivePacket.getData(), 0, lReceivePacket.getLength() ) + "\r\n";

						// Swing components must be changed on the event thread, so the append is
						// queued there.
						SwingUtilities.invokeLater( new Runnable() {

							@Override
							public void run() {
								PnlDebugLog.this.mTextArea.append( line );

								// The scroll is queued again so that it runs after the layout
								// update caused by the append, when the scroll bar maximum
								// includes the new line.
								SwingUtilities.invokeLater( new Runnable() {

									@Override
									public void run() {
										PnlDebugLog.this.mScrollTextArea.getVerticalScrollBar().setValue(
												PnlDebugLog.this.mScrollTextArea.getVerticalScrollBar().getMaximum() );
									}
								} );
							}
						} );

					} catch( final Exception e2 ) {
						// A failure in one receive is printed and the loop moves on to the next
						// datagram.
						e2.printStackTrace();
					}
				}

			}
		},"CU log ouput pool");
		
		// Start listening for log frames
		lReadingThread.start();

	}

	private void initComponents() {
		final GridBagLayout gridBagLayout = new GridBagLayout();
		// Five columns and three rows with Double.MIN_VALUE in the last weight slot. Column 3
		// holds all the horizontal weight, so the buttons stay packed to the left, and row 0 gives
		// the text area all spare height.
		gridBagLayout.columnWidths = new int[ 5 ];
		gridBagLayout.rowHeights = new int[ 3 ];
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
		this.setLayout( gridBagLayout );

		this.mTextArea = new JTextArea();
		this.mTextArea.setEditable( false );
		final GridBagConstraints gbc_mtextArea = new GridBagConstraints();
		// Spans columns 0 to 3 so the text area runs the full width above the button row.
		gbc_mtextArea.gridwidth = 4;
		gbc_mtextArea.insets = new Insets( 0, 0, 5, 0 );
		gbc_mtextArea.fill = GridBagConstraints.BOTH;
		gbc_mtextArea.gridx = 0;
		gbc_mtextArea.gridy = 0;

		this.mScrollTextArea = new JScrollPane( this.mTextArea );
		this.mScrollTextArea.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		this.add( this.mScrollTextArea, gbc_mtextArea );

		final JButton btnClear = new JButton( "Clear" );
		btnClear.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( final ActionEvent e ) {
				PnlDebugLog.this.mTextArea.setText( "" );
			}
		} );
		final GridBagConstraints gbc_btnClear = new GridBagConstraints();
		gbc_btnClear.insets = new Insets( 0, 0, 0, 5 );
		gbc_btnClear.gridx = 0;
		gbc_btnClear.gridy = 1;
		this.add( btnClear, gbc_btnClear );

		final JButton btnSave = new JButton( "Save" );
		btnSave.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( final ActionEvent e ) {
				// A null result ends the action without writing anything.
				final File file = FileChooser.saveFile( PnlDebugLog.this, null, null, "Text", ".txt" );
				if( file == null )
					return;

				try {
					// The finally closes the stream even when the write fails. The text is written
					// in the platform default charset, and any failure to open, write or close is
					// shown in an error dialog.
					final FileOutputStream os = new FileOutputStream( file );
					try {
						os.write( PnlDebugLog.this.mTextArea.getText().getBytes() );
					} finally {
						os.close();
					}
				} catch( final Exception e1 ) {
					JOptionPane.showMessageDialog( PnlDebugLog.this, "Could not save the log: " + e1.getMessage(), "Save",
							JOptionPane.ERROR_MESSAGE );
				}
			}
		} );

		final JButton btnCopy = new JButton( "Copy" );
		btnCopy.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( final ActionEvent e ) {
				final Toolkit toolkit = Toolkit.getDefaultToolkit();
				final Clipboard clipboard = toolkit.getSystemClipboard();
				final StringSelection strSel = new StringSelection( PnlDebugLog.this.mTextArea.getText() );
				// With a null owner, no callback runs when another application later replaces the
				// clipboard contents.
				clipboard.setContents( strSel, null );
			}
		} );
		final GridBagConstraints gbc_btnCopy = new GridBagConstraints();
		gbc_btnCopy.insets = new Insets( 0, 0, 0, 5 );
		gbc_btnCopy.gridx = 1;
		gbc_btnCopy.gridy = 1;
		this.add( btnCopy, gbc_btnCopy );
		// Save is added last but placed in column 2, after Clear and Copy; the grid position, not
		// the order of add calls, decides the button order.
		final GridBagConstraints gbc_btnSave = new GridBagConstraints();
		gbc_btnSave.insets = new Insets( 0, 0, 0, 5 );
		gbc_btnSave.gridx = 2;
		gbc_btnSave.gridy = 1;
		this.add( btnSave, gbc_btnSave );
	}

}
