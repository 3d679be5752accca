package com.ixnorel.common.lib.intruments;


import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayDeque;


/**
 * Line chart drawn on the JChart scale: a line through the points in the order they were added.
 * The X axis spans the first to the last point (callers pass the RTC counter); the Y scale follows
 * the point values within the smallest / biggest / fixed ranges of JChart.
 * 
 * Points may be added from any thread.
 */
public class JLineChart extends JChart {
	/**
	 * Points as {x, y}, oldest first. Guarded by itself: addPoint runs on the callers' threads,
	 * paintComponent on the event thread.
	 */
	private final ArrayDeque<double[]> mPoints = new ArrayDeque<double[]>();

	private final Color mColorLine = Color.CYAN;

	/**
	 * Add a point at the end of the line and repaint.
	 * 
	 * @param x	X value (e.g. time); points are expected in ascending X order
	 * @param y	Y value
	 */
	public void addPoint(double x, double y) {
		synchronized (mPoints) {
			mPoints.addLast(new double[] { x, y });
		}
		repaint();
	}

	/**
	 * Remove all points and repaint.
	 */
	public void clearPoints() {
		synchronized (mPoints) {
			mPoints.clear();
		}
		repaint();
	}

	//-------------
	// Chart drawing
	//-------------

	@Override
	protected void paintComponent(Graphics g) {
		double[][] points;
		synchronized (mPoints) {
			points = mPoints.toArray(new double[0][]);
		}

		//  Vertical data range, padded by a tenth of the round value like JBarChart
		mYmin = Double.POSITIVE_INFINITY;
		mYmax = Double.NEGATIVE_INFINITY;
		for (double[] point : points) {
			if (point[1] < mYmin)
				mYmin = point[1];
			if (point[1] > mYmax)
				mYmax = point[1];
		}
		if (mYmin <= mYmax) {
			mYmin -= 0.1 * mMinMaxRoundValue;
			mYmax += 0.1 * mMinMaxRoundValue;
		}
		else {
			// No point (or only NaN): only the smallest-range settings can widen the scale.
			mYmin = 0;
			mYmax = 0;
		}

		//  Calculate drawing area
		calculateLimits();

		Graphics2D g2d = (Graphics2D) g;

		drawBackground(g2d);
		drawScale(g2d);

		drawLine(g2d, points);
		drawTitle(g2d);
	}

	//-------------------------------------------------------------
	private void drawLine(Graphics2D g2d, double[][] points) {
		if (points.length == 0)
			return;

		double xMin = Double.POSITIVE_INFINITY;
		double xMax = Double.NEGATIVE_INFINITY;
		for (double[] point : points) {
			if (point[0] < xMin)
				xMin = point[0];
			if (point[0] > xMax)
				xMax = point[0];
		}
		double xRange = xMax - xMin;

		int[] xs = new int[points.length];
		int[] ys = new int[points.length];
		for (int i = 0; i < points.length; i++) {
			// A single X value puts the point(s) on the right edge, where the next ones will come.
			if (xRange > 0)
				xs[i] = (int) (mChartLeft + (points[i][0] - xMin) * mChartWidth / xRange);
			else
				xs[i] = mChartRight;
			// Values outside the display range are drawn on its border.
			ys[i] = getYpos(adjustValue(points[i][1]));
		}

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setPaint(mColorLine);
		g2d.setStroke(new BasicStroke(1.5f));
		g2d.drawPolyline(xs, ys, points.length);

		//  Mark the latest point with the color of its section
		int last = points.length - 1;
		g2d.setPaint(getColorFromSection(points[last][1], mColorLine));
		g2d.fillOval(xs[last] - 3, ys[last] - 3, 6, 6);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
	}
}
