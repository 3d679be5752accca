/*
 * A Swing panel for one string: it shows the string's configuration and manages its current,
 * voltage and temperature traces together with those of its child DAM panels. The constructor
 * picks the DAM configurations whose string index matches and builds a grid of fixed labels. The
 * data calls need this order: setChildrenDams, then loadData and calcVoltagesFromChildrens, then
 * onDataLoaded, because createTracesCtrl reads whichever value holders are current at that moment.
 * The select and cursor panels merge this string's group with each child's group. Cursor moves are
 * forwarded to the string's and the children's cursor views.
 */
package com.ixnorel.bm4.enduser.view.review;

import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector.DataSelector;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector.IdamCurrentValues;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector.IdamTemperatureValues;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector.IdamVoltageValues;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.bm4.enduser.model.CfgString;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.Icons;
import com.ixnorel.bm4.enduser.model.Unit;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Rtc;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class PnlString extends JPanel{

	private static final long serialVersionUID = 5109481769265526365L;
	private final DatabaseConnector mDbConnector;
	private final Database mDb;
	/**
	 * Zero-based index into the configured strings. It is also the device index for the IDAM
	 * database queries and is shown plus one in labels.
	 */
	private final int mStringIndex;
	private final String mPosition;
	/**
	 * Filled once in the constructor. Only its size is used, for the installed-DAM count.
	 */
	private final ArrayList<CfgDam> mDams = new ArrayList<CfgDam>();
	private JLabel mLblInstalledDams;
	private JLabel mLblCurrentRange;
	private JLabel mLblDischargeTime;
	private JLabel mLblOverChargeCurrent;
	private JLabel mLblOverDischargeCurrent;
	private JLabel mLblDischargeCurrent;
	/**
	 * Null until setChildrenDams is called, and null again after reset. calcVoltagesFromChildrens,
	 * loadEvents, the populate methods, onCursorUpdated and selectUnselectAll iterate it without a
	 * null check, so it must be set before any of them runs.
	 */
	private List<PnlDam> mChildrens;
	/**
	 * The three holders start empty. loadData replaces the current and temperature holders, and
	 * calcVoltagesFromChildrens replaces the voltage holder; the new objects are picked up only by
	 * the next createTracesCtrl call.
	 */
	private IdamCurrentValues mCurrentValues = new IdamCurrentValues();
	private IdamTemperatureValues mTemperatureValues = new IdamTemperatureValues();
	private IdamVoltageValues mVoltageValues = new IdamVoltageValues();
	
	/**
	 * The five static arrays below are parallel and indexed by series number. Indices 0 to 2 are
	 * current, 3 to 5 voltage and 6 to 8 temperature, each as average, min and max.
	 */
	public final static int SERIES_COUNT = 9;
	private final static String[] mSeriesNames = {"I average", "I min", "I max", "U average", "U min", "U max",  "T average",  "T min",  "T max" };
	private final static String[] mSeriesStringFormatCelsius = {"%.1fA", "%.1fA", "%.1fA", "%.2fV", "%.2fV", "%.2fV", "%.1f°C", "%.1f°C", "%.1f°C"};
	/**
	 * Differs from the Celsius array only in the temperature suffixes at indices 6 to 8.
	 */
	private final static String[] mSeriesStringFormatFahreneit = {"%.1fA", "%.1fA", "%.1fA", "%.2fV", "%.2fV", "%.2fV", "%.1f°F", "%.1f°F", "%.1f°F"};
	private final static Unit[] mSeriesUnits = {Unit.CURRENT, Unit.CURRENT, Unit.CURRENT, Unit.VOLTAGE, Unit.VOLTAGE, Unit.VOLTAGE, Unit.TEMPERATURE, Unit.TEMPERATURE, Unit.TEMPERATURE};
	private final static Color[] mSeriesDefaultColor = {Color.RED, Color.RED, Color.RED, Color.BLUE, Color.BLUE, Color.BLUE, Color.GREEN.darker(), Color.GREEN.darker(), Color.GREEN.darker()};

	/**
	 * These start as empty arrays rather than null, so the length checks in the populate methods
	 * pass safely before onDataLoaded. reset sets them to null.
	 */
	private TraceControl[] mTraceControls = new TraceControl[0];
	private TraceControlView[] mTraceControlsView = new TraceControlView[0];
	private TraceCursorView[] mTraceCursorView = new TraceCursorView[0];

	private List<Event> mEvents = new ArrayList<Event>();

	/**
	 * These four panel instances are kept for the panel's lifetime and rebuilt in place, so
	 * callers holding a reference see the new content.
	 */
	JPanel mPnlSelectTraces = new JPanel();
	JPanel mPnlCursorTraces = new JPanel();
	JPanel mPnlStringSelectTraces = new JPanel();
	JPanel mPnlStringCursorTraces = new JPanel();

	/**
	 * Create the panel.
	 */
	public PnlString(DatabaseConnector dbConnector, Database db, int index) {
		mDbConnector = dbConnector;
		mDb = db;
		mStringIndex = index;

		// Position label passed to every TraceControl; index 0 gives "IDAM#1".
		mPosition = "IDAM#" + (index + 1);

		// Only the first getDamCount entries of the DAM array are scanned. With a count of 4 and
		// string indices {0,1,0,1}, the string at index 0 keeps DAMs 0 and 2.
		for(int dam = 0; dam < mDb.getCfg().getCu().getDamCount(); dam++){
			CfgDam cfgDam = mDb.getCfg().getDams()[dam];
			if(cfgDam.getStringIndex() == index){
				mDams.add(cfgDam);
			}
		}
		initComponents();
	}

	private void initComponents(){
		// The configuration is read once here. The value labels are not refreshed later, so a
		// configuration change needs a new panel.
		CfgString cfgString = mDb.getCfg().getStrings()[mStringIndex];

		// The info box is this panel's only direct child. Its grid holds three rows of label and
		// value pairs in four columns.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		JPanel pnlStringInfo = new JPanel();
		pnlStringInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "String info", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_pnlStringInfo = new GridBagLayout();
		gbl_pnlStringInfo.columnWidths = new int[] {0, 0, 0, 0, 0};
		gbl_pnlStringInfo.rowHeights = new int[] {0, 0, 0, 0};
		// Only value columns 1 and 3 absorb extra width. The trailing MIN_VALUE weight is the
		// usual GridBagLayout filler entry.
		gbl_pnlStringInfo.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_pnlStringInfo.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		pnlStringInfo.setLayout(gbl_pnlStringInfo);
		add(pnlStringInfo);

		JLabel lblInstalledDam = new JLabel("Installed DAMs:");
		lblInstalledDam.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblInstalledDam = new GridBagConstraints();
		gbc_lblInstalledDam.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblInstalledDam.insets = new Insets(0, 0, 5, 5);
		gbc_lblInstalledDam.gridx = 0;
		gbc_lblInstalledDam.gridy = 0;
		pnlStringInfo.add(lblInstalledDam, gbc_lblInstalledDam);

		mLblInstalledDams = new JLabel(String.valueOf(mDams.size())); 
		mLblInstalledDams.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblInstalledDams = new GridBagConstraints();
		gbc_LblInstalledDams.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblInstalledDams.insets = new Insets(0, 0, 5, 5);
		gbc_LblInstalledDams.gridx = 1;
		gbc_LblInstalledDams.gridy = 0;
		pnlStringInfo.add(mLblInstalledDams, gbc_LblInstalledDams);

		JLabel lblDischargeCurrent = new JLabel("Discharge current:");
		lblDischargeCurrent.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDischargeCurrent = new GridBagConstraints();
		gbc_lblDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDischargeCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_lblDischargeCurrent.gridx = 2;
		gbc_lblDischargeCurrent.gridy = 0;
		pnlStringInfo.add(lblDischargeCurrent, gbc_lblDischargeCurrent);

		// One decimal with an amp suffix, so 12.34 shows as "12.3A".
		mLblDischargeCurrent = new JLabel(String.format("%.1fA", cfgString.getDischargeCurrent()));
		mLblDischargeCurrent.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblDischargeCurrent = new GridBagConstraints();
		gbc_LblDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		// The last column has no right inset, so the grid ends flush with the border.
		gbc_LblDischargeCurrent.insets = new Insets(0, 0, 5, 0);
		gbc_LblDischargeCurrent.gridx = 3;
		gbc_LblDischargeCurrent.gridy = 0;
		pnlStringInfo.add(mLblDischargeCurrent, gbc_LblDischargeCurrent);

		JLabel lblCurrentRange = new JLabel("Current range:");
		lblCurrentRange.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblCurrentRange = new GridBagConstraints();
		gbc_lblCurrentRange.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblCurrentRange.insets = new Insets(0, 0, 5, 5);
		gbc_lblCurrentRange.gridx = 0;
		gbc_lblCurrentRange.gridy = 1;
		pnlStringInfo.add(lblCurrentRange, gbc_lblCurrentRange);

		mLblCurrentRange = new JLabel(cfgString.getCurrentRangeString());
		mLblCurrentRange.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblCurrentRange = new GridBagConstraints();
		gbc_LblCurrentRange.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblCurrentRange.insets = new Insets(0, 0, 5, 5);
		gbc_LblCurrentRange.gridx = 1;
		gbc_LblCurrentRange.gridy = 1;
		pnlStringInfo.add(mLblCurrentRange, gbc_LblCurrentRange);

		JLabel lblOverChargeCurrent = new JLabel("Over charge current:");
		lblOverChargeCurrent.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblOverChargeCurrent = new GridBagConstraints();
		gbc_lblOverChargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblOverChargeCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_lblOverChargeCurrent.gridx = 2;
		gbc_lblOverChargeCurrent.gridy = 1;
		pnlStringInfo.add(lblOverChargeCurrent, gbc_lblOverChargeCurrent);

		mLblOverChargeCurrent = new JLabel(String.format("%.1fA", cfgString.getOverChargeCurrent()));
		mLblOverChargeCurrent.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblOverChargeCurrent = new GridBagConstraints();
		gbc_LblOverChargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblOverChargeCurrent.insets = new Insets(0, 0, 5, 0);
		gbc_LblOverChargeCurrent.gridx = 3;
		gbc_LblOverChargeCurrent.gridy = 1;
		pnlStringInfo.add(mLblOverChargeCurrent, gbc_LblOverChargeCurrent);

		JLabel lblDischargeTime = new JLabel("Discharge time:");
		lblDischargeTime.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDischargeTime = new GridBagConstraints();
		gbc_lblDischargeTime.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDischargeTime.insets = new Insets(0, 0, 0, 5);
		gbc_lblDischargeTime.gridx = 0;
		gbc_lblDischargeTime.gridy = 2;
		pnlStringInfo.add(lblDischargeTime, gbc_lblDischargeTime);

		// The configured value is shown as is with an "s" suffix, without any conversion.
		mLblDischargeTime = new JLabel(cfgString.getDischargeTime() + "s");
		mLblDischargeTime.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblDischargeTime = new GridBagConstraints();
		gbc_LblDischargeTime.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblDischargeTime.insets = new Insets(0, 0, 0, 5);
		gbc_LblDischargeTime.gridx = 1;
		gbc_LblDischargeTime.gridy = 2;
		pnlStringInfo.add(mLblDischargeTime, gbc_LblDischargeTime);

		JLabel lblOverDischargeCurrent = new JLabel("Over discharge current:");
		lblOverDischargeCurrent.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblOverDischargeCurrent = new GridBagConstraints();
		gbc_lblOverDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblOverDischargeCurrent.insets = new Insets(0, 0, 0, 5);
		gbc_lblOverDischargeCurrent.gridx = 2;
		gbc_lblOverDischargeCurrent.gridy = 2;
		pnlStringInfo.add(lblOverDischargeCurrent, gbc_lblOverDischargeCurrent);

		mLblOverDischargeCurrent = new JLabel(String.format("%.1fA", cfgString.getOverDischargeCurrent()));
		mLblOverDischargeCurrent.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblOverDischargeCurrent = new GridBagConstraints();
		gbc_LblOverDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblOverDischargeCurrent.gridx = 3;
		gbc_LblOverDischargeCurrent.gridy = 2;
		pnlStringInfo.add(mLblOverDischargeCurrent, gbc_LblOverDischargeCurrent);
	}

	public void setChildrenDams(List<PnlDam> childrens){
		mChildrens = childrens;
	}

	/**
	 * Rebuilds the nine traces from the value holders as they are now. Only the three averages
	 * (indices 0, 3, 6) start visible. The string-level select and cursor groups are then rebuilt;
	 * the merged panels are rebuilt only when their getters are called.
	 */
	public void onDataLoaded(PnlResult pnlResult){
		mTraceControls = createTracesCtrl(pnlResult);
		mTraceControls[0].setVisible(true);
		mTraceControls[3].setVisible(true);
		mTraceControls[6].setVisible(true);

		populatePnlStringSelectTraces();
		populatePnlStringCursorTraces();
	}

	public List<PnlDam> getChildrenDams(){
		return mChildrens;
	}

	/**
	 * Each trace gets the time array and the matching value array from its holder. Current and
	 * voltage always use the Celsius formats because the two format arrays agree at indices 0 to
	 * 5.
	 */
	public TraceControl[] createTracesCtrl(PnlResult pnl){
		TraceControl[] traces = new TraceControl[SERIES_COUNT];
		traces[0] = new TraceControl(pnl, mSeriesUnits[0], mSeriesStringFormatCelsius[0], mSeriesDefaultColor[0], mSeriesNames[0], mPosition, mCurrentValues.getTime(), mCurrentValues.getAverageI());
		traces[1] = new TraceControl(pnl, mSeriesUnits[1], mSeriesStringFormatCelsius[1], mSeriesDefaultColor[1], mSeriesNames[1], mPosition, mCurrentValues.getTime(), mCurrentValues.getMinI());
		traces[2] = new TraceControl(pnl, mSeriesUnits[2], mSeriesStringFormatCelsius[2], mSeriesDefaultColor[2], mSeriesNames[2], mPosition, mCurrentValues.getTime(), mCurrentValues.getMaxI());
		traces[3] = new TraceControl(pnl, mSeriesUnits[3], mSeriesStringFormatCelsius[3], mSeriesDefaultColor[3], mSeriesNames[3], mPosition, mVoltageValues.getTime(), mVoltageValues.getAverageU());
		traces[4] = new TraceControl(pnl, mSeriesUnits[4], mSeriesStringFormatCelsius[4], mSeriesDefaultColor[4], mSeriesNames[4], mPosition, mVoltageValues.getTime(), mVoltageValues.getMinU());
		traces[5] = new TraceControl(pnl, mSeriesUnits[5], mSeriesStringFormatCelsius[5], mSeriesDefaultColor[5], mSeriesNames[5], mPosition, mVoltageValues.getTime(), mVoltageValues.getMaxU());

		// The switch is read at every call, so changing it takes effect on the next onDataLoaded.
		if(CfgSw.isShowFahreneit()){
			traces[6] = new TraceControl(pnl, mSeriesUnits[6], mSeriesStringFormatFahreneit[6], mSeriesDefaultColor[6], mSeriesNames[6], mPosition, mTemperatureValues.getTime(), mTemperatureValues.getAverageT());
			traces[7] = new TraceControl(pnl, mSeriesUnits[7], mSeriesStringFormatFahreneit[7], mSeriesDefaultColor[7], mSeriesNames[7], mPosition, mTemperatureValues.getTime(), mTemperatureValues.getMinT());
			traces[8] = new TraceControl(pnl, mSeriesUnits[8], mSeriesStringFormatFahreneit[8], mSeriesDefaultColor[8], mSeriesNames[8], mPosition, mTemperatureValues.getTime(), mTemperatureValues.getMaxT());
		}else{
			traces[6] = new TraceControl(pnl, mSeriesUnits[6], mSeriesStringFormatCelsius[6], mSeriesDefaultColor[6], mSeriesNames[6], mPosition, mTemperatureValues.getTime(), mTemperatureValues.getAverageT());
			traces[7] = new TraceControl(pnl, mSeriesUnits[7], mSeriesStringFormatCelsius[7], mSeriesDefaultColor[7], mSeriesNames[7], mPosition, mTemperatureValues.getTime(), mTemperatureValues.getMinT());
			traces[8] = new TraceControl(pnl, mSeriesUnits[8], mSeriesStringFormatCelsius[8], mSeriesDefaultColor[8], mSeriesNames[8], mPosition, mTemperatureValues.getTime(), mTemperatureValues.getMaxT());
		}
		return traces;
	}

	/**
	 * Loads only string current and temperature. Voltage comes from calcVoltagesFromChildrens.
	 * With no database it returns silently. On SQLException the trace is printed, and the current
	 * and temperature values are left empty.
	 */
	public void loadData(Rtc rtcFrom, Rtc rtcTo, ILoadData listener, DataSelector selector){
		// Without a database the previous holders stay untouched.
		if(mDb == null){
			return;
		}

		try{
			if(listener != null){
				// The listener gets a one-based label, for example "String #3" for index 2.
				listener.onLoadingData("String #" + (mStringIndex+1));
			}

			// Both queries use the same range and selector. If the temperature query throws, the
			// catch block also discards the current values already fetched.
			mCurrentValues = mDbConnector.getIdamCurrentValues(mDb, mStringIndex, rtcFrom, rtcTo, selector);
			mTemperatureValues = mDbConnector.getIdamTemperatureValues(mDb, mStringIndex, rtcFrom, rtcTo, selector);

		}catch(SQLException e){
			e.printStackTrace();
			mCurrentValues = new IdamCurrentValues();
			mTemperatureValues = new IdamTemperatureValues();
		}
	}

	/**
	 * Builds string voltages by summing the child DAM voltage traces point by point, so the
	 * children's traces must already hold data. With no children the voltage holder becomes empty.
	 */
	public void calcVoltagesFromChildrens(Rtc rtcFrom, Rtc rtcTo, DataSelector selector){
		if(mChildrens.size() <= 0){
			mVoltageValues = new IdamVoltageValues();
			return;
		}

		List<Double> listTime = new ArrayList<Double>();
		List<Double> listAverageU = new ArrayList<Double>();
		List<Double> listMinU = new ArrayList<Double>();
		List<Double> listMaxU = new ArrayList<Double>();

		// In this branch the first child's samples define the time axis, and every other child
		// adds its nearest sample in time. For example, child 0 at t=10 with an average of 12.1 V
		// plus child 1's nearest average of 12.0 V gives 24.1 V. If the first child has no
		// samples, the result is empty.
		if(selector.hasRtl()){
			int itemCount = mChildrens.get(0).getTraceAverageU().getItemCount();

			for(int i = 0; i < itemCount; i++){
				PnlDam dam = mChildrens.get(0);

				double time = dam.getTraceAverageU().getX(i);
				double averageU = dam.getTraceAverageU().getY(i);
				double minU = dam.getTraceMinU().getY(i);
				double maxU = dam.getTraceMaxU().getY(i);

				boolean isValid = true;
				// The loop starts at 1 because child 0's values seeded the sums. If any other
				// child has no samples at all, every point is rejected, so the result is empty.
				for(int d = 1; d < mChildrens.size(); d++){
					dam = mChildrens.get(d);
					if(dam.getTraceAverageU().getItemCount() <= 0){
						isValid = false;
						break;
					}

					// The nearest index lets children whose timestamps differ slightly still be
					// combined.
					int nearestIdx = dam.getTraceAverageU().getNearestDomainIndex(time);
					averageU += dam.getTraceAverageU().getY(nearestIdx);
					minU += dam.getTraceMinU().getY(nearestIdx);
					maxU += dam.getTraceMaxU().getY(nearestIdx);
				}

				if(isValid){
					listTime.add(time);
					listAverageU.add(averageU);
					listMinU.add(minU);
					listMaxU.add(maxU);
				}
			}
		}else{
			/* Align the start counter to the refresh interval */
			long rtcCounter = rtcFrom.getRtcCounter();
			// A refresh time of zero makes the modulo below throw ArithmeticException.
			long sampleRate = mDb.getCfg().getCu().getRefreshTime();
			// Rounds the start down to a multiple of the refresh time. A counter of 1005 with a
			// refresh of 60 starts at 960, then steps 1020, 1080 and so on, up to and including
			// rtcTo.
			rtcCounter = rtcCounter - (rtcCounter % sampleRate);

			boolean isExit = false;
			while(rtcCounter <= rtcTo.getRtcCounter() && !isExit){
				// The counter is converted to epoch time so it is in the same units as the child
				// trace domains that are looked up below.
				double time = Rtc.convertCounterToUnixEpoc(rtcCounter);
				double averageU = 0;
				double minU = 0;
				double maxU = 0;

				boolean isValid = true;
				for(PnlDam pnl : mChildrens){
					// A negative index is taken to mean the child has no sample at this exact
					// time. The whole time point is then dropped, so each kept point covers every
					// child.
					int index = pnl.getTraceAverageU().getDomainIndex(time);
					if(index < 0){
						isValid = false;
						break;
					}

					averageU += pnl.getTraceAverageU().getDoubleValueAt(index);
					minU += pnl.getTraceMinU().getDoubleValueAt(index);
					maxU += pnl.getTraceMaxU().getDoubleValueAt(index);
				}

				if(isValid){
					listTime.add(time);
					listAverageU.add(averageU);
					listMinU.add(minU);
					listMaxU.add(maxU);
				}
				rtcCounter += sampleRate;
			}
		}

		// The four lists always have equal length because values are appended together only for
		// valid points.
		mVoltageValues = new IdamVoltageValues(listTime, listAverageU, listMinU, listMaxU);
	}

	/**
	 * Also removes the info grid built by initComponents, and the panel does not rebuild it.
	 * Because the trace arrays and children become null, setChildrenDams and onDataLoaded must run
	 * again before the trace methods are used.
	 */
	public void reset(){
		removeAll();
		mTraceControls = null;
		mTraceControlsView = null;
		mTraceCursorView = null;
		mChildrens = null;
	}

	/**
	 * Collects the IDAM events for this string, then appends the DAM events of each child in child
	 * order. Nothing is sorted here. On SQLException the list is left empty.
	 */
	public void loadEvents(Rtc rtcFrom, Rtc rtcTo){
		try{
			mEvents = mDbConnector.getEvents(mDb, DeviceType.IDAM, mStringIndex, rtcFrom, rtcTo);

			// The DAM queries use each child's own DAM index, not this string's index. If any of
			// them throws, the IDAM events already collected are discarded as well.
			for(PnlDam children : mChildrens){
				mEvents.addAll(mDbConnector.getEvents(mDb, DeviceType.DAM, children.getDamIndex(), rtcFrom, rtcTo));
			}
		}catch(SQLException e){
			e.printStackTrace();
			mEvents = new ArrayList<Event>();
		}
	}

	public List<Event> getEvents(){
		return mEvents;
	}

	/**
	 * Rebuilt on every call, so it reflects the children and traces present at that moment.
	 */
	public JPanel getPnlSelectTraces(){
		populatePnlSelectTraces();
		return mPnlSelectTraces;
	}

	private void populatePnlSelectTraces(){
		mPnlSelectTraces.removeAll();
		mPnlSelectTraces.setBorder(null);
		mPnlSelectTraces.setLayout(new FlowLayout(FlowLayout.LEFT));

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(null);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		mPnlSelectTraces.add(scrollPane);

		JPanel pnlScrollable = new JPanel();
		pnlScrollable.setBorder(null);
		scrollPane.setViewportView(pnlScrollable);
		pnlScrollable.setLayout(new BoxLayout(pnlScrollable, BoxLayout.X_AXIS));

		// The string group is shown when the average current or the average voltage has samples. A
		// DAM group needs samples in its first trace.
		if(mTraceControls.length > 0 && (mTraceControls[0].getItemCount() > 0 || mTraceControls[3].getItemCount() > 0)){
			pnlScrollable.add(mPnlStringSelectTraces);
		}

		for(PnlDam dam : mChildrens){
			if(dam.getTraceControls().length > 0 && dam.getTraceControls()[0].getItemCount() > 0){
				pnlScrollable.add(dam.getPnlDamSelectTraces());
			}
		}
	}

	public JPanel getPnlStringSelectTraces(){
		return mPnlStringSelectTraces;
	}

	/**
	 * Rebuilds the title and grid of this string's trace selectors. Views are created for all
	 * traces, including empty ones, so mTraceControlsView always matches mTraceControls in length
	 * and showHideTraces can reach every view.
	 */
	private void populatePnlStringSelectTraces(){
		mPnlStringSelectTraces.removeAll();
		mPnlStringSelectTraces.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), getShortName(), TitledBorder.LEADING, TitledBorder.TOP, null, null));

		GridBagLayout gbl_mPnlStringSelectTraces = new GridBagLayout();
		gbl_mPnlStringSelectTraces.columnWidths = new int[] {0, 0, 0};
		gbl_mPnlStringSelectTraces.rowHeights =new int[] {0, 0, 0, 0};
		gbl_mPnlStringSelectTraces.columnWeights = new double[]{1.0, 1.0, 1.0};
		gbl_mPnlStringSelectTraces.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0};
		mPnlStringSelectTraces.setLayout(gbl_mPnlStringSelectTraces);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;

		mTraceControlsView = new TraceControlView[mTraceControls.length];
		boolean isEmpty = true;

		for(int i = 0; i < mTraceControls.length; i++){
			// Column is the series group and row its member. For example, i=4 is column 1, row 1,
			// which is the voltage minimum.
			gbc.gridx = i / 3;
			gbc.gridy = i % 3;
			mTraceControlsView[i] = new TraceControlView(mTraceControls[i], DeviceType.IDAM);
			if(mTraceControls[i].getItemCount() > 0){
				mPnlStringSelectTraces.add(mTraceControlsView[i], gbc);
				isEmpty = false;
			}
		}

		// Dropping the border too keeps a string with no data from showing an empty titled frame.
		if(isEmpty){
			mPnlStringSelectTraces.removeAll();
			mPnlStringSelectTraces.setBorder(null);
		}
	}

	public JPanel getPnlCursorTraces(){
		populatePnlCursorTraces();
		return mPnlCursorTraces;
	}

	private void populatePnlCursorTraces(){
		mPnlCursorTraces.removeAll();
		mPnlCursorTraces.setBorder(null);
		mPnlCursorTraces.setLayout(new FlowLayout(FlowLayout.LEFT));


		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(null);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		mPnlCursorTraces.add(scrollPane);

		JPanel pnlScrollable = new JPanel();
		pnlScrollable.setBorder(null);
		scrollPane.setViewportView(pnlScrollable);
		pnlScrollable.setLayout(new BoxLayout(pnlScrollable, BoxLayout.X_AXIS));

		// Unlike the select panel, only the average current trace (index 0) decides whether the
		// string group appears here.
		if(mTraceControls.length > 0 && mTraceControls[0].getItemCount() > 0){
			pnlScrollable.add(mPnlStringCursorTraces);
		}

		for(PnlDam dam : mChildrens){
			if(dam.getTraceControls().length > 0 && dam.getTraceControls()[0].getItemCount() > 0){
				pnlScrollable.add(dam.getPnlDamCursorTraces());
			}
		}
	}

	public JPanel getPnlStringCursorTraces(){
		return mPnlStringCursorTraces;
	}

	/**
	 * Each trace takes two cells, name then value, so a series group spans two columns. For
	 * example, i=7 lands in columns 4 and 5 of row 1.
	 */
	private void populatePnlStringCursorTraces(){
		mPnlStringCursorTraces.removeAll();
		mPnlStringCursorTraces.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), getShortName(), TitledBorder.LEADING, TitledBorder.TOP, null, null));

		GridBagLayout gbl_mPnlStringCursorTraces = new GridBagLayout();
		gbl_mPnlStringCursorTraces.columnWidths = new int[] {0, 0, 0, 0};
		gbl_mPnlStringCursorTraces.rowHeights = new int[] {0, 0, 0, 0};
		gbl_mPnlStringCursorTraces.columnWeights = new double[]{1.0, 1.0, 1.0, 1.0};
		gbl_mPnlStringCursorTraces.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0};
		mPnlStringCursorTraces.setLayout(gbl_mPnlStringCursorTraces);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;

		mTraceCursorView = new TraceCursorView[mTraceControls.length];
		boolean isEmpty = true;

		for(int i = 0; i < mTraceCursorView.length; i++){
			gbc.gridx = (i / 3)*2;
			gbc.gridy = i % 3;

			TraceCursorView tcv = new TraceCursorView(mTraceControls[i]);
			mTraceCursorView[i] = tcv;

			if(mTraceControls[i].getItemCount() > 0){
				mPnlStringCursorTraces.add(tcv.getLblName(), gbc);
				gbc.gridx++;
				mPnlStringCursorTraces.add(tcv.getLblValue(), gbc);
				isEmpty = false;
			}
		}

		if(isEmpty){
			mPnlStringCursorTraces.removeAll();
			mPnlStringCursorTraces.setBorder(null);
		}
	}

	/**
	 * Every cursor view is updated, including those not added to a panel because their trace is
	 * empty.
	 */
	public void onCursorUpdated(double domainValue){
		for(TraceCursorView v : mTraceCursorView){
			v.onCursorUpdated(domainValue);
		}

		for(PnlDam dam : mChildrens){
			for(TraceCursorView v : dam.getTraceCursorView()){
				v.onCursorUpdated(domainValue);
			}
		}
	}

	public int getStringIndex(){
		return mStringIndex;
	}

	public String getPosition(){
		return mPosition;
	}

	/**
	 * Clears content and data but keeps the children, the events and the TraceControl objects. The
	 * null check covers calls made after reset.
	 */
	public void resetData(){

		mPnlSelectTraces.removeAll();
		mPnlCursorTraces.removeAll();
		mPnlStringSelectTraces.removeAll();
		mPnlStringCursorTraces.removeAll();

		mCurrentValues = new IdamCurrentValues();
		mTemperatureValues = new IdamTemperatureValues();
		mVoltageValues = new IdamVoltageValues();

		if(mTraceControls != null){
			for(TraceControl trace : mTraceControls){
				trace.resetData();
			}
		}
	}

	public TraceControl[] getTraceControls(){
		return mTraceControls;
	}

	public TraceControlView[] getTraceControlsView(){
		return mTraceControlsView;
	}

	public TraceCursorView[] getTraceCursorView(){
		return mTraceCursorView;
	}

	/**
	 * Applies only to this string's views. A view is selected exactly when its name contains the
	 * lowercase "average", which matches the three average series.
	 */
	public void showHideTraces(){
		for(TraceControlView v : mTraceControlsView){
			v.setSelected(v.getTraceName().contains("average"));
		}
	}

	/**
	 * Applies only to the children's views, matched by exact name. This string's own views are not
	 * changed.
	 */
	public void selectUnselectAll(String name, boolean select){
		for(PnlDam dam : mChildrens){
			for(TraceControlView v : dam.getTraceControlsView()){
				if(v.getTraceName().equals(name)){
					v.setSelected(select);
				}
			}
		}
	}

	/**
	 * Returns an empty string when there is no database, which leaves the titled borders blank.
	 */
	public String getShortName(){
		if(mDb != null){
			return mDb.getCfg().getStringShortName(mStringIndex);
		}

		return "";
	}
	
	@Override
	public String getName(){
		if(mDb != null){
			return mDb.getCfg().getStringName(mStringIndex);
		}

		return "";
	}

	@Override
	public String toString(){
		// The text comes from DataConvert, built from the string icon path and getName().
		return DataConvert.getHtmlIconWithTextOrizontal(Icons.PATH_STRING_B, getName());
	}
}
