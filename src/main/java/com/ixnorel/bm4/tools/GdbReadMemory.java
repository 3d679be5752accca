/*
 * Swing panel that talks to an openocd debug server over TCP: Read dumps target memory into a
 * chosen file, and Write programs a chosen file into flash. Both handlers first use telnet port
 * 4444 to set the adapter speed, waiting for the '>' prompt before and after the command. They
 * then reconnect to port 3333 and speak the GDB remote serial protocol, starting with the '+'
 * acknowledgement exchange. GdbRspPacket adds the '$' framing and checksum to each packet sent,
 * and readByte turns end of stream into an IOException so the wait loops stop. The network and
 * file work runs inside the click handlers on the event dispatch thread, so the window stays
 * frozen until a transfer ends.
 */
package com.ixnorel.bm4.tools;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.IxnorelLookAndFeel;
import com.ixnorel.common.lib.QuietWrapper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class GdbReadMemory extends JPanel {
	private static final long serialVersionUID = 2396040752863402761L;

	private JFormattedTextField mFormattedTextFieldFrom;
	private JFormattedTextField mFormattedTextFieldLen;
	private final Preferences mPrefs = Preferences.userRoot().node( GdbReadMemory.class.getName() );

	public GdbReadMemory() {
		initComponents();
	}

	public void initComponents() {

		GridBagLayout gridBagLayout = new GridBagLayout();
		// The two text-field columns share extra width equally, while the button column keeps its
		// preferred width; the rows never grow.
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 1.0, 1.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		setLayout( gridBagLayout );

		mFormattedTextFieldFrom = new JFormattedTextField();
		GridBagConstraints gbc_FormattedTextFieldFrom = new GridBagConstraints();
		gbc_FormattedTextFieldFrom.insets = new Insets( 0, 0, 5, 5 );
		gbc_FormattedTextFieldFrom.fill = GridBagConstraints.HORIZONTAL;
		gbc_FormattedTextFieldFrom.gridx = 0;
		gbc_FormattedTextFieldFrom.gridy = 0;
		add( mFormattedTextFieldFrom, gbc_FormattedTextFieldFrom );

		mFormattedTextFieldLen = new JFormattedTextField();
		GridBagConstraints gbc_FormattedTextFieldLen = new GridBagConstraints();
		gbc_FormattedTextFieldLen.insets = new Insets( 0, 0, 5, 5 );
		gbc_FormattedTextFieldLen.fill = GridBagConstraints.HORIZONTAL;
		gbc_FormattedTextFieldLen.gridx = 1;
		gbc_FormattedTextFieldLen.gridy = 0;
		add( mFormattedTextFieldLen, gbc_FormattedTextFieldLen );

		JButton btnRead = new JButton( "Read" );
		btnRead.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				onBtnReadClick();
			}
		} );
		GridBagConstraints gbc_btnRead = new GridBagConstraints();
		gbc_btnRead.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnRead.insets = new Insets( 0, 0, 5, 0 );
		gbc_btnRead.gridx = 2;
		gbc_btnRead.gridy = 0;
		add( btnRead, gbc_btnRead );

		JButton btnWrite = new JButton( "Write" );
		btnWrite.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				onBtnWriteClick();
			}
		} );
		GridBagConstraints gbc_btnWrite = new GridBagConstraints();
		gbc_btnWrite.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnWrite.gridx = 2;
		gbc_btnWrite.gridy = 1;
		add( btnWrite, gbc_btnWrite );
	}

	/**
	 * Dumps 0x80000 bytes of target memory from address 0 into the chosen file, asking for at most
	 * 0x8000 bytes per request and decoding each hex reply straight into the file. Any unexpected
	 * framing byte closes the socket and returns, leaving whatever was already written. I/O errors
	 * are printed, and the finally block closes both the socket and the file.
	 */
	private void onBtnReadClick() {
		OutputStream fileOs = null;
		Socket socket = null;
		try {
			File file = FileChooser.saveFile( this, mPrefs, "saveFilePath", "bin file", "bin" );
			if( file == null ) {
				return;
			}
			// The file is created or truncated before any connection is made, so a failed
			// connection leaves it empty.
			fileOs = new FileOutputStream( file );
			int read;

			InetAddress debugHost = InetAddress.getByName( "debug-host.example" );
			socket = new Socket( debugHost, 4444 );
			OutputStream os = socket.getOutputStream();
			InputStream is = socket.getInputStream();
			while( true ) {
				// Wait until openocd prompt is ready
				read = readByte( is );
				if( read == 0x3E ) {
					break;
				}
			}
			System.out.println( "\r\nTelnet ready" );
			// Sets the adapter speed to 1000 kHz; the second prompt shows that openocd finished
			// the command before the telnet socket is closed.
			os.write( "adapter_khz 1000\r\n".getBytes() );
			while( true ) {
				// Wait until openocd prompt is ready
				read = readByte( is );
				if( read == 0x3E ) {
					break;
				}
			}
			System.out.println( "\r\nTelnet adapter speed set" );
			socket.close();
			socket = new Socket( debugHost, 3333 );
			os = socket.getOutputStream();
			is = socket.getInputStream();
			QuietWrapper.sleep( 100 );
			// The GDB server must open with '+' (0x2B); any other first byte ends the dump, and
			// this side answers with its own '+'.
			read = is.read();
			if( read != 0x2B ) {
				socket.close();
				return;
			}
			// Reply with <ACK> char
			os.write( 0x2B );
			System.out.println( "Connection ok" );
			int start = 0;
			int lenght = 8;
			lenght = 0x00008000;
			lenght = 0x00080000;
			// Example: 0x80000 bytes go out as 16 requests of 0x8000; start walks 0, 0x8000,
			// 0x10000 and so on, and the last request brings lenght to zero.
			while( lenght > 0 ) {
				int len2 = lenght;
				if( len2 > 0x00008000 ) {
					len2 = 0x00008000;
				}
				// Address and length in upper-case hex, e.g. "m 8000,8000" for the second request.
				GdbRspPacket pkt = new GdbRspPacket( String.format( "m %X,%X", start, len2 ) );
				System.out.println( pkt.getFramedString() );
				os.write( pkt.toByteArray() );
				read = is.read();
				if( read != 0x2B ) {
					socket.close();
					return;
				}
				System.out.println( "Ack ok" );
				// A reply holds '$', two hex digits per byte, '#' and two checksum digits: 1 +
				// 2*len2 + 3. For len2 = 0x8000 that is 65540 characters; after the '$' is read
				// 65539 remain, and the loop below stops when only '#' and the checksum (3) are
				// left.
				int replyLeft = 4 + len2 * 2;
				read = is.read();
				// 0x24 is '$', the start of the reply packet.
				if( read != 0x24 ) {
					socket.close();
					return;
				}
				replyLeft--;
				System.out.println( "Incoming reply" );
				while( replyLeft > 3 ) {
					int toRead = replyLeft - 3;
					// Chunks hold at most 1024 hex characters (512 bytes). Because 2*len2 and 1024
					// are both even, every chunk holds whole digit pairs, so no byte's two digits
					// are split across chunks; a full 0x8000-byte reply takes 64 chunks.
					byte[] hexArray = new byte[ toRead > 1024 ? 1024 : toRead ];
					int offset = 0;
					// read may return fewer bytes than requested, so it repeats until the chunk is
					// full.
					while( offset < hexArray.length ) {
						int transfered = is.read( hexArray, offset, hexArray.length - offset );
						if( transfered < 0 ) {
							throw new IOException( "Connection closed" );
						}
						offset += transfered;
						System.out.println( "Transfered " + transfered );
					}
					// Hex to even bin convert...
					byte[] binaryArray = new byte[ hexArray.length / 2 ];
					for( int i = 0; i < hexArray.length; i += 2 ) {
						// High digit shifted left by four plus the low digit: 'A','5' gives (10 <<
						// 4) + 5 = 0xA5.
						binaryArray[ i / 2 ] = (byte)( ( Character.digit( hexArray[ i ], 16 ) << 4 ) + Character.digit( hexArray[ i + 1 ], 16 ) );
					}
					fileOs.write( binaryArray );

					replyLeft -= hexArray.length;
					System.out.println( "Got " + hexArray.length + "bytes" );
				}
				// 0x23 is '#'; the two checksum characters after it are read and dropped without
				// being checked.
				read = is.read();
				if( read != 0x23 ) {
					System.out.println( "ERROR: Wrong packet termination" );
					socket.close();
					return;
				}
				read = is.read();
				read = is.read();
				// Advances only after a complete, well-framed reply, so start and lenght stay in
				// step with the bytes written to the file.
				start += len2;
				lenght -= len2;
			}
			socket.close();
		} catch( UnknownHostException e ) {
			e.printStackTrace();
		} catch( IOException e ) {
			e.printStackTrace();
		} finally {
			// Sockets already closed on an early return are closed again here; Socket.close has no
			// effect on a closed socket.
			if( socket != null ) {
				try {
					socket.close();
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
			if( fileOs != null ) {
				try {
					fileOs.close();
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Flashes the chosen file at 0x08000000: it erases 0x80000 bytes there with vFlashErase, sends
	 * the data in vFlashWrite packets, ends with vFlashDone and then sends R. Each reply is read
	 * up to '#' plus two checksum characters and only printed, so an error reply does not stop the
	 * sequence. The file is read only after the GDB connection is open.
	 */
	private void onBtnWriteClick() {
		Socket socket = null;
		try {
			File file = FileChooser.openFile( this, mPrefs, "openFilePath", "bin file", "bin" );
			if( file == null ) {
				return;
			}
			int read;
			char c;

			InetAddress debugHost = InetAddress.getByName( "debug-host.example" );
			socket = new Socket( debugHost, 4444 );
			OutputStream os = socket.getOutputStream();
			InputStream is = socket.getInputStream();
			while( true ) {
				// Wait until openocd prompt is ready
				read = readByte( is );
				if( read == 0x3E ) {
					break;
				}
			}
			System.out.println( "\r\nTelnet ready" );
			os.write( "adapter_khz 1000\r\n".getBytes() );
			while( true ) {
				// Wait until openocd prompt is ready
				read = readByte( is );
				if( read == 0x3E ) {
					break;
				}
			}
			System.out.println( "\r\nTelnet adapter speed set" );
			socket.close();
			socket = new Socket( debugHost, 3333 );
			os = socket.getOutputStream();
			is = socket.getInputStream();
			QuietWrapper.sleep( 100 );
			// The first character from the GDB port must be '+'; otherwise the write stops before
			// the file is even read.
			c = (char)is.read();
			if( c != '+' ) {
				socket.close();
				return;
			}
			// Reply with <ACK> char
			os.write( 0x2B );
			System.out.println( "Connection ok" );

			byte[] binArray = DataConvert.getByteArrayFromFile( file );
			if( binArray == null ) {
				socket.close();
				return;
			}

			int start = 0x08000000;

			// The erase always covers 0x80000 bytes from start, whatever the file length.
			GdbRspPacket pkt = new GdbRspPacket( String.format( "vFlashErase:%X,%X", start, 0x00080000 ) );
			System.out.println( pkt.getFramedString() );
			os.write( pkt.toByteArray() );
			String str = "";
			// Collects everything up to and including '#', then appends the two checksum
			// characters.
			do {
				c = (char)readByte( is );
				str += c;

			} while( c != '#' );
			// Two checksum chars
			c = (char)is.read();
			str += c;
			c = (char)is.read();
			str += c;
			System.out.println( "Reply: " + str );
			int offset = 0;
			while( offset < binArray.length ) {
				int toSend = binArray.length - offset;
				// 0x4000 bytes per packet, as the protocol's binary data. The address follows
				// offset, so the second packet goes to 0x08004000.
				if( toSend > 0x4000 ) {
					toSend = 0x4000;
				}
				String escapedData = "";
				for( int i = 0; i < toSend; i++ ) {
					// Binary data: '$', '#', '}' and '*' are sent as '}' and the byte xor 0x20
					int b = binArray[ offset + i ] & 0xff;
					// Example: 0x23 ('#') goes out as '}' followed by 0x03, so a packet can grow
					// to twice toSend characters. One char per byte works because GdbRspPacket
					// encodes with ISO-8859-1, which maps 0..255 to the same byte values.
					escapedData += ( b == '$' || b == '#' || b == '}' || b == '*' ) ? "}" + (char)( b ^ 0x20 ) : String.valueOf( (char)b );
				}
				pkt = new GdbRspPacket( String.format( "vFlashWrite:%X:%s", start + offset, escapedData ) );
				System.out.println( pkt.getFramedString() );
				os.write( pkt.toByteArray() );
				str = "";
				do {
					c = (char)readByte( is );
					str += c;

				} while( c != '#' );
				c = (char)is.read();
				str += c;
				c = (char)is.read();
				str += c;
				System.out.println( "Reply: " + str );
				offset += toSend;
			}
			pkt = new GdbRspPacket( "vFlashDone" );
			System.out.println( pkt.getFramedString() );
			os.write( pkt.toByteArray() );
			str = "";
			do {
				c = (char)readByte( is );
				str += c;

			} while( c != '#' );
			c = (char)is.read();
			str += c;
			c = (char)is.read();
			str += c;
			System.out.println( "Reply: " + str );
			// Reset
			pkt = new GdbRspPacket( String.format( "R" ) );
			System.out.println( pkt.getFramedString() );
			os.write( pkt.toByteArray() );
			str = "";
			do {
				c = (char)readByte( is );
				str += c;

			} while( c != '#' );
			c = (char)is.read();
			str += c;
			c = (char)is.read();
			str += c;
			System.out.println( "Reply: " + str );

			socket.close();
		} catch( UnknownHostException e ) {
			e.printStackTrace();
		} catch( IOException e ) {
			e.printStackTrace();
		} finally {
			if( socket != null ) {
				try {
					socket.close();
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads one byte; the end of the stream means the debug host closed the connection, which would
	 * otherwise keep a wait loop spinning.
	 */
	private static int readByte( InputStream is ) throws IOException {
		int read = is.read();
		if( read < 0 ) {
			throw new IOException( "Connection closed" );
		}
		return read;
	}

	/**
	 * Standalone entry point; closing the window exits the JVM.
	 */
	public static void main( String[] args ) {
		IxnorelLookAndFeel.setAsCurrent();
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		frame.getContentPane().add( new GdbReadMemory() );
		frame.setSize( 400, 160 );
		frame.setLocationRelativeTo( null );
		frame.setVisible( true );
	}

	/**
	 * Inner, non-static class, so it is created from GdbReadMemory instance methods; it stores
	 * only the framed form "$payload#cs" and cuts the payload back out of it when asked.
	 */
	public class GdbRspPacket {
		private String mFramedString;

		public GdbRspPacket() {
		}

		public GdbRspPacket( String string ) {
			initFromUnframedString( string );
		}

		public void initFromUnframedString( String string ) {
			// The checksum is the payload byte sum mod 256 as two upper-case hex digits; "m 0,8"
			// sums to 289, giving "$m 0,8#21".
			mFramedString = "$" + string + "#" + String.format( "%02X", calcChecksum( string.getBytes( StandardCharsets.ISO_8859_1 ) ) );
		}

		/**
		 * Stores the string as given, with no check of its framing or checksum.
		 */
		public void initFromFramedString( String string ) {
			mFramedString = string;
		}

		/**
		 * Masking with 0xff adds bytes above 0x7F as 128..255 rather than as negative values.
		 */
		public int calcChecksum( byte[] buffer ) {
			int chksum = 0;
			for( byte b : buffer ) {
				chksum += b & 0xff;
			}
			return chksum % 256;
		}

		public byte[] toByteArray() {
			return mFramedString.getBytes( StandardCharsets.ISO_8859_1 );
		}

		/**
		 * Drops the leading '$' and the trailing '#' with its two checksum characters; the string
		 * needs at least four characters, or substring throws.
		 */
		public String getUnframedString() {
			return mFramedString.substring( 1, mFramedString.length() - 3 );
		}

		public String getFramedString() {
			return mFramedString;
		}
	}

}
