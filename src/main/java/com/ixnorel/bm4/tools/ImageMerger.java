/*
 * Dialog-driven tool that builds a fixed-size binary image: a buffer of the entered size is filled
 * with 0xFF, each chosen source file is copied in at an entered offset, and the result is written
 * to the chosen destination file.
 */
package com.ixnorel.bm4.tools;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.IxnorelLookAndFeel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class ImageMerger {
	static Preferences sPref = Preferences.userRoot().node( ImageMerger.class.getName() );
	public static void main( String[] args ) {
		byte[] srcArray;
		IxnorelLookAndFeel.setAsCurrent();
		String str = (String)JOptionPane.showInputDialog( null, "", "File size", JOptionPane.QUESTION_MESSAGE, null, null, "0x8000" );
		// Integer.decode accepts decimal, 0x hex or leading-zero octal; a cancelled dialog yields
		// null, which decode rejects with an exception.
		int dstSize = Integer.decode( str );
		System.out.println( "File size=" + dstSize );
		File dstFile = FileChooser.saveFile( null, sPref, "DST_FILE", "Binary file", "bin" );
		System.out.println( "Dst file=" + dstFile );
		byte[] imageArray = new byte[ dstSize ];
		// Bytes that no source file covers stay 0xFF.
		for( int i = 0; i < dstSize; i++ ) {
			imageArray[ i ] = (byte)0xFF;
		}
		str = (String)JOptionPane.showInputDialog( null, "", "Src files count", JOptionPane.QUESTION_MESSAGE, null, null, "2" );
		int srcFilesCount = Integer.decode( str );
		System.out.println( "Src files count=" + srcFilesCount );

		// The suggested offset for each file is the sum of the previous files' lengths, whatever
		// offsets were actually typed; two 0x1000-byte files get defaults 0 and 4096. Later files
		// overwrite earlier ones where they overlap, and a copy past the image end throws from
		// System.arraycopy.
		int currentOffset = 0;
		for( int i = 0; i < srcFilesCount; i++ ) {
			File srcFile = FileChooser.openFile( null, sPref, "SRC_FILE", "Binary file", "bin" );
			srcArray = DataConvert.getByteArrayFromFile( srcFile );
			System.out.println( "Dst file=" + srcFile );
			str = (String)JOptionPane.showInputDialog( null, "", "Offset", JOptionPane.QUESTION_MESSAGE, null, null, "" + currentOffset );
			int offset = Integer.decode( str );
			System.out.println( "Offset=" + offset );
			System.arraycopy( srcArray, 0, imageArray, offset, srcArray.length );
			currentOffset += srcArray.length;
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream( dstFile );
			os.write( imageArray );
		} catch( IOException e ) {
			JOptionPane.showMessageDialog( null, "Error creating destination file" );
			if( os != null ) {
				try {
					os.close();
				} catch( IOException e2 ) {
				}
			}
			return;
		}
		try {
			os.close();
		} catch( IOException e ) {
		}
	}
}
