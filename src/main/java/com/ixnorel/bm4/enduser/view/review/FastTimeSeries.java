package com.ixnorel.bm4.enduser.view.review;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;

/**
 * Time series of one trace, with one item per second. A whole series is loaded at once with
 * setData, which sends no change event per point: at most one event when the load is done.
 */
public class FastTimeSeries extends TimeSeries {
	private static final long serialVersionUID = -3620985367164913052L;

	/** Every series built is kept here until reset(). The list has no synchronization. */
	private static List<FastTimeSeries> sInstances = new ArrayList<FastTimeSeries>();

	/** While true, change events are not sent to the listeners */
	private boolean mIsLoading;

	/**
	 * Create an empty series.
	 * @param name name of the series, shown in the chart legend
	 */
	public FastTimeSeries(String name) {
		super(name);
		sInstances.add(this);
	}

	/** Empty every series built so far, without events, and forget them */
	public static void reset() {
		for (FastTimeSeries instance : sInstances) {
			instance.setData(new ArrayList<double[]>(), false);
		}
		sInstances.clear();
	}

	/**
	 * Replace the content of the series. Each element of the list is a {@code double[]} of two
	 * values: the time in ms since 1970-01-01 UTC (as {@code Rtc.convertCounterToUnixEpoc} gives
	 * it) and the value. The time is truncated to its second; points in any order are sorted, and of
	 * two points in the same second the later one in the list is kept.
	 * @param list the points, one {@code double[] { timeMs, value }} each
	 * @param notify true to send one change event to the listeners at the end
	 */
	@SuppressWarnings("rawtypes")
	public void setData(ArrayList list, boolean notify) {
		mIsLoading = true;
		try {
			clear();
			for (Object item : list) {
				double[] point = (double[]) item;
				addOrUpdate(new Second(new Date((long) point[0])), point[1]);
			}
		} finally {
			mIsLoading = false;
		}
		if (notify) {
			fireSeriesChanged();
		}
	}

	/** Send the change event, unless setData is loading the series */
	@Override
	public void fireSeriesChanged() {
		if (mIsLoading) {
			return;
		}
		super.fireSeriesChanged();
	}
}
