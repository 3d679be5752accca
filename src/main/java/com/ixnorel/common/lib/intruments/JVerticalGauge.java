package com.ixnorel.common.lib.intruments;


import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Rectangle;


/**
 * Vertical bar gauge drawn on the JChart scale: one bar up to the current value, colored with the
 * color section that holds the value. The title line is followed by the value written with the
 * title string format (setTitleStringFormat, e.g. "%.2fV").
 * 
 * setValue may be called from any thread.
 */
public class JVerticalGauge extends JChart {
	private volatile double mValue = 0;

	/**
	 * Bar color used when no color section is set.
	 */
	private final Color mColorBar = Color.BLUE;

	/**
	 * Set the displayed value and repaint.
	 * 
	 * @param value	new value
	 */
	public void setValue(double value) {
		mValue = value;
		repaint();
	}

	/**
	 * @return the displayed value
	 */
	public double getValue() {
		return mValue;
	}

	//-------------
	// Chart drawing
	//-------------

	@Override
	protected void paintComponent(Graphics g) {
		double value = mValue;

		//  Vertical data range around the value, padded by a tenth of the round value like
		//  JBarChart. The smallest / biggest / fixed ranges then set the scale.
		if (Double.isFinite(value)) {
			mYmin = value - 0.1 * mMinMaxRoundValue;
			mYmax = value + 0.1 * mMinMaxRoundValue;
		}
		else {
			mYmin = 0;
			mYmax = 0;
		}

		//  Calculate drawing area
		calculateLimits();

		Graphics2D g2d = (Graphics2D) g;

		drawBackground(g2d);
		drawScale(g2d);

		drawBar(g2d, value);
		drawTitle(g2d, value);
	}

	//-------------------------------------------------------------
	private void drawBar(Graphics2D g2d, double value) {
		if (Double.isNaN(value))
			return;

		// Clipping to the display range keeps the bar inside the plot area.
		value = adjustValue(value);

		int width = Math.max(4, mChartWidth * 2 / 5);
		int x = mChartLeft + (mChartWidth - width) / 2;
		int y = getYpos(value);

		Rectangle rect;
		if (mDrawHorizontalAxeOnZero) {
			// Same origin rules as JBarChart: from the zero line, or from the top / bottom edge
			// when zero lies outside the range.
			if (mChartZeroPos < mChartTop) {
				rect = new Rectangle(x, mChartTop, width, y - mChartTop);
			}
			else if (mChartZeroPos > mChartBottom) {
				rect = new Rectangle(x, y, width, mChartBottom - y);
			}
			else {
				if (value >= 0)
					rect = new Rectangle(x, y, width, mChartZeroPos - y);
				else
					rect = new Rectangle(x, mChartZeroPos + 1, width, y - mChartZeroPos - 1);
			}
		}
		else
			rect = new Rectangle(x, y, width, mChartBottom - y);

		if (rect.width <= 0 || rect.height <= 0)
			return;

		g2d.setPaint(getColorFromSection(value, mColorBar));
		g2d.fillRect(rect.x, rect.y, rect.width, rect.height);
		//---------------------------------------------------
		// Add gradient to bar (black,white,black horizontal)
		//---------------------------------------------------
		LinearGradientPaint gradient = new LinearGradientPaint(
				new Point(rect.x, 0),
				new Point(rect.x + rect.width, 0),
				new float[] { 0, 0.5f, 1 },
				new Color[] { new Color(0, 0, 0, 128), new Color(255, 255, 255, 128), new Color(0, 0, 0, 160) });
		g2d.setPaint(gradient);
		g2d.fillRect(rect.x, rect.y, rect.width, rect.height);
	}

	//-------------------------------------------------------------
	private void drawTitle(Graphics2D g2d, double value) {
		//  Title on the first line (JChart)
		drawTitle(g2d);

		//  Value on the second line, in the color of its section
		String str;
		try {
			str = String.format(mTitleStringFormat, value);
		} catch (Exception e) {
			str = String.valueOf(value);
		}
		Font font = g2d.getFont().deriveFont(Font.BOLD, 12f);
		g2d.setFont(font);
		g2d.setPaint(getColorFromSection(value, mColorForeground));
		g2d.drawString(str, 10, BORDER_TOP - 6);
	}
}
