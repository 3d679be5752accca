/*
 * Swing panel that reads and writes a 48-bit MAC address on a USB device through libusb. The
 * constructor initialises the libusb context held in mRefCtx, and sendReceive uses it to open the
 * device for each exchange. Read sends CMD_GET_MAC_ADDR and loads the six reply bytes into the
 * spinner; Write packs the spinner value into a CMD_SET_MAC_ADDR payload. The spinner's text field
 * shows and parses the value as twelve hex digits through MyFormatterFactory and HexFormatter.
 */
package com.ixnorel.bm4.tools;

import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.IxnorelLookAndFeel;
import com.ixnorel.common.libusb.Libusb;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

public class MacEditor extends JPanel {

	private static final long serialVersionUID = -7248884393476219799L;

	private JSpinner mSpinnerMac;
	private final PointerByReference mRefCtx = new PointerByReference();
	/**
	 * Both endpoints are number 2; bit 7 (0x80) marks the IN direction in a USB endpoint address.
	 */
	private static final byte EP_OUT = 0x02;
	private static final byte EP_IN = (byte)0x82;

	public MacEditor() {
		Libusb.libusb_init( mRefCtx );
		initComponents();
	}

	void initComponents() {

		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		setLayout( gridBagLayout );

		mSpinnerMac = new JSpinner();
		// The upper bound 281474976710655 is 2^48 - 1, the largest six-byte value; the model holds
		// Long values, which HexFormatter casts to.
		mSpinnerMac.setModel( new SpinnerNumberModel( new Long( 0 ), new Long( 0 ), new Long( 281474976710655L ), new Long( 1 ) ) );
		GridBagConstraints gbc_SpinnerMac = new GridBagConstraints();
		gbc_SpinnerMac.fill = GridBagConstraints.HORIZONTAL;
		gbc_SpinnerMac.insets = new Insets( 0, 0, 5, 5 );
		gbc_SpinnerMac.gridx = 0;
		gbc_SpinnerMac.gridy = 0;
		add( mSpinnerMac, gbc_SpinnerMac );

		JButton btnRead = new JButton( "Read" );
		btnRead.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				onBtnReadClick();
			}
		} );
		GridBagConstraints gbc_btnRead = new GridBagConstraints();
		gbc_btnRead.insets = new Insets( 0, 0, 5, 5 );
		gbc_btnRead.gridx = 1;
		gbc_btnRead.gridy = 0;
		add( btnRead, gbc_btnRead );

		JButton btnWrite = new JButton( "Write" );
		btnWrite.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				onBtnWriteClick();
			}
		} );
		GridBagConstraints gbc_btnWrite = new GridBagConstraints();
		gbc_btnWrite.insets = new Insets( 0, 0, 5, 5 );
		gbc_btnWrite.gridx = 2;
		gbc_btnWrite.gridy = 0;
		add( btnWrite, gbc_btnWrite );

		// The spinner's default editor wraps a JFormattedTextField; replacing its formatter
		// factory makes both display and typing use hex.
		JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor)mSpinnerMac.getEditor();
		JFormattedTextField tf = editor.getTextField();
		tf.setFormatterFactory( new MyFormatterFactory() );
	}

	/**
	 * The ten-byte payload holds a fixed value set through DataConvert.setU32 ahead of the six MAC
	 * bytes at indexes 4 to 9. Success is only printed when the reply carries the same command.
	 */
	private void onBtnWriteClick() {
		byte[] txBuffer = new byte[ 10 ];
		DataConvert.setU32( 0xffffffffabdfe12bL, txBuffer, 0 );
		long value = ( (Number)mSpinnerMac.getValue() ).longValue();
		// Most significant byte first: 0x0011223344AA puts 00 11 22 33 44 AA in bytes 4 to 9.
		txBuffer[ 4 ] = (byte)( ( value >> 40 ) & 0xffL );
		txBuffer[ 5 ] = (byte)( ( value >> 32 ) & 0xffL );
		txBuffer[ 6 ] = (byte)( ( value >> 24 ) & 0xffL );
		txBuffer[ 7 ] = (byte)( ( value >> 16 ) & 0xffL );
		txBuffer[ 8 ] = (byte)( ( value >> 8 ) & 0xffL );
		txBuffer[ 9 ] = (byte)( ( value >> 0 ) & 0xffL );
		ComPacket pkt = new ComPacket( ComPacket.CMD.CMD_SET_MAC_ADDR, txBuffer );
		pkt = sendReceive( pkt );
		if( pkt == null ) {
			return;
		}
		if( pkt.getCmd() == ComPacket.CMD.CMD_SET_MAC_ADDR ) {
			System.out.println( "onBtnWriteClick OK" );
		}
	}

	private void onBtnReadClick() {
		// Send packet and wait reply
		ComPacket pkt = new ComPacket( ComPacket.CMD.CMD_GET_MAC_ADDR );
		pkt = sendReceive( pkt );
		if( pkt == null ) {
			return;
		}
		if( pkt.getCmd() == ComPacket.CMD.CMD_GET_MAC_ADDR ) {
			// Rebuilds the value from the first six data bytes, most significant first, in the
			// same order Write uses; masking with 0xff stops bytes above 0x7F from turning
			// negative. A reply with another command leaves the spinner unchanged.
			long value = ( pkt.getData()[ 0 ] & 0xff ) * 0x0000010000000000L;
			value += ( pkt.getData()[ 1 ] & 0xff ) * 0x0000000100000000L;
			value += ( pkt.getData()[ 2 ] & 0xff ) * 0x0000000001000000L;
			value += ( pkt.getData()[ 3 ] & 0xff ) * 0x0000000000010000L;
			value += ( pkt.getData()[ 4 ] & 0xff ) * 0x0000000000000100L;
			value += ( pkt.getData()[ 5 ] & 0xff ) * 0x0000000000000001L;
			mSpinnerMac.setValue( value );
		}
	}

	/**
	 * Opens the device by vendor and product ID for every exchange and closes it before returning.
	 * The timeouts are 100 ms out and 500 ms in. Apart from a failed open, only the IN transfer
	 * result decides success; a failure returns null. The reply is read into a 64-byte buffer.
	 */
	public ComPacket sendReceive( ComPacket pkt ) {
		int r;
		// The device is matched by vendor ID 0x1FC9 and product ID 0x7701; null means no match was
		// found or the device could not be opened.
		Pointer device = Libusb.libusb_open_device_with_vid_pid( mRefCtx.getValue(), 0x1FC9, 0x7701 );
		if( device == null ) {
			return null;
		}
		r = Libusb.libusb_set_configuration( device, 1 );
		System.out.println( "libusb_set_configuration result= " + r );
		r = Libusb.libusb_claim_interface( device, 0 );
		System.out.println( "libusb_set_configuration result= " + r );
		IntByReference segLen = new IntByReference();
		r = Libusb.libusb_bulk_transfer( device, EP_OUT, ByteBuffer.wrap( pkt.getBuffer() ), pkt.getBuffer().length, segLen, 100 );
		System.out.println( "libusb_bulk_transfer result= " + r );
		// Wait for reply
		byte[] rxData = new byte[ 64 ];
		segLen = new IntByReference();
		r = Libusb.libusb_bulk_transfer( device, EP_IN, ByteBuffer.wrap( rxData ), rxData.length, segLen, 500 );
		System.out.println( "libusb_bulk_transfer result= " + r );
		// Closing before the result check releases the device on both the success and the failure
		// path.
		Libusb.libusb_close( device );
		if( r != 0 ) {
			return null;
		}
		pkt = new ComPacket( rxData );
		return pkt;
	}

	public static void main( String[] args ) {
		IxnorelLookAndFeel.setAsCurrent();
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		frame.getContentPane().add( new MacEditor() );
		frame.setSize( 400, 80 );
		frame.setVisible( true );

	}

	/**
	 * With no display, edit or null formatter set, DefaultFormatterFactory falls back to this
	 * default, so every state of the field gets a new HexFormatter.
	 */
	private static class MyFormatterFactory extends DefaultFormatterFactory {

		private static final long serialVersionUID = -5020045079936029406L;

		public MyFormatterFactory() {
			super();
		}

		@Override
		public JFormattedTextField.AbstractFormatter getDefaultFormatter() {
			return new HexFormatter();
		}

	}

	private static class HexFormatter extends DefaultFormatter {
		private static final long serialVersionUID = 3098025864881873416L;

		public HexFormatter() {
			super();
		}

		@Override
		public Object stringToValue( String text ) throws ParseException {
			try {
				// Parses base 16 without a 0x prefix; bad text becomes a ParseException, so the
				// field does not commit the edit.
				return Long.valueOf( text, 16 );
			} catch( NumberFormatException e ) {
				throw new ParseException( text, 0 );
			}
		}

		@Override
		public String valueToString( Object value ) throws ParseException {
			// Pads to twelve upper-case digits: 0xAA shows as 0000000000AA.
			return String.format( "%012X", (Long)value );
		}
	}

}
