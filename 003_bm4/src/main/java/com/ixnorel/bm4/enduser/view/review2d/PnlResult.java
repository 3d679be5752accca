/*
 * Builds a tabbed panel whose first tab holds a zoomable chart with one bottom X axis and four
 * left Y axes, for current, voltage, temperature and Ri, and whose second tab holds an event log.
 * Callers fetch the chart and axes through the getters, and pass events through setEvents, which
 * also shows their count in the log tab title. Each panel is kept in a static list until reset()
 * clears all of them and drops their charts.
 */
package com.ixnorel.bm4.enduser.view.review2d;

import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.Event;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.ZoomableChart;
import info.monitorenter.gui.chart.axis.AAxis;
import info.monitorenter.gui.chart.axis.AxisLinear;
import info.monitorenter.gui.chart.views.ScrollablePanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class PnlResult extends JPanel {
    /** Version */
    private static final long serialVersionUID = -2129079460431513036L;
    // Components
    private PnlLog mPnlLog;
    // Reference to the configuration
    private final CfgSystem mCfg;
    // Chart panel
    private ScrollablePanel mScrollChartPanel;
    // Chart
    private ZoomableChart mChart;
    // Axis
    private AAxis<?> mAxisX;
    private AAxis<?> mAxisCurrent;
    private AAxis<?> mAxisVoltage;
    private AAxis<?> mAxisTemperature;
    private AAxis<?> mAxisRi;
    // Indexes of tabbed pane tabs
    private static final int INDEX_TABBED_PANE_CHART_ = 0;
    /**
     * Must match the order of the addTab calls in initComponents: Chart is added first, at index
     * 0, and Log second, at index 1.
     */
    private static final int INDEX_TABBED_PANE_LOG = 1;

    // List of running instances
    private static List<PnlResult> sInstances = new ArrayList<PnlResult>();

    private JTabbedPane mTabbedPane;

    /**
     * Implementation of the result panel
     * @param cfg Reference to the configuration
     */
    public PnlResult(CfgSystem cfg) {
        // The panel is registered before its components are built and stays referenced here until
        // reset().
        sInstances.add(this);
        mCfg = cfg;
        initComponents();
    }

    private void initComponents() {
        // initChart runs first because the ScrollablePanel built below wraps mChart and needs it
        // to exist.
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
        mScrollChartPanel = new ScrollablePanel(mChart);
        mTabbedPane.addTab("Chart", null, mScrollChartPanel, null);

        mPnlLog = new PnlLog(mCfg);
        mTabbedPane.addTab("Log", null, mPnlLog, null);
    }

    /**
     * Remove all components
     */
    public void clearComponents() {
        removeAll();
        // Traces are removed while mChart is still set. After this, getChart returns null, but the
        // axis getters still return the old axes.
        mChart.removeAllTraces();
        mChart.removeAll();
        mChart = null;
    }

    /**
     * Reset all instances
     */
    public static void reset() {
        for (PnlResult instance : sInstances) {
            instance.clearComponents();
        }
        // The list is cleared only after the loop, since removing entries during the for-each
        // would throw ConcurrentModificationException. System.gc then only requests a collection
        // of the released charts, and the JVM may ignore the request.
        sInstances.clear();
        System.gc();
    }

    /**
     * Initialize chart
     */
    private void initChart() {
        // The Y axes are stacked on the left at positions 0 to 3, in the order current, voltage,
        // temperature, Ri.
        mChart = new ZoomableChart();
        mAxisX = new AxisLinear();
        mChart.setAxisXBottom(mAxisX, 0);
        mAxisCurrent = new AxisLinear();
        mChart.setAxisYLeft(mAxisCurrent, 0);
        mAxisVoltage = new AxisLinear();
        mChart.setAxisYLeft(mAxisVoltage, 1);
        mAxisTemperature = new AxisLinear();
        mChart.setAxisYLeft(mAxisTemperature, 2);
        mAxisRi = new AxisLinear();
        mChart.setAxisYLeft(mAxisRi, 3);
    }

    /**
     * @return the chart where the results of the current analysis are plotted
     */
    public Chart2D getChart() {
        return mChart;
    }

    /**
     * @return Chart X axis
     */
    public AAxis<?> getAxisX() {
        return mAxisX;
    }

    /**
     * @return Chart current axis
     */
    public AAxis<?> getAxisCurrent() {
        return mAxisCurrent;
    }

    /**
     * @return Chart Voltage axis
     */
    public AAxis<?> getAxisVoltage() {
        return mAxisVoltage;
    }

    /**
     * @return Chart temperature axis
     */
    public AAxis<?> getAxisTemperature() {
        return mAxisTemperature;
    }

    /**
     * @return Chart Ri axis
     */
    public AAxis<?> getAxisRi() {
        return mAxisRi;
    }

    public void setEvents(ArrayList<Event> events) {
        // With 12 events the Log tab reads "Log (12)"; a null list throws here, before the log
        // panel is updated.
        mTabbedPane.setTitleAt(INDEX_TABBED_PANE_LOG, "Log (" + events.size() + ")");
        mPnlLog.setEvents(events);
    }

    public void setLinesVisible(boolean drawLineSelected) {
    }

    public void setShapesVisible(boolean drawPointsSelected) {
    }

    public void setDomainCrosshairVisible(boolean drawCursorSelected) {
    }
}
