package com.ixnorel.bm4.enduser.view.review;

import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.Unit;
import com.ixnorel.common.lib.Rtc;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.util.DefaultShadowGenerator;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.DefaultXYDataset;

/**
 * PnlResult.
 * <p>
 * Chart result panel and log management.
 */
public class PnlResult extends JPanel implements AdjustmentListener, ChartProgressListener
{
	// Generic
	private static final long serialVersionUID = -2129079460431513036L;

	// Listeners
	private final CopyOnWriteArrayList<IPnlResult> mListeners = new CopyOnWriteArrayList<IPnlResult>();

	// Chart
	private JFreeChart mChart;
	private XYPlot mPlot;
	private JPanel mSlideChartPanel;
	private ChartPanel mChartPanel;
	private JScrollBar mChartSlider;
	private DateAxis mDomainAxis;
	private Range mPreviousRangeAxis;
	private CustomXYDataset[] mDatasets;
	private XYLineAndShapeRenderer[] mRenders;
	private NumberAxis[] mAxis;

	// Chart slider
	private int mSliderPosition;
	/**
	 * Starts true so slider events are ignored until the first slider bounds are set.
	 */
	private boolean mSliderDontUpdate = true;

	// Log
	private PnlLog mPnlLog;

	// Mouse management
	private boolean mIsMouseIn = false;
	/**
	 * -1 means no mouse position has been received yet.
	 */
	private int mMouseX = -1;
	private int mMouseY = -1;

	// Charts variables
	private static final int COLLECTIONS_COUNT = 4;
	/**
	 * These indices are shared by NAMES, COLORS, mDatasets, mRenders and mAxis, so all of them
	 * must keep the same order.
	 */
	private static final int INDEX_VOLTAGE = 0;
	private static final int INDEX_TEMPERATURE = 1;
	private static final int INDEX_CURRENT = 2;
	private static final int INDEX_RI = 3;
	private static final Color[] COLORS = new Color[]
	{
			Color.BLUE, Color.GREEN.darker(), Color.RED, Color.ORANGE.darker()
	};
	private static final String[] NAMES = new String[]
	{
			"Voltage", "Temperature", "Current", "Ri"
	};

	// Tabbed Pane
	private static final int INDEX_TABBED_PANE_LOG = 1;
	private JTabbedPane mTabbedPane;

	public PnlResult()
	{
		initComponents();
	}

	/**
	 * initComponents.
	 * <p>
	 * Initialize components.
	 */
	private void initComponents()
	{
		// Build chart
		initChart();

		// Results panel
		JPanel pnlResults = new JPanel();
		pnlResults.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Result", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlResults = new GridBagConstraints();
		gbc_pnlResults.gridwidth = 2;
		gbc_pnlResults.fill = GridBagConstraints.BOTH;
		gbc_pnlResults.gridx = 0;
		gbc_pnlResults.gridy = 2;

		setLayout(new BorderLayout(0, 0));

		// Tabbed pane
		mTabbedPane = new JTabbedPane();
		add(mTabbedPane);

		// mPlot must already be built by initChart, and the chart must exist before getPnlChart,
		// because the ChartPanel wraps mChart.
		mChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, mPlot, false);
		mChart.setAntiAlias(false);
		mChart.addProgressListener(this);

		// Chart tab
		mSlideChartPanel = getPnlChart();
		mTabbedPane.addTab("Chart", null, mSlideChartPanel, null);

		// Log tab
		mPnlLog = new PnlLog();
		mTabbedPane.addTab("Log", null, mPnlLog, null);

		// Crosshair
		float[] dash1 = new float[]
		{
				5.0f, 5.0f
		};
		mPlot.setDomainCrosshairPaint(Color.DARK_GRAY);
		mPlot.setDomainCrosshairStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, dash1, 0.0f));
	}

	/**
	 * initChart.
	 * <p>
	 * initialize chart.
	 */
	private void initChart()
	{
		// Create plot
		mPlot = new XYPlot();

		// Domain axis configuration
		mDomainAxis = new DateAxis("Time");
		// Midnight ticks show the date, other ticks show the time, with seconds only when they are
		// non-zero. Example: 00:00:00 gives "dd/mm/yyyy", 14:30:00 gives "14h30m" and 14:30:15
		// gives "14h30m15s". The label is returned in a new buffer; toAppendTo is not used.
		mDomainAxis.setDateFormatOverride(new SimpleDateFormat()
		{
			private static final long serialVersionUID = -7562852926411951093L;

			@Override
			public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition)
			{
				String str = "";
				Rtc rtc = new Rtc(date);

				if (rtc.getHour() == 0 && rtc.getMin() == 0 && rtc.getSec() == 0)
					str = String.format("%02d/%02d/%04d", rtc.getDayOfMonth(), rtc.getMonth(), rtc.getYear());
				else if (rtc.getSec() != 0)
					str = String.format("%02dh%02dm%02ds", rtc.getHour(), rtc.getMin(), rtc.getSec());
				else
					str = String.format("%02dh%02dm", rtc.getHour(), rtc.getMin());

				return new StringBuffer(str);
			}
		});
		mDomainAxis.setLabel(null);
		mPlot.setDomainAxis(mDomainAxis);
		mPlot.setShadowGenerator(new DefaultShadowGenerator());
		mPlot.setDomainCrosshairVisible(true);

		// Create collections
		mDatasets = new CustomXYDataset[COLLECTIONS_COUNT];
		mRenders = new XYLineAndShapeRenderer[COLLECTIONS_COUNT];
		mAxis = new NumberAxis[COLLECTIONS_COUNT];
		for (int i = 0; i < COLLECTIONS_COUNT; ++i)
		{
			// Build object
			mRenders[i] = new XYLineAndShapeRenderer(true, false);
			mDatasets[i] = new CustomXYDataset();
			mAxis[i] = new NumberAxis(NAMES[i]);
			// Axes fit the data without forcing zero in. A minimum span of 1 keeps a flat series
			// from collapsing the axis.
			mAxis[i].setAutoRangeIncludesZero(false);
			mAxis[i].setAutoRangeMinimumSize(1);
			mAxis[i].setLabelPaint(COLORS[i]);
			mAxis[i].setAxisLinePaint(COLORS[i]);
			mAxis[i].setTickLabelPaint(COLORS[i]);
			mPlot.setRangeAxis(i, mAxis[i]);
			mPlot.setDataset(i, mDatasets[i]);
			mPlot.setRenderer(i, mRenders[i]);
			// All value axes are stacked on the same side, and dataset i is drawn against axis i.
			mPlot.setRangeAxisLocation(i, AxisLocation.BOTTOM_OR_LEFT);
			mPlot.mapDatasetToRangeAxis(i, i);
		}
	}

	/**
	 * getPnlChart.
	 * <p>
	 * Initialize chart panel.
	 * 
	 * @return chart panel
	 */
	private JPanel getPnlChart()
	{
		// Slide panel
		mSlideChartPanel = new JPanel();
		GridBagLayout gbl_pnlChart = new GridBagLayout();
		gbl_pnlChart.columnWidths = new int[1];
		gbl_pnlChart.rowHeights = new int[2];
		gbl_pnlChart.columnWeights = new double[] { 1.0 };
		gbl_pnlChart.rowWeights = new double[] { 0.0, 1.0 };
		mSlideChartPanel.setLayout(gbl_pnlChart);

		// Chart slider
		mChartSlider = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);

		mChartSlider.addAdjustmentListener(this);
		mChartSlider.setVisible(false);

		GridBagConstraints gbcChartScroll = new GridBagConstraints();
		gbcChartScroll.fill = GridBagConstraints.BOTH;
		gbcChartScroll.gridx = 0;
		gbcChartScroll.gridy = 0;
		mSlideChartPanel.add(mChartSlider, gbcChartScroll);

		// Chart panel
		mChartPanel = new ChartPanel(mChart)
		{
			private static final long serialVersionUID = -7363759753688111930L;

			@Override
			public void paint(Graphics g)
			{
				// The chart is painted first so the overlay is drawn on top of it.
				super.paint(g);

				// Mouse is out?
				if (!mIsMouseIn)
					return;

				Graphics2D g2d = (Graphics2D) g;
				Rectangle2D chartArea = mChartPanel.getScreenDataArea();

				// Mouse in chart area ?
				if (mMouseX > chartArea.getMinX() && mMouseX < chartArea.getMaxX() && mMouseY > chartArea.getMinY() && mMouseY < chartArea.getMaxY())
				{
					// Get mouse domain (time)
					double domainValue = mDomainAxis.java2DToValue(mMouseX, chartArea, mPlot.getDomainAxisEdge());

					// Get the nearest trace
					double minDistance = Double.MAX_VALUE;
					TraceControl nearestTrace = null;
					int nearestPointIdx = 0;
					int nearestPositionX = 0;
					int nearestPositionY = 0;
					// Distance is measured in screen pixels, so traces on range axes with
					// different scales are compared fairly.
					for (TraceControl trace : TraceControl.getInstances())
					{
						// Trace in shown?
						if (!trace.isShown())
							continue;

						// Trace point index
						int pointIdx = trace.getNearestDomainIndex(domainValue);

						// Trace Y axis id
						int axisIdx = Arrays.asList(mDatasets).indexOf(trace.getDataset());

						// Trace position
						double traceX = mDomainAxis.valueToJava2D(trace.getX(pointIdx), chartArea, mPlot.getDomainAxisEdge());
						double traceY = mAxis[axisIdx].valueToJava2D(trace.getY(pointIdx), chartArea, mPlot.getRangeAxisEdge(axisIdx));

						// Is nearest?
						double distance = Math.sqrt(Math.pow(traceX - mMouseX, 2) + Math.pow(traceY - mMouseY, 2));
						if (minDistance > distance)
						{
							minDistance = distance;
							nearestTrace = trace;
							nearestPointIdx = pointIdx;
							nearestPositionX = (int) traceX;
							nearestPositionY = (int) traceY;
						}
					}

					if (nearestTrace != null)
					{
						double valueX = nearestTrace.getX(nearestPointIdx);

						// Set font
						g2d.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));

						// Configure informations
						FontMetrics fm = g.getFontMetrics();
						String[] strings = new String[]
						{
								"Trace: " + nearestTrace.toString(), "Time:  " + new Rtc(new Date((long) valueX)), "Value: " + nearestTrace.getValueAt(nearestPointIdx)
						};

						// Get rectangle position and size
						int rectY = (int) chartArea.getMinY();
						int rectWidth = 0;
						int rectHeight = (fm.getHeight()) * 3 + 10;
						for (String str : strings)
						{
							int len = fm.stringWidth(str);
							if (rectWidth < len)
								rectWidth = len;
						}
						rectWidth += 10;
						// The box sits at the top right of the data area and moves to the left
						// edge when the marked point would fall under it. Width is the widest line
						// plus 10; height is three lines plus 10.
						int rectX = (int) (chartArea.getMaxX()) - rectWidth;
						if (nearestPositionX >= rectX)
							rectX = (int) chartArea.getMinX();

						// Draw annotations
						g2d.setPaint(nearestTrace.getColor());
						g2d.fillOval(nearestPositionX - 4, nearestPositionY - 4, 8, 8);
						g2d.setPaint(new Color(0, 0, 0, 100));
						g2d.drawLine(nearestPositionX, (int) chartArea.getMinY(), nearestPositionX, (int) chartArea.getMaxY());
						g2d.drawLine((int) chartArea.getMinX(), nearestPositionY, (int) chartArea.getMaxX(), nearestPositionY);

						// Draw info text
						g2d.setPaint(new Color(200, 200, 255, 200));
						g2d.fillRect(rectX, rectY, rectWidth, rectHeight);
						g2d.setPaint(new Color(0, 128, 255, 255));
						g2d.drawRect(rectX, rectY, rectWidth, rectHeight);
						g2d.setPaint(new Color(0, 128, 255, 230));
						g2d.drawRect(rectX + 1, rectY + 1, rectWidth - 2, rectHeight - 2);

						// Draw text
						g2d.setPaint(Color.BLACK);
						g2d.drawString(strings[0], rectX + 5, rectY + 4 + (fm.getHeight() * 1));
						g2d.drawString(strings[1], rectX + 5, rectY + 4 + (fm.getHeight() * 2));
						g2d.drawString(strings[2], rectX + 5, rectY + 4 + (fm.getHeight() * 3));
					}
				}

				g2d.dispose();
			}
		};
		// Tooltips show and reshow without delay.
		mChartPanel.setInitialDelay(0);
		mChartPanel.setReshowDelay(0);
		GridBagConstraints gbcChartPanel = new GridBagConstraints();
		gbcChartPanel.fill = GridBagConstraints.BOTH;
		gbcChartPanel.gridx = 0;
		gbcChartPanel.gridy = 1;
		mSlideChartPanel.add(mChartPanel, gbcChartPanel);

		// Add mouse listener
		mChartPanel.addChartMouseListener(new ChartMouseListener()
		{
			@Override
			public void chartMouseMoved(ChartMouseEvent event)
			{
				mMouseX = event.getTrigger().getX();
				mMouseY = event.getTrigger().getY();
				// The overlay depends on the mouse position, so it is repainted on every move.
				mChartPanel.invalidate();
				mChartPanel.repaint();
			}

			@Override
			public void chartMouseClicked(ChartMouseEvent event)
			{

			}
		});

		// Add mouse over listener
		mChartPanel.addMouseListener(new MouseListener()
		{

			@Override
			public void mouseReleased(MouseEvent e)
			{

			}

			@Override
			public void mousePressed(MouseEvent e)
			{

			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				// Repaints so the overlay is removed once the mouse leaves.
				mIsMouseIn = false;
				mChartPanel.invalidate();
				mChartPanel.repaint();
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
				// No repaint here; the overlay appears on the next mouse move.
				mIsMouseIn = true;
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{

			}
		});

		return mSlideChartPanel;
	}

	/**
	 * getScreenShot.
	 * <p>
	 * Get a screen shot of a component.
	 */
	public static BufferedImage getScreenShot(Component component)
	{
		// No alpha channel. A component with zero width or height makes the BufferedImage
		// constructor throw.
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Paint component image
		component.paint(image.getGraphics());
		return image;
	}

	/**
	 * clearComponents.
	 * <p>
	 * Clear all components.
	 */
	public void clearComponents()
	{

	}

	/**
	 * setChartRepaintOnDataChange.
	 * <p>
	 * Configure repaint behavior when datas changes on all charts.
	 * 
	 * @param isRepaintOnDataChange true: repaint charts immediately on data
	 *                              change.
	 */
	public void setChartRepaintOnDataChange(boolean isRepaintOnDataChange)
	{
		// For each dataset
		for (CustomXYDataset dataset : mDatasets)
			dataset.setNotifyEnabled(isRepaintOnDataChange);

		// Send a notification if needed
		if (isRepaintOnDataChange)
			try
			{
				mDatasets[0].notifyDataChange();
			}
			catch (Exception ex)
			{
			}
	}

	/**
	 * reset.
	 * <p>
	 * Reset control.
	 */
	public void reset()
	{
		clearComponents();
		System.gc();
	}

	/**
	 * setNotify.
	 * <p>
	 * Configure notification send behavior. If notification is not send, plot is
	 * no dynamic.
	 * 
	 * @param state true: chart is dynamic.
	 */
	public void setNotify(boolean state)
	{
		mChart.setNotify(state);
	}

	/**
	 * onChartProgress.
	 * <p>
	 * Event on chart render done.
	 * 
	 * @param event Event.
	 */
	private void onChartProgress(ChartProgressEvent event)
	{
		// Only on end event
		if (event.getType() != ChartProgressEvent.DRAWING_FINISHED)
			return;

		double lower = 0;
		double upper = 0;
		boolean init = true;

		// Get global range
		for (CustomXYDataset dataset : mDatasets)
		{
			Range range = DatasetUtilities.iterateDomainBounds(dataset);

			// A dataset without data gives a null range and is left out of the global bounds.
			if (range != null)
			{
				// First dataset
				if (init)
				{
					lower = range.getLowerBound();
					upper = range.getUpperBound();
					init = false;
				}
				// Next
				else
				{
					if (range.getLowerBound() < lower)
						lower = range.getLowerBound();

					if (range.getUpperBound() > upper)
						upper = range.getUpperBound();
				}
			}
		}

		// Domain axis range
		Range rangeDataset = new Range(lower, upper);
		Range rangeAxis = mDomainAxis.getRange();

		// Axis range present and dataset range not empty?
		if (rangeAxis == null || lower == upper)
			return;

		// Datas ranges
		Rtc datasetRtcOlder = new Rtc(new Date((long) (rangeDataset.getLowerBound() - (rangeAxis.getLength() / 20))));
		Rtc datasetRtcYounger = new Rtc(new Date((long) (rangeDataset.getUpperBound() + (rangeAxis.getLength() / 20))));

		// Axis ranges
		Rtc axisRtcOlder = new Rtc(new Date((long) rangeAxis.getLowerBound()));
		Rtc axisRtcYounger = new Rtc(new Date((long) rangeAxis.getUpperBound()));

		// Range must be greater than 1
		if (datasetRtcYounger.getRtcCounter() - datasetRtcOlder.getRtcCounter() <= 1)
			return;

		// Axis is not big enought
		if (rangeDataset.getLength() > rangeAxis.getLength())
		{
			// Axis changed?
			if (mPreviousRangeAxis != null)
				if (mPreviousRangeAxis.getLowerBound() != rangeAxis.getLowerBound() || mPreviousRangeAxis.getUpperBound() != rangeAxis.getUpperBound())
				{
					// This update is not done by the slider, so set slider values
					mSliderPosition = (int) axisRtcOlder.getRtcCounter();
					// Raised while the slider bounds are changed, because setMinimum, setMaximum
					// and setVisibleAmount fire adjustment events that would otherwise move the
					// axis back.
					mSliderDontUpdate = true;

					// Update slider
					mChartSlider.setMinimum((int) datasetRtcOlder.getRtcCounter());
					mChartSlider.setMaximum((int) datasetRtcYounger.getRtcCounter());
					mChartSlider.setVisibleAmount((int) (axisRtcYounger.getRtcCounter() - axisRtcOlder.getRtcCounter()));

					// Update slider ok
					mSliderDontUpdate = false;

					// mSliderPosition already equals the axis start, so the adjustment event from
					// this setValue returns early in adjustmentValueChanged and does not move the
					// axis again.
					if ((int) axisRtcOlder.getRtcCounter() != mChartSlider.getValue())
						mChartSlider.setValue(mSliderPosition);
				}

			// Show slider
			mChartSlider.setVisible(true);
		}
		else
			// Slider not needed
			mChartSlider.setVisible(false);

		// History
		mPreviousRangeAxis = rangeAxis;
	}

	/**
	 * addListener.
	 * <p>
	 * Add a listener.
	 * 
	 * @param listener listener.
	 */
	public void addListener(IPnlResult listener)
	{
		// A listener that is already registered is not added again.
		if (mListeners.indexOf(listener) == -1)
			mListeners.add(listener);
	}

	/**
	 * removeListener.
	 * <p>
	 * Remove a listener.
	 * 
	 * @param listener listener.
	 */
	public void removeListener(IPnlResult listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * getPlot.
	 * <p>
	 * Get the plot.
	 * 
	 * @return plot.
	 */
	public XYPlot getPlot()
	{
		return mPlot;
	}

	/**
	 * getChartRender.
	 * <p>
	 * Get a render of a chart.
	 * 
	 * @param unit unit of chart.
	 * @return render object.
	 */
	public XYLineAndShapeRenderer getChartRender(Unit unit)
	{
		// A null unit throws NullPointerException in the switch. Units other than these four
		// return null.
		switch (unit)
		{
			case VOLTAGE:
				return mRenders[INDEX_VOLTAGE];
			case TEMPERATURE:
				return mRenders[INDEX_TEMPERATURE];
			case CURRENT:
				return mRenders[INDEX_CURRENT];
			case RESISTANCE:
				return mRenders[INDEX_RI];
			default:
				return null;
		}
	}

	/**
	 * getChartDataset.
	 * <p>
	 * Get dataset of chart.
	 * 
	 * @param unit unit of chart.
	 * @return dataset object.
	 */
	public CustomXYDataset getChartDataset(Unit unit)
	{
		switch (unit)
		{
			case VOLTAGE:
				return mDatasets[INDEX_VOLTAGE];
			case TEMPERATURE:
				return mDatasets[INDEX_TEMPERATURE];
			case CURRENT:
				return mDatasets[INDEX_CURRENT];
			case RESISTANCE:
				return mDatasets[INDEX_RI];
			default:
				return null;
		}
	}

	/**
	 * getChartRangeAxis.
	 * <p>
	 * Get range axis.
	 * 
	 * @param unit unit of chart.
	 * @return number axis object.
	 */
	public NumberAxis getChartRangeAxis(Unit unit)
	{
		switch (unit)
		{
			case VOLTAGE:
				return mAxis[INDEX_VOLTAGE];
			case TEMPERATURE:
				return mAxis[INDEX_TEMPERATURE];
			case CURRENT:
				return mAxis[INDEX_CURRENT];
			case RESISTANCE:
				return mAxis[INDEX_RI];
			default:
				return null;
		}
	}

	/**
	 * setLinesVisible.
	 * <p>
	 * Show/Hide lines on all traces.
	 * 
	 * @param visible true to show lines.
	 */
	public void setLinesVisible(boolean visible)
	{
		for (XYLineAndShapeRenderer render : mRenders)
			render.setBaseLinesVisible(visible);
	}

	/**
	 * setShapesVisible.
	 * <p>
	 * Show/hide shapes on all traces.
	 * 
	 * @param visible true to show shapes.
	 */
	public void setShapesVisible(boolean visible)
	{
		for (XYLineAndShapeRenderer render : mRenders)
			render.setBaseShapesVisible(visible);
	}

	/**
	 * setDomainCrosshairVisible.
	 * <p>
	 * Show/hide domain crosshair.
	 * 
	 * @param visible true to show crosshair.
	 */
	public void setDomainCrosshairVisible(boolean visible)
	{
		mPlot.setDomainCrosshairVisible(visible);
	}

	/**
	 * setEvents.
	 * <p>
	 * Add an event objects to event log.
	 * 
	 * @param cfg    config of system.
	 * @param events events to show.
	 */
	public void setEvents(CfgSystem cfg, List<Event> events)
	{
		// Index 1 is the Log tab, because it is the second tab added.
		mTabbedPane.setTitleAt(INDEX_TABBED_PANE_LOG, "Log (" + events.size() + ")");
		mPnlLog.setEvents(cfg, events);
	}

	/**
	 * getEvents.
	 * <p>
	 * Get displayed events.
	 * 
	 * @return events.
	 */
	public List<Event> getEvents()
	{
		return mPnlLog.getEvents();
	}

	/**
	 * showHideScale.
	 * <p>
	 * Configure show or hide behavior of scales on their visibility (datas).
	 */
	public void showHideScale()
	{
		int count = 0;
		// An axis is shown only while its dataset holds at least one series. This relies on
		// mDatasets and mAxis having the same order.
		for (CustomXYDataset dataset : mDatasets)
			mAxis[count++].setVisible(dataset.getSeriesCount() > 0);
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		// No change (before update) or already done
		if (mSliderDontUpdate || mSliderPosition == e.getValue())
			return;

		// Get time temporal extend
		Rtc currentRtcSlider = new Rtc(e.getValue());

		// Get current range axis
		Range currentRangeAxis = mDomainAxis.getRange();
		// Keeps the visible width and moves only its start to the slider position. Setting the
		// range redraws the chart, which runs onChartProgress again with the new axis range.
		double lenght = currentRangeAxis.getLength();
		double lower = currentRtcSlider.getDate().getTime();

		// Build new range
		Range newRange = new Range(lower, lower + lenght);

		// Set domain axis range
		mDomainAxis.setRange(newRange);

		// Update slider position
		mSliderPosition = e.getValue();
	}

	@Override
	public void chartProgress(ChartProgressEvent event)
	{
		// The slider is updated before listeners are notified, so they see the updated slider
		// state.
		onChartProgress(event);

		// Notify listeners
		for (IPnlResult listener : mListeners)
			listener.onPlotChanged(event);
	}

	/**
	 * CustomXYDataset.
	 * <p>
	 * Custom XY dataset.
	 * <p>
	 * Add possibility to disable notification send.
	 */
	class CustomXYDataset extends DefaultXYDataset
	{
		private static final long serialVersionUID = 2970757449549884004L;

		private CustomXYDataset()
		{
		}

		/**
		 * Notifications start disabled, so data changes do not repaint until
		 * setChartRepaintOnDataChange(true) is called.
		 */
		private boolean mIsNotifyEnabled = false;

		/**
		 * setNotifyEnabled.
		 * <p>
		 * Set notify state.
		 * 
		 * @param isNotifyEnabled true to enable notification send.
		 */
		public void setNotifyEnabled(boolean isNotifyEnabled)
		{
			if (mIsNotifyEnabled != isNotifyEnabled)
				mIsNotifyEnabled = isNotifyEnabled;
		}

		/**
		 * notifyDataChange.
		 * <p>
		 * Notify data changes.
		 */
		public void notifyDataChange()
		{
			// Calls the parent directly, so the event is sent even while notifications are
			// disabled.
			super.notifyListeners(new DatasetChangeEvent(this, this));
		}

		@Override
		protected void notifyListeners(DatasetChangeEvent event)
		{
			// No notification send?
			if (!mIsNotifyEnabled)
				return;

			super.notifyListeners(event);
		}
	}

	/**
	 * IPnlResult.
	 * <p>
	 * Panel result listener.
	 */
	public interface IPnlResult
	{
		/**
		 * onPlotChanged.
		 * <p>
		 * Event when plot changed.
		 * 
		 * @param event information about change.
		 */
		public void onPlotChanged(ChartProgressEvent event);
	}
}
