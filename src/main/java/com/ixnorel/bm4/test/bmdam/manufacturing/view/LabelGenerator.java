package com.ixnorel.bm4.test.bmdam.manufacturing.view;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixnorel.bm4.enduser.model.BmdamType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.SimpleDoc;

/**
 * Renders the label of a tested module as a PNG document for a label printer: a 44 x 27 mm label
 * with a QR code (type, ID and serial on three lines, as the first generation's labels) and the
 * same three values written out.
 */
public class LabelGenerator {

	private static final double WIDTH_MM = 44;
	private static final double HEIGHT_MM = 27;

	public static class LabelData {
		final BmdamType mType;
		final String mId;
		final String mSerial;

		public LabelData(BmdamType type, String id, String serial) {
			mType = type;
			mId = id;
			mSerial = serial;
		}
	}

	/**
	 * @param dpi printer resolution: the image is the label's size at it
	 */
	public Doc getDocLabel(LabelData label, int dpi) {
		int width = (int) Math.round(WIDTH_MM / 25.4 * dpi);
		int height = (int) Math.round(HEIGHT_MM / 25.4 * dpi);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g2d = image.createGraphics();
		g2d.setColor(Color.WHITE);
		g2d.fillRect(0, 0, width, height);
		int qr = height * 3 / 4;
		try {
			String payload = label.mType + "\r\n" + label.mId + "\r\n" + label.mSerial;
			g2d.drawImage(MatrixToImageWriter.toBufferedImage(
					new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, qr, qr)), 0, 0, null);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		// type and ID beside the code, the serial across the foot of the label
		g2d.setColor(Color.BLACK);
		g2d.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 6));
		g2d.drawString(String.valueOf(label.mType), qr, height / 4);
		g2d.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, width / 18));
		g2d.drawString("ID: " + label.mId, qr, height / 2);
		g2d.drawString("S/N: " + label.mSerial, width / 40, height - height / 12);
		g2d.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new SimpleDoc(new ByteArrayInputStream(png.toByteArray()), DocFlavor.INPUT_STREAM.PNG, null);
	}
}
