package com.ixnorel.common.lib.intruments;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DlgColorPicker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Base chart class for simple chart implementations.
 * 
 * Handle chart clipping zone, clip limits, chart drawing area, etc..
 * Provides right click pop-up menu to change colors
 */

public class JChart extends JComponent {
	//------------  List of defines : -----------------------------------
	protected final static int BORDER_TOP = 40;
	/**
	 * BORDER_LEFT is wider than the other borders to leave room for the scale labels drawn left of
	 * the axis.
	 */
	protected final static int BORDER_BOTTOM = 10;
	protected final static int BORDER_RIGHT = 10;
	protected final static int BORDER_LEFT = 60;
	
	protected final static int TICK_MINOR_WIDTH = 4;
	protected final static int TICK_MAJOR_WIDTH = 8;
	//-----------------------------------------------------------------
	
	//------------ Data members: ----------------------------------
	protected int mMinorTickCount = 4;
	protected int mMajorTickCount = 5;
	/**
	 * Limits are rounded outward to multiples of this value in calculateLimits.
	 */
	protected int mMinMaxRoundValue = 1;
	
	protected boolean mDrawHorizontalAxeOnZero = true;
	
	protected int mTotalWidth;
	protected int mTotalHeight;
	
	protected int mXcenter;
	protected int mYcenter;
	
	protected int mChartTop;
	protected int mChartBottom;
	protected int mChartHeight;
	
	protected int mChartWidth;
	protected int mChartLeft;
	protected int mChartRight;
	
	protected double mVerticalUnitStep;
	protected int mChartZeroPos;
	protected double mYmin = 0;
	protected double mYmax = 0;
	protected double mYrangeMin = 0;
	protected double mYrangeMax = 0;
	
	protected double mYstepUnit = 0;
	protected double mYmargin = 0;
	
	protected String mScaleStringFormat = "%.2f";
	protected String mTitleStringFormat = "%.2f";
	
	/**
	 * The inverted infinities mean no smallest range is enforced until one is set.
	 */
	protected double mSmallestRangeYmin = Double.POSITIVE_INFINITY;
	protected double mSmallestRangeYmax = Double.NEGATIVE_INFINITY;
	/**
	 * Infinite bounds mean no biggest range is enforced until one is set.
	 */
	protected double mBiggestRangeYmin = Double.NEGATIVE_INFINITY;
	protected double mBiggestRangeYmax = Double.POSITIVE_INFINITY;

	protected Color mColorBackground = Color.BLACK;
	protected Color mColorForeground = Color.WHITE;
	/**
	 * ARGB with alpha 0x20, a faint grey that does not hide the section colors.
	 */
	protected Color mColorGrid = new Color(0x20808080, true);
	
	// Current title:
	protected String mTitle;	
	
	// Current sections:
	protected ColorSection[] mSections;

	protected JPopupMenu mPopupMenu = new JPopupMenu();
	
	protected DlgColorPicker mColorPicker;
	
	/**
	 * Base constructor, install the mouse listener for pop-up menu and define the changes colors
	 * menu entries
	 */
	public JChart() {
		// Subclasses add their own menu entries to mPopupMenu after this constructor has run.
		super();
		
        //----------------------------------------------------
        // Add a background change entry to the context menu.
        //----------------------------------------------------
        JMenuItem changeBackgroundColor = new JMenuItem("Set background color");
        changeBackgroundColor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	onChangeBackgroundColorClick();
             }
        });
        mPopupMenu.add(changeBackgroundColor);

        //----------------------------------------------------
        // Add a foreground change entry to the context menu.
        //----------------------------------------------------
        JMenuItem changeForegroundColor = new JMenuItem("Set foreground color");
        changeForegroundColor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	onChangeForegroundColorClick();
             }
        });
        mPopupMenu.add(changeForegroundColor);	
        
        //----------------------------------------------------
        // Add a grid color change entry to the context menu.
        //----------------------------------------------------
        JMenuItem changeGridColor = new JMenuItem("Set grid color");
        changeGridColor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	onChangeGridColorClick();
             }
        });
        mPopupMenu.add(changeGridColor);
        
        addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// Platforms differ on whether press or release is the popup trigger, so both are
				// checked.
				if (e.isPopupTrigger()) {
					showPopup(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e);
				}
			}	
        });
        
	}
/**
 * Event callback fired by the drop down menu option "Set background color"
 */
	private void onChangeBackgroundColorClick() {
		Color color = DlgColorPicker.showDialog(mColorBackground);
		
		if (color == null) {
			return;
		}
		
		mColorBackground = color;
		invalidate();
		repaint();
	}

/**
 * Event callback fired by the drop down menu option "Set foreground color"
 */
	private void onChangeForegroundColorClick() {
		Color color = DlgColorPicker.showDialog(mColorForeground);
		
		if (color == null) {
			return;
		}
		
		mColorForeground = color;
		invalidate();
		repaint();
	}
	
/**
 * Event callback fired by the drop down menu option "Set grid color"
 */
	private void onChangeGridColorClick() {
		Color color = DlgColorPicker.showDialog(mColorGrid);
		
		if (color == null) {
			return;
		}
		
		mColorGrid = color;
		invalidate();
		repaint();
	}
/**
 * Open the pop up menu at the proper location and with given context
 * 
 * @param e		mouse event with location and mouse button event
 */
	private void showPopup(MouseEvent e) {
		mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
	}
	
/**
 * Minimum and maximum display value will always be multiple of this value. Default is 1
 */
	public void setMinMaxRoundValue(int minMaxRoundValue) {
		// Does not repaint. The new value applies at the next calculateLimits.
		mMinMaxRoundValue = minMaxRoundValue;
	}
	
/**
 * Set the smallest acceptable range.
 * @param min : smallest ymin value
 * @param max : smallest ymax value
 */
	public void setSmallestYrange(double min, double max) {
		mSmallestRangeYmin = min;
		mSmallestRangeYmax = max;
	}
	
/**
 * Set the biggest acceptable range.
 * @param min : biggest ymin value
 * @param max : biggest ymax value
 */
	public void setBiggestYrange(double min, double max) {
		mBiggestRangeYmin = min;
		mBiggestRangeYmax = max;
	}
	
/**
 * Set a fixed acceptable range.
 * @param min : fixed ymin value
 * @param max : fixed ymax value
 */
	public void setFixedYrange(double min, double max) {
		// Setting both bounds forces the range to exactly min..max after rounding to
		// mMinMaxRoundValue.
		setSmallestYrange(min, max);
		setBiggestYrange(min, max);
	}
	
/**
 * Set the string format used for scale display. Default is "%.2f"
 * 
 * @param scaleStringFormat	format string used by String.format()
 */
	public void setScaleStringFormat(String scaleStringFormat) {
		mScaleStringFormat = scaleStringFormat;					
	}

	/**
	 * Set the string format used for title display. Default is "%.2f"
	 * 
	 * @param scaleStringFormat	format string used by String.format()
	 */
	public void setTitleStringFormat(String scaleStringFormat) {
		mTitleStringFormat = scaleStringFormat;					
	}

/**
 * Set the flag for bars drawn at zero level.	Default is true
 * 
 * @param isDrawBarFromZero	:	switch bar origin between zero or bottom of the chart
 */
	public void setDrawHorizontalAxeOnZero(boolean isDrawBarFromZero) {
		mDrawHorizontalAxeOnZero = isDrawBarFromZero;					
		invalidate();
		repaint();
	}

/**
 * Set a additional margin between lowest/highest display value and lowest/highest range of the
 * Y axis
 * 
 * @param yMargin	Y margin
 */
	public void setYmargin(double yMargin) {
		// Does not repaint. The margin is added above mYmax and below mYmin before rounding.
		mYmargin = yMargin;
	}
	
/**
 * Set the number of minor (inter-tick small division) ticks
 * 
 * @param tickCount minor ticks count
 */
	public void setMinorVerticalTickCount(int tickCount) {
		// mMinorTickCount is a modulus in drawScale, so it must stay at least 1.
		if (tickCount < 1)
			tickCount = 1;

		mMinorTickCount = tickCount;					
		invalidate();
		repaint();
	}

/**
 * Set the number of major (between two display values) interval
 * 
 * @param tickCount	major interval count
 */
	public void setMajorVerticalTickCount(int tickCount) {
		if (tickCount < 1)
			tickCount = 1;

		mMajorTickCount = tickCount;				
		invalidate();
		repaint();
	}

	/**
	 * Set the colored sections of the chart
	 * 
	 * @param sections	table of colored sections
	 */
	public void setSections(ColorSection[] sections) {
		mSections = sections;
		invalidate();
		repaint();
	}

	/** 
	 * Set the displayed title
	 *  
	 * @param title			new title (can be null, empty...)
	 */
	public void setTitle(String title) {
		mTitle = title;
		invalidate();
		repaint();
	}
	
	/* Helper routines: */
	/**
	 * Clip the given value between minimum and maximum display values
	 * @param value
	 * @return		clipped value
	 */
	protected double adjustValue(double value) {
		// The bounds come from the most recent calculateLimits call.
		if (value < mYrangeMin)
			return mYrangeMin;
		if (value > mYrangeMax)
			return mYrangeMax;
		return value;
	}
	
	/**
	 * Calculate graph values and limit to draw optimal chart model :
	 * -> Limits for chart area like center, top, left, width, height
	 * -> actual display limit for min/max display values
	 * -> minimum, maximum, vertical unit step, horizontal unit step...
	 */

	protected void calculateLimits() {
		// Must run before any draw method, because every position below and getYpos depend on it.
		mTotalWidth = this.getWidth();
		mTotalHeight = this.getHeight();
		
		//  Center and drawing area top/bottom
		mXcenter = mTotalWidth/2;
		mYcenter = mTotalHeight/2;
		
		mChartTop = BORDER_TOP;
		// The -1 keeps the bottom edge on the last pixel row inside the component.
		mChartBottom = mTotalHeight-BORDER_BOTTOM-1;
		mChartHeight = mChartBottom-mChartTop;
		
		mChartLeft = BORDER_LEFT;
		mChartRight = mTotalWidth-BORDER_RIGHT-1;
		mChartWidth = mChartRight-mChartLeft;
		
		//------------------------------
		// Calculate vertical limits:
		//------------------------------
		mYrangeMax = DataConvert.ceilToMultiple(mYmax + mYmargin,mMinMaxRoundValue);				
		//  Override with smallest if too low
		if (mYrangeMax < mSmallestRangeYmax) {
			mYrangeMax = DataConvert.ceilToMultiple(mSmallestRangeYmax,mMinMaxRoundValue);
		}
		//  Override with biggest if too high
		if (mYrangeMax > mBiggestRangeYmax) {
			mYrangeMax = DataConvert.ceilToMultiple(mBiggestRangeYmax,mMinMaxRoundValue);
		}	

		//  Same as above for lowest limit
		mYrangeMin = DataConvert.floorToMultiple(mYmin - mYmargin,mMinMaxRoundValue);		
		//  Override with smallest if too low
		if (mYrangeMin > mSmallestRangeYmin) {
			mYrangeMin = DataConvert.floorToMultiple(mSmallestRangeYmin,mMinMaxRoundValue);
		}
		//  Override with biggest if too high
		if (mYrangeMin < mBiggestRangeYmin) {
			mYrangeMin = DataConvert.floorToMultiple(mBiggestRangeYmin,mMinMaxRoundValue);
		}
		
		// An empty range would divide by zero. Instead every value maps to the bottom row.
		if (mYrangeMax - mYrangeMin != 0) {
			//  Vertical unit step setup
			mYstepUnit =  (double)mChartHeight / (mYrangeMax - mYrangeMin);			

			//  Calculate the vertical position for 0 in chart
			mChartZeroPos = (int) (mChartBottom - mYstepUnit*(-mYrangeMin));		
		}
		else {
			mYstepUnit =  0;			
			//  Calculate the vertical position for 0 in chart
			mChartZeroPos = mChartBottom;			
		}
	}
	
	/**
	 * Compute the Y pixel position for given value
	 * @param value		Y value
	 * @return			Y pixel position
	 */
	protected int getYpos(double value) {
		// Screen Y grows downward: mYrangeMin maps to mChartBottom and mYrangeMax to mChartTop.
		return (int) (mChartBottom - ((value - mYrangeMin) * mYstepUnit));
	}	
	
	/**
	 * Extract the color that matches given value from the color sections
	 * if given value is not in a color section, return <code>defcolor</code> 
	 * 
	 * @param value		value to color
	 * @param defColor	default color if not in a color section
	 * 
	 * @return			color
	 */
	protected Color getColorFromSection(double value, Color defColor) {
		//---------------------------------------------------
		// Find out if current value requires a color change
		//---------------------------------------------------
		if (mSections != null) {
			// Sections must be in ascending order. The first section whose stop exceeds the value
			// wins. A value past every stop gets the last section's color, so defColor is returned
			// only for null or empty sections. Section starts are not checked.
			for (ColorSection section : mSections)
			{
				defColor = section.getColor();
				if (value < section.getStop())
					break;
			}		
		}
		return defColor;
	}

	/**
	 * Basic background refresh. Fill the background with color sections
	 * and draw frame border
	 * 
	 * @param g2d	graphic contex to use
	 */
	protected void drawBackground(Graphics2D g2d) {
		//  Clear background
		g2d.setPaint(mColorBackground);
		g2d.fillRect(0, 0,mTotalWidth, mTotalHeight);
		
		//  Draw frame
		g2d.setPaint(mColorForeground);
		g2d.drawRect(0, 0,  mTotalWidth-1, mTotalHeight-1);

		//  Draw colored ranges
		if (mSections != null) {
			for (ColorSection section : mSections)
			{
				//  Create a color with alpha channel for range painting
				int rgb = (section.getColor().getRGB()&0x00FFFFFF) | 0x20000000;
								
				g2d.setPaint(new Color(rgb,true));
				
				//  Limit the color ranges to the chart dimensions
				double start = adjustValue(section.getStart());
				double stop = adjustValue(section.getStop());
				//  Find corresponding pixel position according to clipped values
				int yStart = getYpos(start);
				int yStop = getYpos(stop);
				//  Draw the range limited to the chart bounds
				g2d.fillRect(mChartLeft, yStop, mChartWidth, yStart-yStop);
			}		
		}
	}

	protected void drawScale(Graphics2D g2d) {
		// ---------------------------
		// Draw the Vertical scale:
		// ---------------------------
		g2d.setFont(g2d.getFont().deriveFont(10f));
		g2d.setStroke(new BasicStroke(1));

		//  Calculate y step according to ytick count
		int totalTickCount = mMinorTickCount*mMajorTickCount;
		if (totalTickCount <= 0) {
			return;
		}
			
		double yStep = (mYrangeMax - mYrangeMin)/totalTickCount;

		// When zero lies inside the range, ticks are counted outward from 0 so zero always falls
		// on a labelled tick. Example: range -5..15 with 20 ticks gives step 1, ticks 0..15 upward
		// and -1..-5 downward.
		if (mDrawHorizontalAxeOnZero && (mYrangeMin < 0) && (mYrangeMax > 0)) {
			// Draw, with 0 on axe, above
			for (int i=0; i <=  totalTickCount; i++) {
				double value = i*yStep;
				if (value > mYrangeMax) {
					break;
				}
				int y = getYpos(value);

				// Draw text and tick lines.

				// 	Draw ticks:
				g2d.setPaint(mColorForeground);
				if (i%mMinorTickCount == 0) {
					g2d.drawLine(mChartLeft- TICK_MAJOR_WIDTH, y, mChartLeft, y);

					String str = String.format(mScaleStringFormat,value);
					// The label is right-aligned just left of the major tick and shifted down to
					// sit roughly centred on it.
					g2d.drawString(str,  mChartLeft- TICK_MAJOR_WIDTH-TICK_MINOR_WIDTH- g2d.getFontMetrics().stringWidth(str),y+TICK_MINOR_WIDTH);
				}
				else
					g2d.drawLine(mChartLeft- TICK_MINOR_WIDTH, y, mChartLeft, y);

				// Draw chart grid tick lines:
				g2d.setPaint(mColorGrid);
				g2d.drawLine(mChartLeft, y, mChartRight, y);
			}

			// Draw, with 0 on axe, below
			for (int i=1; i <=  totalTickCount; i++) {
				double value = -(i*yStep);
				if (value < mYrangeMin) {
					break;
				}
				int y = getYpos(value);

				// Draw text and tick lines.

				// 	Draw ticks:
				g2d.setPaint(mColorForeground);
				if (i%mMinorTickCount == 0) {
					g2d.drawLine(mChartLeft- TICK_MAJOR_WIDTH, y, mChartLeft, y);

					String str = String.format(mScaleStringFormat,value);
					g2d.drawString(str,  mChartLeft- TICK_MAJOR_WIDTH-TICK_MINOR_WIDTH- g2d.getFontMetrics().stringWidth(str),y+TICK_MINOR_WIDTH);
				}
				else
					g2d.drawLine(mChartLeft- TICK_MINOR_WIDTH, y, mChartLeft, y);

				// Draw chart grid tick lines:
				g2d.setPaint(mColorGrid);
				g2d.drawLine(mChartLeft, y, mChartRight, y);
			}

		}
		else {
			//  Basic scale
			for (int i=0; i <=  totalTickCount; i++) {
				double value = mYrangeMin + i*yStep;
				int y = getYpos(value);

				// Draw text and tick lines.

				// 	Draw ticks:
				g2d.setPaint(mColorForeground);
				if (i%mMinorTickCount == 0) {
					g2d.drawLine(mChartLeft- TICK_MAJOR_WIDTH, y, mChartLeft, y);

					String str = String.format(mScaleStringFormat,value);
					g2d.drawString(str,  mChartLeft- TICK_MAJOR_WIDTH-TICK_MINOR_WIDTH- g2d.getFontMetrics().stringWidth(str),y+TICK_MINOR_WIDTH);
				}
				else
					g2d.drawLine(mChartLeft- TICK_MINOR_WIDTH, y, mChartLeft, y);

				// Draw chart grid tick lines:
				g2d.setPaint(mColorGrid);
				g2d.drawLine(mChartLeft, y, mChartRight, y);
			}

		}

		//--------------------------------------------------------------
		// Draw chart horizontal and vertical axis in data foreground color
		//---------------------------------------------------------------
		g2d.setPaint(mColorForeground);
		g2d.setStroke(new BasicStroke(1f));

		// The horizontal axis follows the zero line only when zero lies strictly inside the range,
		// matching the tick layout above.
		if (mDrawHorizontalAxeOnZero && (mYrangeMin < 0) && (mYrangeMax > 0)) {					
			// Draw vertical axis
			g2d.drawLine(mChartLeft, mChartTop, mChartLeft, mChartBottom);

			//  Draw horizontal axis
			g2d.drawLine(mChartLeft- TICK_MINOR_WIDTH, mChartZeroPos,mChartRight,mChartZeroPos);
		}
		else {
			// Draw vertical axis
			g2d.drawLine(mChartLeft, mChartTop, mChartLeft, mChartBottom+TICK_MINOR_WIDTH);

			//  Draw horizontal axis
			g2d.drawLine(mChartLeft- TICK_MINOR_WIDTH, mChartBottom,mChartRight,mChartBottom);
		}

	}

	//--------------------------------------------------------------------
	protected void drawTitle(Graphics2D g2d) {
		//------------------
		//  Write the title
		//------------------
		// Set the font
		if (mTitle != null) {
			Font font = g2d.getFont();
			font = font.deriveFont(11f); 
			g2d.setPaint(mColorForeground);
			g2d.setFont(font);

			// The baseline at 1.25 line heights keeps the title inside the BORDER_TOP strip above
			// the plot.
			g2d.drawString(mTitle, 10, g2d.getFontMetrics().getHeight()*5/4);
		}
	}
	
}
