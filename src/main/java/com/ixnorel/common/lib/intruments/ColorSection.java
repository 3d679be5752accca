package com.ixnorel.common.lib.intruments;

import java.awt.Color;

/**
 * One colored value range of a chart: values from start to stop are shown with the given color.
 * The bounds may be infinite (e.g. Double.NEGATIVE_INFINITY for "everything below stop").
 * JChart expects the sections of a chart in ascending order.
 */
public class ColorSection {
	private final double mStart;
	private final double mStop;
	private final Color mColor;

	/**
	 * Constructor.
	 *
	 * @param start	lowest value of the section
	 * @param stop	highest value of the section
	 * @param color	color of the section
	 */
	public ColorSection(double start, double stop, Color color) {
		mStart = start;
		mStop = stop;
		mColor = color;
	}

	public double getStart() {
		return mStart;
	}

	public double getStop() {
		return mStop;
	}

	public Color getColor() {
		return mColor;
	}
}
