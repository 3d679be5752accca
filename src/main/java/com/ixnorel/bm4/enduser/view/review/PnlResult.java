/*
 * Shows a review chart of up to four time series (voltage, temperature, current, Ri) next to a log
 * tab of events. initChart builds one XYPlot in which each quantity has its own dataset, line
 * renderer and colored left-hand axis at the same index. Callers fill the datasets through the
 * getters. Every time the chart finishes drawing, onChartProgress sizes a horizontal scroll bar to
 * the full data span, and it only shows the bar when the axis is zoomed to a narrower window.
 * Moving the bar shifts the time axis and keeps its width. Redraw events are then passed on to
 * IPnlResult listeners.
 */
package com.ixnorel.bm4.enduser.view.review;

import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.common.lib.Rtc;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.util.DefaultShadowGenerator;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

public class PnlResult extends JPanel implements AdjustmentListener, ChartProgressListener {
	
	private static final long serialVersionUID = -2129079460431513036L;
	

	/**
	 * Sizes the dataset, renderer and axis arrays. Index i in each array belongs to the same
	 * quantity, which matches the INDEX_ constants, COLORS and NAMES.
	 */
	private static final int COLLECTIONS_COUNT = 4;

	public interface IPnlResult {
		public void onPlotChanged(ChartProgressEvent event);
	}
	
	private final CopyOnWriteArrayList<IPnlResult> mListeners = new CopyOnWriteArrayList<IPnlResult>();
	
	private JFreeChart mChart;
	private XYPlot mPlot;
	private ChartPanel mChartPanel;
	private DateAxis mDomainAxis;
	/**
	 * Axis range seen at the last finished drawing. The slider is only reconfigured when the
	 * current range differs from it.
	 */
	private Range mPreviousRangeAxis;
	private TimeSeriesCollection[] mDatasets;
	private XYLineAndShapeRenderer[] mRenders;
	private NumberAxis[] mAxis;
	/**
	 * Last slider value applied to the axis, in Rtc counter units. adjustmentValueChanged ignores
	 * events carrying this same value.
	 */
	private int mSliderPosition;
	/**
	 * Starts true, so slider events are ignored until onChartProgress first configures the bar. It
	 * is also raised while the bar's bounds are rewritten.
	 */
	private boolean mSliderDontUpdate  = true;
	
	private final static int INDEX_VOLTAGE = 0;
	private final static int INDEX_TEMPERATURE = 1;
	private final static int INDEX_CURRENT = 2;
	private final static int INDEX_RI = 3;
	
	private final static Color COLORS[] = {Color.BLUE, Color.GREEN.darker(), Color.RED, Color.ORANGE.darker()};
	private final static String NAMES[] = {"Voltage", "Temperature", "Current", "Ri"};
	
	private PnlLog mPnlLog;
	private JScrollBar mChartSlider;
	private final CfgSystem mCfg;
	
	/**
	 * The Log tab is the second tab added in initComponents, after Chart. The order of the addTab
	 * calls must stay that way.
	 */
	private final static int INDEX_TABBED_PANE_LOG = 1;
	
	private static List<PnlResult> sInstances = new ArrayList<PnlResult>();
	
	private JTabbedPane mTabbedPane;

	/**
	 * Create the panel.
	 */
	public PnlResult(final CfgSystem cfg) {
		sInstances.add(this);
		this.mCfg = cfg;
		initComponents();
	}
	
	/**
	 *  Initialize the Ui component
	 */
	private void initComponents(){
		
		// Must come first: the JFreeChart below wraps mPlot, and the crosshair settings at the end
		// use it too.
		initChart();
		

		JPanel pnlResults = new JPanel();
		pnlResults.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Result", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlResults = new GridBagConstraints();
		gbc_pnlResults.gridwidth = 2;
		gbc_pnlResults.fill = GridBagConstraints.BOTH;
		gbc_pnlResults.gridx = 0;
		gbc_pnlResults.gridy = 2;

		setLayout(new BorderLayout(0, 0));
		
		mTabbedPane = new JTabbedPane();
		add(mTabbedPane);
						
		// Built without a legend. Registering this panel as progress listener is what drives the
		// slider updates and the IPnlResult notifications.
		mChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, mPlot, false);
		mChart.addProgressListener(this);
		
		mChartPanel = getPnlChart();
		mChartPanel.setInitialDelay(0);
		mChartPanel.setReshowDelay(0);
		mTabbedPane.addTab("Chart", null, mChartPanel, null);
		
		mPnlLog = new PnlLog(mCfg);
		mTabbedPane.addTab("Log", null, mPnlLog, null);
		
		float[] dash = { 5.0f, 5.0f };
		mPlot.setDomainCrosshairPaint(Color.DARK_GRAY);
		mPlot.setDomainCrosshairStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, dash, 0.0f));

	}
	
	/**
	 * After this call the plot, chart and arrays are null, so the panel must not be used again.
	 * Each renderer's tooltip generator is cleared before the references are dropped.
	 */
	public void clearComponents() {
		removeAll();
		for (int i = 0; i < COLLECTIONS_COUNT; i++) {
			mRenders[i].setBaseToolTipGenerator(null);
			mRenders[i] = null;
			mDatasets[i] = null;
			mAxis[i] = null;
			mPlot.setDataset(i, null);
			mPlot.setRangeAxis(i, null);
			mPlot.setRenderer(i, null);
		}
		mListeners.clear();
		mChart.removeProgressListener(this);
		mChartSlider.removeAdjustmentListener(this);
		mDomainAxis.setDateFormatOverride(null);
		mChart = null;
		mPlot = null;
		mChartPanel = null;
		mDomainAxis = null;
		mPreviousRangeAxis = null;
		mDatasets = null;
		mRenders = null;
		mAxis = null;
	}

	/**
	 * Runs clearComponents on every panel built so far and empties the static list.
	 */
	public static void reset() {
		for (PnlResult instance : sInstances) {
			instance.clearComponents();
		}
		sInstances.clear();
	}
	
	/**
	 * Build the charts component
	 */
	private ChartPanel getPnlChart (){
		ChartPanel pnlChart = new ChartPanel(mChart);
		GridBagLayout gbl_pnlChart = new GridBagLayout();
		gbl_pnlChart.columnWidths = new int[]{0};
		gbl_pnlChart.rowHeights = new int[]{0,0};
		gbl_pnlChart.columnWeights = new double[]{1.0};
		// Row 0 holds the scroll bar with no vertical weight. Row 1 holds the inner chart and
		// takes all the extra height.
		gbl_pnlChart.rowWeights = new double[]{0.0, 1.0};
		pnlChart.setLayout(gbl_pnlChart);
		
		GridBagConstraints gbc_pnl_chart = new GridBagConstraints();
		gbc_pnl_chart.fill = GridBagConstraints.BOTH;
		gbc_pnl_chart.gridx = 0;
		gbc_pnl_chart.gridy = 1;
		
		ChartPanel chart = new ChartPanel(mChart);
		pnlChart.add(chart, gbc_pnl_chart);

		// Created with min, max, value and extent all 0. The real bounds are set later in
		// onChartProgress, in Rtc counter units.
		mChartSlider = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
		mChartSlider.addAdjustmentListener(this);
		gbc_pnl_chart = new GridBagConstraints();
		gbc_pnl_chart.fill = GridBagConstraints.BOTH;
		gbc_pnl_chart.gridx = 0;
		gbc_pnl_chart.gridy = 0;
		pnlChart.add(mChartSlider, gbc_pnl_chart);
		mChartSlider.setVisible(false);
		return pnlChart;
	}
	
	private void initChart(){
		mPlot = new XYPlot();

		mDomainAxis = new DateAxis("Time");
		mDomainAxis.setDateFormatOverride(new SimpleDateFormat() {
			private static final long serialVersionUID = -7562852926411951093L;

			@Override
			public StringBuffer format(Date date, StringBuffer toAppendTo,
					FieldPosition fieldPosition) {
				Rtc rtc = new Rtc(date);
				String formatted = "";
				// Axis ticks on an exact midnight show the date as day/month/year. Ticks with
				// non-zero seconds show h, m and s. All other ticks show only hours and minutes.
				if (rtc.getHour() == 0 && rtc.getMin() == 0 && rtc.getSec() == 0){
					formatted = String.format("%02d/%02d/%04d",rtc.getDayOfMonth(),rtc.getMonth(),rtc.getYear());
				} else if (rtc.getSec() != 0){
					formatted = String.format("%02dh%02dm%02ds", rtc.getHour(), rtc.getMin(), rtc.getSec());
				} else {
					formatted = String.format("%02dh%02dm", rtc.getHour(), rtc.getMin());
				}
				return new StringBuffer(formatted);
			}
			
		});
		mDomainAxis.setLabel(null);
		mPlot.setDomainAxis(mDomainAxis);


		mPlot.setShadowGenerator(new DefaultShadowGenerator());
		
		mDatasets = new TimeSeriesCollection[COLLECTIONS_COUNT];
		mRenders = new XYLineAndShapeRenderer[COLLECTIONS_COUNT];
		mAxis = new NumberAxis[COLLECTIONS_COUNT];

		StandardXYToolTipGenerator tooltip = new StandardXYToolTipGenerator("{0}: ({1}, {2})",DateFormat.getInstance(), NumberFormat.getInstance()){

			private static final long serialVersionUID = -406359153520436550L;

			@Override
			public String generateLabelString(final XYDataset dataset, final int series, final int item) {
			        // The item array holds the series key at index 0 and the formatted y value at
			        // index 2. The time row is instead written by Rtc from the raw x value in
			        // milliseconds.
			        Object[] items = createItemArray(dataset, series, item);
			        Rtc rtc = new Rtc(new Date((long) dataset.getXValue(series, item)));
			        StringBuilder result = new StringBuilder();
			        result.append("<html><table>");
			        result.append("<tr><td>Trace=</td><td>"+items[0]+"</td></tr>");
			        result.append("<tr><td>Time=</td><td>"+rtc.toString()+"</td></tr>");
			        result.append("<tr><td>Value=</td><td>"+items[2]+"</td></tr>");
			        result.append("</table></html>");
			        return result.toString();
			}
		};
		
		for (int i = 0; i < COLLECTIONS_COUNT; i++) {
			// Lines on and shapes off by default. All four renderers share the single tooltip
			// generator.
			mRenders[i] = new XYLineAndShapeRenderer(true, false);
			mRenders[i].setBaseToolTipGenerator(tooltip);
			mDatasets[i] = new TimeSeriesCollection();
			mAxis[i] = new NumberAxis(NAMES[i]);
			mAxis[i].setAutoRangeIncludesZero(false);
			mAxis[i].setAutoRangeMinimumSize(1.);
			mAxis[i].setLabelPaint(COLORS[i]);
			mAxis[i].setAxisLinePaint(COLORS[i]);
			mAxis[i].setTickLabelPaint(COLORS[i]);
			mPlot.setRangeAxis(i, mAxis[i]);
			mPlot.setDataset(i, mDatasets[i]);
			mPlot.setRenderer(i, mRenders[i]);
			mPlot.setRangeAxisLocation(i, AxisLocation.BOTTOM_OR_LEFT);
			// Ties dataset i to axis i, so each quantity is scaled against its own axis. All four
			// axes are stacked on the left.
			mPlot.mapDatasetToRangeAxis(i, i);
		}
	}
	
	private void onChartProgress(final ChartProgressEvent event) {
		// Only a completed drawing matters here, because the axis range is final by then.
		if (event.getType() != ChartProgressEvent.DRAWING_FINISHED){
			return;
		}
		
		double lower = 0;
		double upper = 0;
		boolean init = true;
		// Combines the domain bounds of every dataset that holds data. Empty collections give a
		// null range and are skipped, so a chart with no data keeps lower == upper == 0 and
		// returns below.
		for (TimeSeriesCollection dataset : mDatasets) {
		//Loop here to get the nice fitting range given the dataset
			Range range = DatasetUtilities.iterateDomainBounds(dataset);
			if (range != null) {
				if (init){
					lower = range.getLowerBound();
					upper =  range.getUpperBound();
					init = false;
				} else {
					if (range.getLowerBound() < lower){
						lower = range.getLowerBound();
					}
					if (range.getUpperBound() > upper){
						upper =  range.getUpperBound();
					}
				}
			}
		}
		Range rangeDataset = new Range(lower, upper);
	    
		Range rangeAxis = mDomainAxis.getRange();
		if (rangeAxis == null || lower == upper){
			return;
		}
		
		// Pads the data span by one twentieth of the visible window on each side. For example, a
		// 600000 ms window adds 30000 ms before the first sample and after the last one.
		Rtc datasetRtcOlder = new Rtc (new Date((long)(rangeDataset.getLowerBound() - (rangeAxis.getLength()/20))));
		Rtc datasetRtcYounger = new Rtc (new Date((long)(rangeDataset.getUpperBound() + (rangeAxis.getLength()/20))));
		Rtc axisRtcOlder = new Rtc (new Date((long)(rangeAxis.getLowerBound())));
		Rtc axisRtcYounger = new Rtc (new Date((long)(rangeAxis.getUpperBound())));
		
		// Stops when the padded span covers at most one Rtc counter step, since the bar then has
		// no room to move.
		if ((datasetRtcYounger.getRtcCounter() -  datasetRtcOlder.getRtcCounter()) <= 1) {
			return;
		}
		
		// The bar is needed only when the data is wider than the visible window, which means the
		// user has zoomed in.
		if (rangeDataset.getLength() > rangeAxis.getLength()) {
			// On the first finished drawing there is no previous range. The bar is shown but keeps
			// its bounds until the axis range changes on a later drawing.
			if (mPreviousRangeAxis != null) {
				if (mPreviousRangeAxis.getLowerBound() != rangeAxis.getLowerBound() ||
						mPreviousRangeAxis.getUpperBound() != rangeAxis.getUpperBound()) {
					mSliderPosition = (int)(axisRtcOlder.getRtcCounter());
					// Changing minimum, maximum and extent can clamp the bar's value and fire
					// adjustment events. The flag makes those events leave the axis alone.
					mSliderDontUpdate = true;
					mChartSlider.setMinimum((int) datasetRtcOlder.getRtcCounter());
					mChartSlider.setMaximum((int) datasetRtcYounger.getRtcCounter());
					mChartSlider.setVisibleAmount((int)(axisRtcYounger.getRtcCounter() -  axisRtcOlder.getRtcCounter()));
					mSliderDontUpdate = false;
					// The thumb follows the new axis start. mSliderPosition already equals it, so
					// adjustmentValueChanged does not move the axis again.
					if ((int)(axisRtcOlder.getRtcCounter()) != mChartSlider.getValue()) {
							mChartSlider.setValue(mSliderPosition);
					}
				} 
			}
			mChartSlider.setVisible(true);
		} else {
			mChartSlider.setVisible(false);
		}
		// Saved only when the method gets this far, so early returns keep the older range for the
		// next comparison.
		mPreviousRangeAxis = rangeAxis;
	}
	
	public void addListener(IPnlResult listener){
		if (mListeners.indexOf(listener) == -1){
			mListeners.add(listener);
		}
	}
	
	public void removeListener(IPnlResult listener){
		mListeners.remove(listener);
	}
	
	public XYPlot getPlot(){
		return mPlot;
	}

	public XYLineAndShapeRenderer getChartVoltageRender(){
		 return mRenders[INDEX_VOLTAGE];
	}

	public TimeSeriesCollection getChartVoltageDataset(){
		 return mDatasets[INDEX_VOLTAGE];
	}

	public NumberAxis getChartVoltageRangeAxis(){
		return mAxis[INDEX_VOLTAGE];
	}
	
	public XYLineAndShapeRenderer getChartTemperatureRender(){
		 return mRenders[INDEX_TEMPERATURE];
	}

	public TimeSeriesCollection getChartTemperatureDataset(){
		 return mDatasets[INDEX_TEMPERATURE];
	}

	public NumberAxis getChartTemperatureRangeAxis(){
		return mAxis[INDEX_TEMPERATURE];
	}
	
	public XYLineAndShapeRenderer getChartCurrentRender(){
		 return mRenders[INDEX_CURRENT];
	}

	public TimeSeriesCollection getChartCurrentDataset(){
		 return mDatasets[INDEX_CURRENT];
	}

	public NumberAxis getChartCurrentRangeAxis(){
		return mAxis[INDEX_CURRENT];
	}
	
	public XYLineAndShapeRenderer getChartRiRender(){
		 return mRenders[INDEX_RI];
	}

	public TimeSeriesCollection getChartRiDataset(){
		 return mDatasets[INDEX_RI];
	}

	public NumberAxis getChartRiRangeAxis(){
		return mAxis[INDEX_RI];
	}
	
	/**
	 * Applies to all four renderers together; one quantity cannot be set on its own through this
	 * method.
	 */
	public void setLinesVisible(boolean visible) {
		for (XYLineAndShapeRenderer render : mRenders) {
			render.setBaseLinesVisible(visible);
		}
	}
	
	public void setShapesVisible(boolean visible) {
		for (XYLineAndShapeRenderer render : mRenders) {
			render.setBaseShapesVisible(visible);
		}
	}
	
	public void setDomainCrosshairVisible(boolean visible) {
		mPlot.setDomainCrosshairVisible(visible);
	}
	
	public void setEvents(ArrayList<Event> events) {
		// The tab title shows the number of events, for example "Log (12)" for twelve events.
		mTabbedPane.setTitleAt(INDEX_TABBED_PANE_LOG, "Log (" + events.size() + ")");
		mPnlLog.setEvents(events);
	}
	
	/**
	 * Hides each axis whose dataset has no series, so empty quantities leave no scale on the
	 * chart.
	 */
	public void showHideScale(){
		for (int i = 0; i < COLLECTIONS_COUNT; i++){
			mAxis[i].setVisible(mDatasets[i].getSeriesCount() > 0);
		}
	}

	@Override
	public void adjustmentValueChanged(final AdjustmentEvent e) {
		// Acts only on user moves: events during slider setup are blocked by the flag, and an
		// event equal to the last applied position is ignored.
		if (!mSliderDontUpdate &&  mSliderPosition != e.getValue()){
			Rtc currentRtcSlider = new Rtc(e.getValue());
			Range currentRangeAxis = mDomainAxis.getRange();
			double lenght = currentRangeAxis.getLength();
			// The slider value is an Rtc counter. It is turned back into epoch milliseconds to
			// become the new lower bound, and the current window length is kept. The new range
			// causes a redraw, which leads onChartProgress to resize the bar.
			double lower =  (double) currentRtcSlider.getDate().getTime();
			Range newRange = new Range(lower, lower + lenght);
			mDomainAxis.setRange(newRange);
			mSliderPosition = e.getValue();
		}
	}

	@Override
	public void chartProgress(final ChartProgressEvent event) {
		// The slider is updated before the listeners are called, so a listener reading the axis or
		// slider sees the state after the drawing.
		onChartProgress(event);
		for (IPnlResult listener : mListeners) {
			listener.onPlotChanged(event);
		}
	}

}
