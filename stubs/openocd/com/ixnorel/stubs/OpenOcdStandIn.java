package com.ixnorel.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for an OpenOCD server in front of a target with 512 KiB of flash, for
 * {@code com.ixnorel.bm4.tools.GdbReadMemory}. It is not OpenOCD: it answers only what that tool
 * sends, on the same ports and with the same framing, from a flash image kept in memory (reads
 * return it, erases and writes change it; nothing is canned).
 *
 * <h2>What it serves</h2>
 * <ul>
 * <li>Telnet port 4444: a banner and the prompt {@code "> "}; one command a line.
 * {@code adapter_khz <n>} sets the adapter speed ({@code "adapter speed: <n> kHz"}), {@code exit}
 * closes the session, anything else gives {@code invalid command name "..."}.</li>
 * <li>GDB remote serial protocol port 3333: {@code '+'} on connect, as OpenOCD sends it. Each packet
 * {@code $<payload>#<2 hex checksum digits>} is acked {@code '+'} (or {@code '-'} on a bad
 * checksum, and dropped); {@code '}'}-escaped bytes are decoded as the protocol defines. Acks of
 * the replies are optional ({@code '+'} and {@code '-'} between packets are skipped).
 *   <ul>
 *   <li>{@code m<addr>,<len>} (spaces allowed, hex): the bytes as two lower-case hex digits each,
 *   or {@code E01} outside the memory map.</li>
 *   <li>{@code vFlashErase:<addr>,<len>}: the range becomes 0xFF; {@code OK}, or {@code E01}
 *   outside the flash bank.</li>
 *   <li>{@code vFlashWrite:<addr>:<binary data>}: the data goes into the flash image; {@code OK}
 *   or {@code E01}.</li>
 *   <li>{@code vFlashDone}: {@code OK}.</li>
 *   <li>{@code R}: the target is reset (counted); the reply is empty, as OpenOCD's outside the
 *   extended mode.</li>
 *   <li>anything else: the empty reply ("not supported").</li>
 *   </ul></li>
 * </ul>
 * Memory map: the flash bank at 0x08000000, 0x80000 bytes (erased: 0xFF), seen again at address 0
 * as an STM32 booted from flash shows it; flash commands take only the bank address.
 *
 * <h2>How to run it</h2>
 * <pre>
 *   mvn -q test-compile        (stubs/openocd is a test source root)
 *   java -cp target/test-classes com.ixnorel.stubs.OpenOcdStandIn [--bind=127.0.0.1] [--image=flash.bin]
 *        [--telnetPort=4444] [--gdbPort=3333] [--log=quiet|info|packets]
 * </pre>
 * GdbReadMemory names its host; map that name to this machine for its JVM with a hosts file:
 * {@code echo "127.0.0.1 debug-host.example" > hosts} and {@code java -Djdk.net.hosts.file=hosts ...}.
 * In a JUnit test: {@code new OpenOcdStandIn(loopback, 4444, 3333).start()}, then {@code stop()}.
 */
public class OpenOcdStandIn {

	public static final int TELNET_PORT = 4444;
	public static final int GDB_PORT = 3333;
	public static final long FLASH_BASE = 0x08000000L;
	public static final int FLASH_SIZE = 0x80000;

	private final InetAddress mBind;
	private final int mTelnetPort;
	private final int mGdbPort;
	private final byte[] mFlash = new byte[ FLASH_SIZE ];
	private ServerSocket mTelnetServer;
	private ServerSocket mGdbServer;
	private volatile boolean mRunning;
	private volatile int mAdapterKhz;
	private volatile int mResetCount;
	/** 0 quiet, 1 sessions and commands, 2 every packet's start */
	private int mLogLevel = 1;

	public OpenOcdStandIn( InetAddress bind, int telnetPort, int gdbPort ) {
		mBind = bind;
		mTelnetPort = telnetPort;
		mGdbPort = gdbPort;
		Arrays.fill( mFlash, (byte)0xFF );
	}

	public void setLogLevel( int logLevel ) {
		mLogLevel = logLevel;
	}

	/**
	 * Binds both ports and serves them from background threads; returns at once.
	 */
	public void start() throws IOException {
		mTelnetServer = new ServerSocket();
		mTelnetServer.setReuseAddress( true );
		mTelnetServer.bind( new InetSocketAddress( mBind, mTelnetPort ) );
		mGdbServer = new ServerSocket();
		mGdbServer.setReuseAddress( true );
		mGdbServer.bind( new InetSocketAddress( mBind, mGdbPort ) );
		mRunning = true;
		startAcceptThread( mTelnetServer, true );
		startAcceptThread( mGdbServer, false );
		log( 1, "telnet %s, gdb %s", mTelnetServer.getLocalSocketAddress(), mGdbServer.getLocalSocketAddress() );
	}

	public void stop() {
		mRunning = false;
		closeQuietly( mTelnetServer );
		closeQuietly( mGdbServer );
	}

	/** @return a copy of the flash image */
	public synchronized byte[] getFlash() {
		return mFlash.clone();
	}

	/** Puts data into the flash image at the given bank offset, as if programmed before. */
	public synchronized void loadFlash( int offset, byte[] data ) {
		System.arraycopy( data, 0, mFlash, offset, data.length );
	}

	public int getAdapterKhz() {
		return mAdapterKhz;
	}

	public int getResetCount() {
		return mResetCount;
	}

	private void startAcceptThread( ServerSocket server, boolean telnet ) {
		Thread t = new Thread( () -> {
			while( mRunning ) {
				Socket socket;
				try {
					socket = server.accept();
				} catch( IOException e ) {
					break; // closed by stop()
				}
				Thread session = new Thread( () -> {
					try( Socket s = socket ) {
						log( 1, "%s session from %s", telnet ? "telnet" : "gdb", s.getRemoteSocketAddress() );
						if( telnet ) {
							serveTelnet( s.getInputStream(), s.getOutputStream() );
						} else {
							serveGdb( s.getInputStream(), s.getOutputStream() );
						}
					} catch( IOException e ) {
						log( 1, "session ended: %s", e );
					}
					log( 1, "%s session closed", telnet ? "telnet" : "gdb" );
				}, "openocd-stand-in session" );
				session.setDaemon( true );
				session.start();
			}
		}, "openocd-stand-in accept " + server.getLocalPort() );
		t.setDaemon( true );
		t.start();
	}

	//======  T E L N E T  =======

	private void serveTelnet( InputStream is, OutputStream os ) throws IOException {
		write( os, "Open On-Chip Debugger (stand-in)\r\n> " );
		StringBuilder line = new StringBuilder();
		int b;
		while( ( b = is.read() ) >= 0 ) {
			if( b != '\n' ) {
				if( b != '\r' ) {
					line.append( (char)b );
				}
				continue;
			}
			String[] words = line.toString().trim().split( "\\s+" );
			line.setLength( 0 );
			log( 1, "telnet: %s", String.join( " ", words ) );
			if( words[ 0 ].equals( "exit" ) ) {
				return;
			} else if( words[ 0 ].isEmpty() ) {
				write( os, "> " );
			} else if( words[ 0 ].equals( "adapter_khz" ) && words.length == 2 && words[ 1 ].matches( "\\d+" ) ) {
				mAdapterKhz = Integer.parseInt( words[ 1 ] );
				write( os, "adapter speed: " + mAdapterKhz + " kHz\r\n> " );
			} else {
				write( os, "invalid command name \"" + words[ 0 ] + "\"\r\n> " );
			}
		}
	}

	//======  G D B   R S P  =======

	private void serveGdb( InputStream is, OutputStream os ) throws IOException {
		write( os, "+" );
		while( true ) {
			int b = is.read();
			if( b < 0 ) {
				return;
			}
			if( b != '$' ) {
				continue; // acks of our replies, Ctrl-C, noise
			}
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			int sum = 0;
			boolean escaped = false;
			while( ( b = is.read() ) != '#' ) {
				if( b < 0 ) {
					return;
				}
				sum += b;
				if( escaped ) {
					payload.write( b ^ 0x20 );
					escaped = false;
				} else if( b == '}' ) {
					escaped = true;
				} else {
					payload.write( b );
				}
			}
			int checksum = Character.digit( is.read(), 16 ) << 4 | Character.digit( is.read(), 16 );
			if( checksum != ( sum & 0xFF ) ) {
				log( 1, "gdb: bad checksum %02X (computed %02X), '-' sent", checksum, sum & 0xFF );
				write( os, "-" );
				continue;
			}
			write( os, "+" );
			String reply = handlePacket( payload.toByteArray() );
			int replySum = 0;
			for( byte c : reply.getBytes( StandardCharsets.ISO_8859_1 ) ) {
				replySum += c & 0xFF;
			}
			write( os, "$" + reply + "#" + String.format( "%02x", replySum & 0xFF ) );
		}
	}

	/**
	 * @return the reply payload for one packet (hex, OK, Exx or empty)
	 */
	private String handlePacket( byte[] packet ) {
		String text = new String( packet, StandardCharsets.ISO_8859_1 );
		log( 2, "gdb -> %s", text.length() > 40 ? text.substring( 0, 40 ) + "... (" + packet.length + " bytes)" : text );
		try {
			if( text.startsWith( "m" ) ) {
				String[] args = text.substring( 1 ).split( "," );
				long addr = Long.parseLong( args[ 0 ].trim(), 16 );
				int len = Integer.parseInt( args[ 1 ].trim(), 16 );
				int offset = flashOffset( addr, len, true );
				if( offset < 0 ) {
					return "E01";
				}
				StringBuilder hex = new StringBuilder( len * 2 );
				synchronized( this ) {
					for( int i = 0; i < len; i++ ) {
						hex.append( String.format( "%02x", mFlash[ offset + i ] & 0xFF ) );
					}
				}
				log( 1, "gdb: read 0x%X bytes at 0x%08X", len, addr );
				return hex.toString();
			} else if( text.startsWith( "vFlashErase:" ) ) {
				String[] args = text.substring( 12 ).split( "," );
				long addr = Long.parseLong( args[ 0 ], 16 );
				int len = Integer.parseInt( args[ 1 ], 16 );
				int offset = flashOffset( addr, len, false );
				if( offset < 0 ) {
					return "E01";
				}
				synchronized( this ) {
					Arrays.fill( mFlash, offset, offset + len, (byte)0xFF );
				}
				log( 1, "gdb: erased 0x%X bytes at 0x%08X", len, addr );
				return "OK";
			} else if( text.startsWith( "vFlashWrite:" ) ) {
				int colon = text.indexOf( ':', 12 );
				long addr = Long.parseLong( text.substring( 12, colon ), 16 );
				int len = packet.length - colon - 1;
				int offset = flashOffset( addr, len, false );
				if( offset < 0 ) {
					return "E01";
				}
				synchronized( this ) {
					System.arraycopy( packet, colon + 1, mFlash, offset, len );
				}
				log( 1, "gdb: wrote 0x%X bytes at 0x%08X", len, addr );
				return "OK";
			} else if( text.equals( "vFlashDone" ) ) {
				log( 1, "gdb: flash done" );
				return "OK";
			} else if( text.equals( "R" ) ) {
				mResetCount++;
				log( 1, "gdb: target reset" );
				return "";
			}
		} catch( RuntimeException e ) {
			log( 1, "gdb: bad packet %s (%s)", text.length() > 40 ? text.substring( 0, 40 ) : text, e );
			return "E01";
		}
		log( 1, "gdb: not supported: %s", text.length() > 40 ? text.substring( 0, 40 ) : text );
		return "";
	}

	/**
	 * @return the offset in the flash image of addr..addr+len, or -1 when the range leaves the
	 *         bank (or its alias at 0, if allowed)
	 */
	private static int flashOffset( long addr, int len, boolean aliasAtZero ) {
		long base = aliasAtZero && addr < FLASH_SIZE ? 0 : FLASH_BASE;
		if( len < 0 || addr < base || addr + len > base + FLASH_SIZE ) {
			return -1;
		}
		return (int)( addr - base );
	}

	//======  M I S C  =======

	private static void write( OutputStream os, String text ) throws IOException {
		os.write( text.getBytes( StandardCharsets.ISO_8859_1 ) );
		os.flush();
	}

	private static void closeQuietly( ServerSocket s ) {
		try {
			if( s != null ) {
				s.close();
			}
		} catch( IOException e ) {
			// already closed
		}
	}

	private void log( int level, String format, Object... args ) {
		if( mLogLevel >= level ) {
			System.out.println( "[openocd-stand-in] " + String.format( Locale.ROOT, format, args ) );
		}
	}

	public static void main( String[] args ) throws Exception {
		InetAddress bind = InetAddress.getLoopbackAddress();
		int telnetPort = TELNET_PORT;
		int gdbPort = GDB_PORT;
		byte[] image = null;
		int logLevel = 1;
		for( String arg : args ) {
			String value = arg.substring( arg.indexOf( '=' ) + 1 );
			if( arg.startsWith( "--bind=" ) ) {
				bind = InetAddress.getByName( value );
			} else if( arg.startsWith( "--telnetPort=" ) ) {
				telnetPort = Integer.parseInt( value );
			} else if( arg.startsWith( "--gdbPort=" ) ) {
				gdbPort = Integer.parseInt( value );
			} else if( arg.startsWith( "--image=" ) ) {
				image = Files.readAllBytes( Paths.get( value ) );
			} else if( arg.startsWith( "--log=" ) ) {
				logLevel = Arrays.asList( "quiet", "info", "packets" ).indexOf( value );
			} else {
				System.err.println( "usage: OpenOcdStandIn [--bind=127.0.0.1] [--image=flash.bin] [--telnetPort=4444]"
						+ " [--gdbPort=3333] [--log=quiet|info|packets]" );
				System.exit( 2 );
			}
		}
		OpenOcdStandIn openOcd = new OpenOcdStandIn( bind, telnetPort, gdbPort );
		openOcd.setLogLevel( logLevel );
		if( image != null ) {
			openOcd.loadFlash( 0, Arrays.copyOf( image, Math.min( image.length, FLASH_SIZE ) ) );
		}
		openOcd.start();
		Thread.currentThread().join(); // until Ctrl-C
	}
}
