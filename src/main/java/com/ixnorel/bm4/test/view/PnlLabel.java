/*
 * Builds a fixed-size printable label as a Swing panel, placing each part by absolute coordinates
 * converted from millimetres at 72 units per inch. The left WIDTH-by-HEIGHT frame holds the type
 * name, the ID, two corner marks, a QR code and, depending on the type, a pair of boxed captions;
 * the side column to its right shows the position text. All content comes from the constructor
 * arguments and is set once initComponents has run. The exception is the QR code, which
 * getCodeImage re-encodes from type, ID and serial on every repaint.
 */
package com.ixnorel.bm4.test.view;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

public class PnlLabel extends JPanel
{
	private static final long	serialVersionUID	= 8090548194118027192L;

	/**
	 * toString gives the constant name, which serves both as the large caption and as the first
	 * line of the QR payload.
	 */
	enum Type
	{
		IDAM, DAM_H, DAM_L;
	}

	/**
	 * 47.8 mm gives 47.8 * 72 / 25.4 = 135.5, truncated to 135; likewise HEIGHT is 95,
	 * SIDE_COLUMN_WIDTH 22, TOTAL_WIDTH 157 and MARGIN 4.
	 */
	public static final int	WIDTH				= convertMillimeterToPixel(47.8);
	public static final int	HEIGHT				= convertMillimeterToPixel(33.6);
	public static final int	SIDE_COLUMN_WIDTH	= convertMillimeterToPixel(8);
	public static final int	TOTAL_WIDTH			= WIDTH + SIDE_COLUMN_WIDTH;
	public static final int	MARGIN				= convertMillimeterToPixel(1.6);

	private final Type		mType;
	private final String	mSerial;
	private final String	mId;
	private final String	mPosition;

	public static int convertMillimeterToPixel(double mm)
	{
		// The cast truncates toward zero, so sizes round down, e.g. 6 mm gives 17.007 and becomes
		// 17.
		int result = (int) (mm * 72. / 25.4);
		return (result - (result % 1));
	}

	public static double convertPixelToMillimeter(int pixel)
	{
		// The inverse does not truncate, so a round trip loses the dropped fraction: 47.8 mm
		// becomes 135 and then 47.625 mm.
		return (pixel * 25.4 / 72.);
	}

	/**
	 * Create the pnlLabel.
	 */
	public PnlLabel(Type type, String deviceName, String serial, String id,
			String position)
	{
		mType = type;
		mSerial = serial;
		mId = id;
		mPosition = position;
		initComponents();
	}

	private void initComponents()
	{
		this.setBorder(new LineBorder(new Color(0, 0, 0)));
		this.setBackground(Color.WHITE);

		// Equals TOTAL_WIDTH; with the null layout set below, every child needs explicit bounds.
		this.setSize(new Dimension(WIDTH + SIDE_COLUMN_WIDTH, HEIGHT));
		this.setLayout(null);

		JPanel pnlFrame = new JPanel();
		pnlFrame.setLayout(null);
		pnlFrame.setBackground(Color.WHITE);
		pnlFrame.setBorder(new LineBorder(new Color(0, 0, 0)));
		pnlFrame.setBounds(0, 0, WIDTH, HEIGHT);
		this.add(pnlFrame);

		JLabel lblTopLeft = new JLabel("\u26A0");
		lblTopLeft.setVerticalAlignment(SwingConstants.TOP);
		lblTopLeft.setHorizontalAlignment(SwingConstants.LEFT);
		// Registering the font makes it available by family name, which is how lblTopLeft gets it
		// below; if loading fails, the trace is printed and Font falls back to a default logical
		// font for the unknown name.
		try (InputStream stream = this.getClass().getResourceAsStream(
				"/com/ixnorel/bm4/test/resources/font/Symbola.ttf"))
		{
			Font font = Font.createFont(Font.TRUETYPE_FONT, stream);
			Font sizedFont = font.deriveFont(10F);
			Font styledFont = sizedFont.deriveFont(Font.PLAIN);

			GraphicsEnvironment ge = GraphicsEnvironment
					.getLocalGraphicsEnvironment();
			ge.registerFont(font);
		}
		catch (FontFormatException | IOException e)
		{
			e.printStackTrace();
		}

		lblTopLeft.setFont(new Font("Symbola", Font.PLAIN, 10));
		lblTopLeft.setBounds(MARGIN, MARGIN,
				convertMillimeterToPixel(6), convertMillimeterToPixel(6));
		pnlFrame.add(lblTopLeft);

		JLabel lblTopRight = new JLabel() {
			/**
			 * Custom painting for the label
			 * 
			 * @param g
			 *        The Graphics object provided by the parent
			 */
			@Override
			protected void paintComponent(final Graphics g)
			{
				Graphics2D g2d = (Graphics2D) g;

				// The diameter is the height less 2, rounded down to even: a 4 mm label is 11
				// high, so d = 8.
				int d = getHeight() - 2;
				d -= d % 2;

				// Two left half-circles start at 90 degrees and sweep 180, spaced d apart and
				// measured from the right edge; the line then runs at their shared centre height
				// from just inside the second arc to the right edge.
				g2d.drawArc(getWidth() - 3 * d / 2, 1, d, d, 90, 180);
				g2d.drawArc(getWidth() - d / 2, 1, d, d, 90, 180);
				g2d.drawLine(getWidth() - d / 2 + 1, d / 2 + 1, getWidth(), d		/ 2 + 1);

				g2d.dispose();
			}

		};
		lblTopRight.setVerticalAlignment(SwingConstants.TOP);
		lblTopRight.setHorizontalAlignment(SwingConstants.RIGHT);
		// Right-aligned inside the margin: 135 - 17 - 1 - 4 = 113.
		lblTopRight.setBounds((WIDTH - convertMillimeterToPixel(6)-1)-MARGIN, MARGIN,
				convertMillimeterToPixel(6), convertMillimeterToPixel(4));
		pnlFrame.add(lblTopRight);

		JLabel lblType = new JLabel(mType.toString());
		lblType.setVerticalAlignment(SwingConstants.TOP);
		lblType.setFont(new Font("Arial", Font.BOLD, 18));
		lblType.setHorizontalAlignment(SwingConstants.CENTER);
		lblType.setBounds(0, convertMillimeterToPixel(7), WIDTH,
				convertMillimeterToPixel(8));
		pnlFrame.add(lblType);

		JLabel lblId = new JLabel("ID:" + mId);
		lblId.setVerticalAlignment(SwingConstants.TOP);
		lblId.setHorizontalAlignment(SwingConstants.CENTER);
		lblId.setFont(new Font("Arial", Font.PLAIN, 14));
		lblId.setBounds(0, convertMillimeterToPixel(16), WIDTH,
				convertMillimeterToPixel(8));
		pnlFrame.add(lblId);

		JLabel lblCode = new JLabel() {
			/**
			 * Custom painting for the label
			 * 
			 * @param g
			 *        The Graphics object provided by the parent
			 */
			@Override
			protected void paintComponent(final Graphics g)
			{
				Graphics2D g2d = (Graphics2D) g;

				// Encoded at the label's current size on each repaint, then drawn scaled to fill
				// the bounds.
				BufferedImage image = getCodeImage(getWidth(), getHeight());

				g2d.drawImage(image, 0, 0, this.getWidth(), this.getHeight(),null);

				g2d.dispose();
			}

		};
		
		// A 24-unit (8.6 mm) square in the bottom-left corner, at x = 3 and y = 95 - 24 - 4 + 1 =
		// 68.
		lblCode.setBounds(MARGIN-1, HEIGHT
				- convertMillimeterToPixel(8.6) - MARGIN + 1,
				convertMillimeterToPixel(8.6),
				convertMillimeterToPixel(8.6));
		pnlFrame.add(lblCode);

		// IDAM gets the PWR and CLAMP boxes; every other type gets the BATT and °T boxes.
		if (mType == Type.IDAM)
		{
			JLabel lblIdamPwr = new JLabel("PWR"){
				/**
				 * Custom painting for the label
				 * 
				 * @param g
				 *        The Graphics object provided by the parent
				 */
				@Override
				protected void paintComponent(final Graphics g)
				{
					super.paintComponent(g);
					Graphics2D g2d = (Graphics2D) g;

					// Inset by one so the right and bottom edges fall inside the component.
					g2d.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
				}
			};
			lblIdamPwr.setHorizontalAlignment(SwingConstants.CENTER);
			lblIdamPwr.setHorizontalTextPosition(SwingConstants.CENTER);
			lblIdamPwr.setFont(new Font("Arial Narrow", Font.PLAIN, 8));
			lblIdamPwr.setBounds(convertMillimeterToPixel(15), HEIGHT
					- convertMillimeterToPixel(4) - MARGIN-1,
					convertMillimeterToPixel(6.2),
					convertMillimeterToPixel(4));
			pnlFrame.add(lblIdamPwr);

			JLabel lblIdamClamp = new JLabel("CLAMP"){
				/**
				 * Custom painting for the label
				 * 
				 * @param g
				 *        The Graphics object provided by the parent
				 */
				@Override
				protected void paintComponent(final Graphics g)
				{
					super.paintComponent(g);
					Graphics2D g2d = (Graphics2D) g;

					g2d.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
				}
			};
			lblIdamClamp.setHorizontalAlignment(SwingConstants.CENTER);
			lblIdamClamp.setHorizontalTextPosition(SwingConstants.CENTER);
			lblIdamClamp.setFont(new Font("Arial Narrow", Font.PLAIN, 8));
			lblIdamClamp.setBounds(convertMillimeterToPixel(29), HEIGHT
					- convertMillimeterToPixel(4) - MARGIN-1,
					convertMillimeterToPixel(10.2),
					convertMillimeterToPixel(4));
			pnlFrame.add(lblIdamClamp);
		}
		else
		{
			JLabel lblDamBatt = new JLabel("BATT"){
				/**
				 * Custom painting for the label
				 * 
				 * @param g
				 *        The Graphics object provided by the parent
				 */
				@Override
				protected void paintComponent(final Graphics g)
				{
					super.paintComponent(g);
					Graphics2D g2d = (Graphics2D) g;

					g2d.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
				}
			};
			lblDamBatt.setHorizontalAlignment(SwingConstants.CENTER);
			lblDamBatt.setHorizontalTextPosition(SwingConstants.CENTER);
			lblDamBatt.setFont(new Font("Arial Narrow", Font.PLAIN, 8));
			lblDamBatt.setBounds(convertMillimeterToPixel(16), HEIGHT
					- convertMillimeterToPixel(4) - MARGIN,
					convertMillimeterToPixel(10.2),
					convertMillimeterToPixel(4));
			pnlFrame.add(lblDamBatt);

			JLabel lblDamTemp = new JLabel("\u00B0T"){
				/**
				 * Custom painting for the label
				 * 
				 * @param g
				 *        The Graphics object provided by the parent
				 */
				@Override
				protected void paintComponent(final Graphics g)
				{
					super.paintComponent(g);
					Graphics2D g2d = (Graphics2D) g;

					// Draws only the top, right and bottom edges: this box starts at 45 + 28 = 73,
					// just past the BATT box's right edge at 72, so the open left side sits
					// against that edge.
					g2d.drawLine(0, 0, getWidth(), 0);
					g2d.drawLine(getWidth() - 1, 0 , getWidth() - 1, getHeight() - 1);
					g2d.drawLine(0, getHeight() - 1 , getWidth() - 1, getHeight() - 1);
				}
			};
			lblDamTemp.setHorizontalAlignment(SwingConstants.CENTER);
			lblDamTemp.setHorizontalTextPosition(SwingConstants.CENTER);
			lblDamTemp.setFont(new Font("Arial Narrow", Font.PLAIN, 8));
			lblDamTemp.setBounds(convertMillimeterToPixel(16.2) + convertMillimeterToPixel(10.2), HEIGHT
					- convertMillimeterToPixel(4) - MARGIN,
					convertMillimeterToPixel(6.2),
					convertMillimeterToPixel(4));
			pnlFrame.add(lblDamTemp);
		}

		JLabel lblNumber = new JLabel("" + mPosition);
		lblNumber.setHorizontalAlignment(SwingConstants.CENTER);
		lblNumber.setFont(new Font("Arial", Font.PLAIN, 8));
		lblNumber.setHorizontalTextPosition(SwingConstants.CENTER);
		// Added to this panel rather than pnlFrame, so the position fills the side column outside
		// the frame's border.
		lblNumber.setBounds(WIDTH, 0, SIDE_COLUMN_WIDTH, HEIGHT);
		this.add(lblNumber);
	}

	private BufferedImage getCodeImage(int width, int height)
	{
		try
		{
			// One-module margin around the code
			Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			// This MARGIN is the quiet zone, counted in modules around the symbol, and is separate
			// from the class constant of the same name.
			hintMap.put(EncodeHintType.MARGIN, 1);

			// The requested size is enlarged by 2 before encoding; paintComponent scales the
			// returned image back to the label's bounds.
			width += 2;
			height += 2;
			QRCodeWriter writer = new QRCodeWriter();
			// The payload is type, ID and serial on three lines separated by CRLF.
			BitMatrix matrix = writer.encode(
					mType+"\r\n"+mId+"\r\n"+mSerial, BarcodeFormat.QR_CODE, width,
					height, hintMap);
			int[] rect = matrix.getEnclosingRectangle();
			System.out.println("x:" + rect[0] + "y:" + rect[1] + "w:" + rect[2] + "h:" + rect[3]);
			BufferedImage image = MatrixToImageWriter
					.toBufferedImage(matrix);
			return image;
		}
		catch (WriterException e)
		{
			e.printStackTrace();
		}
		// Reached only after a WriterException, in which case callers get null instead of an
		// image.
		return null;
	}

}
