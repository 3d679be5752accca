/*
 * Builds a device label as a fixed-size Swing panel: a framed 47.8 by 33.6 mm area, with an 8 mm
 * side column to its right that shows the position text. Sizes are given in millimetres and
 * converted to 72-per-inch pixels by convertMillimeterToPixel. Every child is placed with
 * setBounds, because both panels use no layout manager. The frame holds a warning sign drawn in a
 * bundled font, a hand-drawn mark at the top right, the device name and ID, and a QR code of name,
 * ID and serial. It also holds indicator boxes that depend on whether the type is IDAM or DAM. The
 * constructor stores its arguments and builds the children once, while the QR image is regenerated
 * on every paint.
 */
package com.ixnorel.bm4.test.view;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixnorel.bm4.enduser.model.DeviceType;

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

public class PnlLabel extends JPanel {

    private static final long serialVersionUID = 8090548194118027192L;
    
    /**
     * At 72 pixels per inch these come to WIDTH 135, HEIGHT 95, SIDE_COLUMN_WIDTH 22, TOTAL_WIDTH
     * 157 and MARGIN 4.
     */
    public static final int WIDTH = convertMillimeterToPixel(47.8);
    public static final int HEIGHT = convertMillimeterToPixel(33.6);
    public static final int SIDE_COLUMN_WIDTH = convertMillimeterToPixel(8);
    public static final int TOTAL_WIDTH = WIDTH + SIDE_COLUMN_WIDTH;
    public static final int MARGIN = convertMillimeterToPixel(1.6);
    
    private final DeviceType mType;
    private final String mName;
    private final String mSerial;
    private final String mId;
    private final String mPosition;
    
    /**
     * This method will convert a distance from millimeter to pixel
     * @param mm The number of millimeter to convert
     * @return An int, the number of pixels corresponding to the argument
     */
    public static int convertMillimeterToPixel(double mm){
        // Scales by 72/25.4 pixels per millimetre and truncates toward zero, e.g. 47.8 mm gives
        // 135.496 and so 135, while 6 mm gives 17.
        int result = (int)(mm*72/25.4);
        return result-result%1;
    }
 
    /**
     * This method will convert a distance from pixel to millimeter
     * @param pixel The number of pixel to convert
     * @return a double, the number of mm corresponding to the argument
     */
    public static double convertPixelToMillimeter(int pixel){
        // This is the inverse scale with no rounding, so a round trip can differ: 47.8 mm becomes
        // 135 pixels, which converts back to 47.625 mm.
        return (pixel*25.4/72);
        
    }
    
    public PnlLabel(DeviceType type, String deviceName, String serial,
            String id, String position) {
        super();
        mType = type;
        mName = deviceName;
        mSerial = serial;
        mId = id;
        mPosition = position;
        initComponents();
    }

    private void initComponents() {
        setBorder(new LineBorder(new Color(0, 0, 0)));
        setBackground(Color.WHITE);
        
        // The panel is 157 by 95 pixels. With the null layout below, each child must be given
        // bounds, or it stays at zero size and is not shown.
        setSize(new Dimension(WIDTH + SIDE_COLUMN_WIDTH, HEIGHT));
        setLayout(null);

        JPanel pnlFrame = new JPanel();
        pnlFrame.setLayout(null);
        pnlFrame.setBackground(Color.WHITE);
        pnlFrame.setBorder(new LineBorder(new Color(0, 0, 0)));
        // This is the framed label area, 135 by 95 pixels; the side column to its right stays
        // outside this border.
        pnlFrame.setBounds(0, 0, WIDTH, HEIGHT);
        add(pnlFrame);

        JLabel lblTopLeft = new JLabel("\u26A0");
        lblTopLeft.setVerticalAlignment(SwingConstants.TOP);
        lblTopLeft.setHorizontalAlignment(SwingConstants.LEFT);
        // Registering the bundled font makes the family name "Symbola" resolvable by the Font
        // constructor below. If loading fails, the error is printed and that constructor falls
        // back to a default font, which may lack the warning glyph.
        try (InputStream stream = getClass().getResourceAsStream(
                    "/com/ixnorel/bm4/test/resources/font/Symbola.ttf")) {
            Font font = Font.createFont(Font.TRUETYPE_FONT, stream);
            font.deriveFont(10f);
            font.deriveFont(Font.PLAIN);
            GraphicsEnvironment ge = GraphicsEnvironment
                    .getLocalGraphicsEnvironment();
            ge.registerFont(font);
        } catch (FontFormatException | IOException e) {
            e.printStackTrace();
        }
        lblTopLeft.setFont(new Font("Symbola", Font.PLAIN, 10));
        // A 17-pixel square placed at the top-left margin (4, 4).
        lblTopLeft.setBounds(MARGIN, MARGIN, PnlLabel.convertMillimeterToPixel(6), PnlLabel.convertMillimeterToPixel(6));

        pnlFrame.add(lblTopLeft);

        JLabel lblTopRight = new JLabel() {

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g;

                // The diameter is the label height less 2, rounded down to even so d/2 is exact. A
                // height of 11 gives 8, drawing two left half-circles at x = width-12 and width-4,
                // plus a mid-height line out to the right edge.
                int d = getHeight() - 2;
                d -= d % 2;
                g2d.drawArc(getWidth() - 3 * d / 2, 1, d, d, 90, 180);
                g2d.drawArc(getWidth() - d / 2, 1, d, d, 90, 180);
                g2d.drawLine(getWidth() - d / 2 + 1, d / 2 + 1, getWidth(),
                        d / 2 + 1);

                g2d.dispose();
            }
        };
        lblTopRight.setVerticalAlignment(SwingConstants.TOP);
        lblTopRight.setHorizontalAlignment(SwingConstants.RIGHT);
        // Right-aligned inside the margin: x = 135 - 17 - 1 - 4 = 113, with a size of 17 by 11
        // pixels.
        lblTopRight.setBounds(WIDTH - PnlLabel.convertMillimeterToPixel(6) - 1 -MARGIN, MARGIN, PnlLabel.convertMillimeterToPixel(6),
                PnlLabel.convertMillimeterToPixel(4));
        pnlFrame.add(lblTopRight);

        // Shows the device name, not the type, centred across the full frame width 19 pixels (7
        // mm) down.
        JLabel lblType = new JLabel(mName);
        lblType.setVerticalAlignment(SwingConstants.TOP);
        lblType.setFont(new Font("Arial", Font.BOLD, 18));
        lblType.setHorizontalAlignment(SwingConstants.CENTER);
        lblType.setBounds(0, PnlLabel.convertMillimeterToPixel(7), WIDTH,
                PnlLabel.convertMillimeterToPixel(8));
        pnlFrame.add(lblType);

        JLabel lblId = new JLabel("ID:" + mId);
        lblId.setVerticalAlignment(SwingConstants.TOP);
        lblId.setHorizontalAlignment(SwingConstants.CENTER);
        lblId.setFont(new Font("Arial", Font.PLAIN, 14));
        lblId.setBounds(0, PnlLabel.convertMillimeterToPixel(16), WIDTH,
                PnlLabel.convertMillimeterToPixel(8));
        pnlFrame.add(lblId);

        JLabel lblCode = new JLabel() {

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g;
                // The code image is generated at the component's current size on every repaint and
                // stretched to fill it.
                BufferedImage image = getCodeImage(getWidth(), getHeight());
                g2d.drawImage(image, 0, 0, getWidth(), getHeight(), null);
                g2d.dispose();
            }
        };
        // A 24-pixel square in the bottom-left corner at x = 3 and y = 95 - 24 - 4 + 1 = 68, one
        // pixel closer to the edges than the margin.
        lblCode.setBounds(MARGIN-1, HEIGHT - PnlLabel.convertMillimeterToPixel(8.6) - MARGIN +1,
                PnlLabel.convertMillimeterToPixel(8.6), PnlLabel.convertMillimeterToPixel(8.6));
        pnlFrame.add(lblCode);

        // IDAM labels get PWR and CLAMP boxes along the bottom, DAM labels get BATT and °T, and
        // any other type gets neither.
        if (mType == DeviceType.IDAM) {
            JLabel lblIdamPwr = new JLabel("PWR") {
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    Graphics2D g2d = (Graphics2D) g;

                    // The outline is painted after the text, and the -1 keeps the right and bottom
                    // lines inside the component's bounds.
                    g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                }
            };
            lblIdamPwr.setHorizontalAlignment(SwingConstants.CENTER);
            lblIdamPwr.setHorizontalTextPosition(SwingConstants.CENTER);
            lblIdamPwr.setFont(new Font("Arial Narrow", Font.PLAIN, 7));
            // Placed at x 42 and y = 95 - 11 - 4 - 1 = 79, with a size of 17 by 11 pixels.
            lblIdamPwr.setBounds(PnlLabel.convertMillimeterToPixel(15.0) , HEIGHT - PnlLabel.convertMillimeterToPixel(4)-MARGIN-1,
                    PnlLabel.convertMillimeterToPixel(6.2), PnlLabel.convertMillimeterToPixel(4));
            pnlFrame.add(lblIdamPwr);
            
            JLabel lblIdamClamp = new JLabel("CLAMP") {
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    Graphics2D g2d = (Graphics2D) g;
                    g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                }
            };
            lblIdamClamp.setHorizontalAlignment(SwingConstants.CENTER);
            lblIdamClamp.setHorizontalTextPosition(SwingConstants.CENTER);
            lblIdamClamp.setFont(new Font("Arial Narrow", Font.PLAIN, 7));
            // On the same row as PWR, starting at x 82 and 28 pixels wide.
            lblIdamClamp.setBounds(PnlLabel.convertMillimeterToPixel(29.0), HEIGHT - PnlLabel.convertMillimeterToPixel(4)-MARGIN-1,
                    PnlLabel.convertMillimeterToPixel(10.2), PnlLabel.convertMillimeterToPixel(4));
            pnlFrame.add(lblIdamClamp);
            
        } else if (mType == DeviceType.DAM) {
            JLabel lblDamBatt = new JLabel("BATT") {
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    Graphics2D g2d = (Graphics2D) g;

                    g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                }
            };
            lblDamBatt.setHorizontalAlignment(SwingConstants.CENTER);
            lblDamBatt.setHorizontalTextPosition(SwingConstants.CENTER);
            lblDamBatt.setFont(new Font("Arial Narrow", Font.PLAIN, 7));
            // Placed at x 45 and y 80, one pixel lower than the IDAM boxes, with a size of 28 by
            // 11 pixels.
            lblDamBatt.setBounds(PnlLabel.convertMillimeterToPixel(16), HEIGHT - PnlLabel.convertMillimeterToPixel(4)-MARGIN,
                    PnlLabel.convertMillimeterToPixel(10.2), PnlLabel.convertMillimeterToPixel(4));
            pnlFrame.add(lblDamBatt);
            
            JLabel lblDamTemp = new JLabel("\u00b0T") {
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    Graphics2D g2d = (Graphics2D) g;
                    // The left edge is left out: this box starts at x 73, right after BATT's span
                    // of 45 to 72, so BATT's right line divides the two.
                    g2d.drawLine(0, 0, getWidth(), 0);
                    g2d.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1);
                    g2d.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
                }
            };
            lblDamTemp.setHorizontalAlignment(SwingConstants.CENTER);
            lblDamTemp.setHorizontalTextPosition(SwingConstants.CENTER);
            lblDamTemp.setFont(new Font("Arial Narrow", Font.PLAIN, 7));
            // 16.2 mm and 10.2 mm are converted separately, giving 45 + 28 = 73.
            lblDamTemp.setBounds(PnlLabel.convertMillimeterToPixel(16.2) + PnlLabel.convertMillimeterToPixel(10.2), HEIGHT - PnlLabel.convertMillimeterToPixel(4)-MARGIN,
                    PnlLabel.convertMillimeterToPixel(6.2), PnlLabel.convertMillimeterToPixel(4));
            pnlFrame.add(lblDamTemp);
        }

        // Concatenating with an empty string turns a null position into the text "null".
        JLabel lblNumber = new JLabel(mPosition+"");
        lblNumber.setHorizontalAlignment(SwingConstants.CENTER);
        lblNumber.setFont(new Font("Arial", Font.PLAIN, 8));
        lblNumber.setHorizontalTextPosition(SwingConstants.CENTER);
        // Fills the side column to the right of the frame. It is added to the outer panel, so it
        // lies outside the frame's border.
        lblNumber.setBounds(WIDTH, 0, SIDE_COLUMN_WIDTH,
                HEIGHT);
        add(lblNumber);
    }

    private BufferedImage getCodeImage(int width, int height) {
        try {
            Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(
                    EncodeHintType.class);
            // A quiet zone of one module instead of ZXing's default of four leaves more of the
            // small area for the code itself.
            hintMap.put(EncodeHintType.MARGIN, 1); // keep a small white border
            width+=2;// the code is encoded slightly larger than the target area
            height+=2;
            QRCodeWriter writer = new QRCodeWriter();
            // The three values are joined with CRLF. The writer fits the code to the requested
            // size, so a 24-pixel area is encoded at 26 by 26 and drawn back into 24.
            BitMatrix bitMatrix = writer.encode(mName+"\r\n"+mId+"\r\n"+mSerial, BarcodeFormat.QR_CODE, width, height, hintMap);
            int[] rect = bitMatrix.getEnclosingRectangle();
            // The enclosing rectangle of the dark modules is only printed, as x, y, width and
            // height.
            System.out.println("x:"+rect[0]+"y:"+rect[1]+"w:"+rect[2]+"h:"+rect[3]);
            
            
            BufferedImage qrImage = MatrixToImageWriter
                    .toBufferedImage(bitMatrix);
            return qrImage;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // On an encoding failure, the error is printed and null is returned, and paintComponent
        // passes that null to drawImage.
        return null;
    }
}
