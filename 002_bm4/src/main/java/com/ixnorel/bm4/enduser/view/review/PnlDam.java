/*
 * Shows one DAM's battery configuration and the measurement traces loaded for it from the
 * database. The constructor looks up the DAM's string and battery in the configuration and fills a
 * fixed grid of battery facts. loadData fetches seven series into mValues, and onDataLoaded then
 * wraps them in TraceControl objects and builds a checkbox panel and a cursor-readout panel. The
 * selection and cursor panels it hands out combine its own sub-panels with those of the parent
 * PnlString, so setParent must be called before getPnlSelectTraces, getPnlCursorTraces or
 * onCursorUpdated. reset drops the trace arrays and parent, while resetData keeps the trace
 * objects but empties their data.
 */
package com.ixnorel.bm4.enduser.view.review;

import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.CfgBattery;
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
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Holds per-DAM state for one review page: configuration indices, the last loaded values, the
 * events and the trace objects built from them.
 */
public class PnlDam extends JPanel
{
	private static final long					serialVersionUID			= 6139984910903088459L; 
	
	private final DatabaseConnector		mDbConnector;
	private final Database 				mDb;
	/**
	 * Index into the configured DAM array; it is used both for configuration lookups and as the
	 * device index in database queries.
	 */
	private final int 					mDamIndex;
	private final int 					mBatteryIndex;
	/**
	 * Zero-based string index from the DAM configuration; every label shows it plus one.
	 */
	private final int 					mStringIndex;
	private final int 					mStringPosition;
	/**
	 * Position label given to every trace, e.g. string index 0 and position 3 give "DAM#1.3".
	 */
	private final String				mPosition;
	/**
	 * Starts as an empty value set so createTracesCtrl can build traces even if loadData was never
	 * called or failed.
	 */
	private					DatabaseConnector.DamValues			mValues						= new DatabaseConnector.DamValues();
	/**
	 * Stays null until setParent; the panel builders and onCursorUpdated dereference it.
	 */
	private					PnlString 							mParent;
	
	//Dam series
	public static final 	int 		SERIES_COUNT 	= 7;
	/**
	 * The name, format, unit and colour arrays are parallel and indexed 0 to 6. That order must
	 * match createTracesCtrl, the fixed indices in onDataLoaded and the getters, and
	 * showHideTraces matches on "average" and "Ri" in these names.
	 */
	private static final 	String[] 	mSeriesNames = {"U average", "U min", "U max", "T average", "T min", " T max", "Ri"};
	/**
	 * Only the three temperature entries differ between the Celsius and Fahrenheit tables;
	 * createTracesCtrl picks a table from CfgSw.
	 */
	private static final 	String[] 	mSeriesStringFormatCelsius		= {"%.2fV" ,"%.2fV" ,"%.2fV" ,"%.1f\u00b0C" ,"%.1f\u00b0C" ,"%.1f\u00b0C" ,"%.1fm\u2126" };
	private static final 	String[] 	mSeriesStringFormatFahreneit	= {"%.2fV" ,"%.2fV" ,"%.2fV" ,"%.1f\u00b0F" ,"%.1f\u00b0F" ,"%.1f\u00b0F" ,"%.1fm\u2126" };
	private static final 	Unit[] 		mSeriesUnits 	= {Unit.VOLTAGE 	, Unit.VOLTAGE 	, Unit.VOLTAGE 	, Unit.TEMPERATURE 	, Unit.TEMPERATURE 	, Unit.TEMPERATURE 	, Unit.RESISTANCE};
	private static final	Color[] 	mSeriesDefaultColor = {Color.BLUE 	, Color.BLUE, Color.BLUE 	, Color.GREEN.darker()	, Color.GREEN.darker(), Color.GREEN.darker(), Color.ORANGE.darker()};
	/**
	 * Empty arrays rather than null, so length checks and loops work before onDataLoaded runs;
	 * reset sets them to null.
	 */
	private TraceControl[] mTraceControls 		= new TraceControl[0];
	private TraceControlView[] mTraceControlsView	= new TraceControlView[0];
	private TraceCursorView[] mTraceCursorView 	= new TraceCursorView[0];
	
	private List<Event> 				mEvents 						= new ArrayList<>();

	//TraceSelector
	JPanel mPnlSelectTraces = new JPanel();
	//TraceCursor
	JPanel mPnlCursorTraces = new JPanel();
	
	//TraceSelector & TraceCursor
	JPanel mPnlDamSelectTraces = new JPanel();
	JPanel mPnlDamCursorTraces = new JPanel();
	
    /** Creates new form PnlDam */
    public PnlDam(DatabaseConnector dbConnector, Database db, int index, int stringPosition)
    {
    	mDbConnector 	= dbConnector;
    	mDb 			= db;
    	mDamIndex 		= index;
    	mStringPosition	= stringPosition;
    	// The string and battery indices come from the DAM configuration entry, so index must lie
    	// within getDams() or the array lookup throws.
    	mStringIndex 	= mDb.getCfg().getDams()[mDamIndex].getStringIndex();
    	mBatteryIndex 		= mDb.getCfg().getDams()[mDamIndex].getBatteryIndex();
    	// Uses the one-based string index and the position as given.
    	mPosition = "DAM#" + (mStringIndex+1) + "." + mStringPosition;
    	initComponents();
    }

    /**
     * Builds a read-only grid of label/value pairs from the battery configuration, read once here,
     * so later configuration changes are not shown. Row 0 has four pairs (description, Vmax, life
     * span, Ri nom) over columns 0 to 7; rows 1 and 2 have three pairs each.
     */
    private void initComponents()
    {		
    	CfgBattery cfgBattery = mDb.getCfg().getBatteries()[mBatteryIndex];
    	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    	
    	JPanel pnlBatteryInfo = new JPanel();
    	pnlBatteryInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Battery info", TitledBorder.LEADING, TitledBorder.TOP, null, null));
    	GridBagLayout gbl_panel = new GridBagLayout();
    	gbl_panel.columnWidths = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    	gbl_panel.rowHeights = new int[]{0, 0, 0, 0};
    	// Weight 1.0 on the value columns gives them any extra width, so the labels stay compact;
    	// the final Double.MIN_VALUE entry pads the last slot.
    	gbl_panel.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE};
    	gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
    	pnlBatteryInfo.setLayout(gbl_panel);
    	add(pnlBatteryInfo);
    	
		JLabel lblDescription = new JLabel("Description:");
		lblDescription.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDataHora = new GridBagConstraints();
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		// Rows 0 and 1 get a 5-pixel bottom gap; the last row uses 0 below.
		gbc_lblDataHora.insets = new Insets(0, 0, 5, 5);
		gbc_lblDataHora.gridx = 0;
		gbc_lblDataHora.gridy = 0;
		pnlBatteryInfo.add(lblDescription, gbc_lblDataHora);
		
		JLabel lblDescriptionValue = new JLabel(cfgBattery.getDescription());
		lblDescriptionValue.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc_lblDataHora = new GridBagConstraints();
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		gbc_lblDataHora.insets = new Insets(0, 0, 5, 5);
		gbc_lblDataHora.gridx = 1;
		gbc_lblDataHora.gridy = 0;
		pnlBatteryInfo.add(lblDescriptionValue, gbc_lblDataHora);
		
    	JLabel lblVmax = new JLabel("Voltage max:");
		lblVmax.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblOro4VrmsA = new GridBagConstraints();
		gbc_lblOro4VrmsA.anchor = GridBagConstraints.WEST;
		gbc_lblOro4VrmsA.insets = new Insets(0, 0, 5, 5);
		gbc_lblOro4VrmsA.gridx = 2;
		gbc_lblOro4VrmsA.gridy = 0;
		pnlBatteryInfo.add(lblVmax, gbc_lblOro4VrmsA);
		
		// Two decimals, e.g. a Vmax of 14.4 shows as "14.40V".
		JLabel lblVmaxValue = new JLabel(String.format("%.2fV", cfgBattery.getVmax()));
		lblVmaxValue.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc_lblDataHora = new GridBagConstraints();
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		gbc_lblDataHora.insets = new Insets(0, 0, 5, 5);
		gbc_lblDataHora.gridx = 3;
		gbc_lblDataHora.gridy = 0;
		pnlBatteryInfo.add(lblVmaxValue, gbc_lblDataHora);
		
		JLabel lblLifeSpan = new JLabel("Life span:");
		lblLifeSpan.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblAp = new GridBagConstraints();
		gbc_lblAp.anchor = GridBagConstraints.WEST;
		gbc_lblAp.insets = new Insets(0, 0, 5, 5);
		gbc_lblAp.gridx = 4;
		gbc_lblAp.gridy = 0;
		pnlBatteryInfo.add(lblLifeSpan, gbc_lblAp);
		
		JLabel lblLifeSpanValue = new JLabel(cfgBattery.getLifeSpan() + "h");
		lblLifeSpanValue.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc_lblDataHora = new GridBagConstraints();
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		gbc_lblDataHora.insets = new Insets(0, 0, 5, 5);
		gbc_lblDataHora.gridx = 5;
		gbc_lblDataHora.gridy = 0;
		pnlBatteryInfo.add(lblLifeSpanValue, gbc_lblDataHora);
		
		JLabel lblRiNom = new JLabel("Ri nom:");
		lblRiNom.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblPowerFactor = new GridBagConstraints();
		gbc_lblPowerFactor.anchor = GridBagConstraints.WEST;
		gbc_lblPowerFactor.insets = new Insets(0, 0, 5, 5);
		gbc_lblPowerFactor.gridx = 6;
		gbc_lblPowerFactor.gridy = 0;
		pnlBatteryInfo.add(lblRiNom, gbc_lblPowerFactor);
		
		JLabel lblRiNomValue = new JLabel(cfgBattery.getRiNom() + "m\u2126");
		lblRiNomValue.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc_lblDataHora = new GridBagConstraints();
		// The rightmost column of row 0 has no right inset because nothing follows it.
		gbc_lblDataHora.insets = new Insets(0, 0, 5, 0);
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		gbc_lblDataHora.gridx = 7;
		gbc_lblDataHora.gridy = 0;
		pnlBatteryInfo.add(lblRiNomValue, gbc_lblDataHora);
	
		JLabel lblVendor = new JLabel("Vendor:");
		lblVendor.setFont(new Font("SansSerif", Font.ITALIC, 12));
		gbc_lblDataHora = new GridBagConstraints();
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		gbc_lblDataHora.insets = new Insets(0, 0, 5, 5);
		gbc_lblDataHora.gridx = 0;
		gbc_lblDataHora.gridy = 1;
		pnlBatteryInfo.add(lblVendor, gbc_lblDataHora);
		
		JLabel lblVendorValue = new JLabel(cfgBattery.getVendor());
		lblVendorValue.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc_lblDataHora = new GridBagConstraints();
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		gbc_lblDataHora.insets = new Insets(0, 0, 5, 5);
		gbc_lblDataHora.gridx = 1;
		gbc_lblDataHora.gridy = 1;
		pnlBatteryInfo.add(lblVendorValue, gbc_lblDataHora);
		
		JLabel lblVmin = new JLabel("Voltage min:");
		lblVmin.setFont(new Font("SansSerif", Font.ITALIC, 12));
		gbc_lblOro4VrmsA = new GridBagConstraints();
		gbc_lblOro4VrmsA.anchor = GridBagConstraints.WEST;
		gbc_lblOro4VrmsA.insets = new Insets(0, 0, 5, 5);
		gbc_lblOro4VrmsA.gridx = 2;
		gbc_lblOro4VrmsA.gridy = 1;
		pnlBatteryInfo.add(lblVmin, gbc_lblOro4VrmsA);
		
		JLabel lblVminValue = new JLabel(String.format("%.2fV", cfgBattery.getVmin()));
		lblVminValue.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc_lblDataHora = new GridBagConstraints();
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		gbc_lblDataHora.insets = new Insets(0, 0, 5, 5);
		gbc_lblDataHora.gridx = 3;
		gbc_lblDataHora.gridy = 1;
		pnlBatteryInfo.add(lblVminValue, gbc_lblDataHora);
		
		JLabel lblCycles = new JLabel("Charge cycles:");
		lblCycles.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDt = new GridBagConstraints();
		gbc_lblDt.anchor = GridBagConstraints.WEST;
		gbc_lblDt.insets = new Insets(0, 0, 5, 5);
		gbc_lblDt.gridx = 4;
		gbc_lblDt.gridy = 1;
		pnlBatteryInfo.add(lblCycles, gbc_lblDt);
		
		JLabel lblCyclesValue = new JLabel(cfgBattery.getCyclesMax() + "");
		lblCyclesValue.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc_lblDataHora = new GridBagConstraints();
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		gbc_lblDataHora.insets = new Insets(0, 0, 5, 5);
		gbc_lblDataHora.gridx = 5;
		gbc_lblDataHora.gridy = 1;
		pnlBatteryInfo.add(lblCyclesValue, gbc_lblDataHora);
		
		
		JLabel lblModel = new JLabel("Model:");
		lblModel.setFont(new Font("SansSerif", Font.ITALIC, 12));
		gbc_lblDataHora = new GridBagConstraints();
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		gbc_lblDataHora.insets = new Insets(0, 0, 0, 5);
		gbc_lblDataHora.gridx = 0;
		gbc_lblDataHora.gridy = 2;
		pnlBatteryInfo.add(lblModel, gbc_lblDataHora);

		JLabel lblModelValue = new JLabel(cfgBattery.getModel());
		lblModelValue.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc_lblDataHora = new GridBagConstraints();
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		gbc_lblDataHora.insets = new Insets(0, 0, 0, 5);
		gbc_lblDataHora.gridx = 1;
		gbc_lblDataHora.gridy = 2;
		pnlBatteryInfo.add(lblModelValue, gbc_lblDataHora);
		
		JLabel lblVnom = new JLabel("Voltage nom:");
		lblVnom.setFont(new Font("SansSerif", Font.ITALIC, 12));
		gbc_lblOro4VrmsA = new GridBagConstraints();
		gbc_lblOro4VrmsA.anchor = GridBagConstraints.WEST;
		gbc_lblOro4VrmsA.insets = new Insets(0, 0, 0, 5);
		gbc_lblOro4VrmsA.gridx = 2;
		gbc_lblOro4VrmsA.gridy = 2;
		pnlBatteryInfo.add(lblVnom, gbc_lblOro4VrmsA);
		
		JLabel lblVnomValue = new JLabel(String.format("%.2fV", cfgBattery.getVnom()));
		lblVnomValue.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc_lblDataHora = new GridBagConstraints();
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		gbc_lblDataHora.insets = new Insets(0, 0, 0, 5);
		gbc_lblDataHora.gridx = 3;
		gbc_lblDataHora.gridy = 2;
		pnlBatteryInfo.add(lblVnomValue, gbc_lblDataHora);

		JLabel lblCapacity = new JLabel("Capacity:");
		lblCapacity.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblFnom = new GridBagConstraints();
		gbc_lblFnom.anchor = GridBagConstraints.WEST;
		gbc_lblFnom.insets = new Insets(0, 0, 0, 5);
		gbc_lblFnom.gridx = 4;
		gbc_lblFnom.gridy = 2;
		pnlBatteryInfo.add(lblCapacity, gbc_lblFnom);
		
		JLabel lblCapacityValue = new JLabel(cfgBattery.getCapNom() + "Ah");
		lblCapacityValue.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc_lblDataHora = new GridBagConstraints();
		gbc_lblDataHora.anchor = GridBagConstraints.WEST;
		gbc_lblDataHora.insets = new Insets(0, 0, 0, 5);
		gbc_lblDataHora.gridx = 5;
		gbc_lblDataHora.gridy = 2;
		pnlBatteryInfo.add(lblCapacityValue, gbc_lblDataHora);		
    }
    
    public void setParent(PnlString pnlString)
    {
    	mParent = pnlString;
    }
    
    /**
     * Must run after loadData, because createTracesCtrl reads mValues at this moment; the traces
     * keep whatever values are current then.
     */
    public void onDataLoaded(PnlResult pnlResult)
    {
		//1-create trace controls
		mTraceControls 		= createTracesCtrl(pnlResult);
		//2-Show default traces
		mTraceControls[0].setVisible(true);
		// Default traces are average U, average T and Ri (indices 0, 3 and 6), the same set
		// showHideTraces selects by name.
		mTraceControls[3].setVisible(true);
		mTraceControls[6].setVisible(true);
		
		//PnlSelector and PnlCursor
		populatePnlDamSelectTraces();
		// Rebuilds both DAM sub-panels from the new trace array and replaces the view arrays.
		populatePnlDamCursorTraces();
    }
    
    public PnlString getParentString()
    {
    	return mParent;
    }
    
    /**
     * After this the trace and view arrays are null, so populate calls and onCursorUpdated would
     * throw until onDataLoaded runs again; resetData checks for this.
     */
    public void reset()
    {
    	this.removeAll();
    	mTraceControls = null;
    	mTraceControlsView = null;
    	mTraceCursorView = null;
    	mParent = null;
    }
    
    public void loadEvents(Rtc rtcFrom, Rtc rtcTo)
    {
		// Queries events of type DAM for this DAM index over the given RTC range.
		try
		{
			// If the query fails, mEvents is replaced with an empty list.
			mEvents = mDbConnector.getEvents(mDb, DeviceType.DAM, mDamIndex, rtcFrom, rtcTo);
		} 
		catch (SQLException e)
		{
			// A failed query leaves an empty list, so getEvents never returns a stale list after a
			// failure.
			mEvents = new ArrayList<>();
			e.printStackTrace();
		}
    }
    
    public List<Event> getEvents()
    {
    	return mEvents;
    }
    
    //List of traces TraceControlView with Checkbox
    public JPanel getPnlSelectTraces()
    {
		// The panel is rebuilt on every call, so it reflects the current traces and the parent's
		// current panel.
		populatePnlSelectTraces();
		return mPnlSelectTraces;
    }
    
    private JPanel populatePnlSelectTraces()
    {
		mPnlSelectTraces.removeAll();
		mPnlSelectTraces.setBorder(null);
    	mPnlSelectTraces.setLayout(new FlowLayout(FlowLayout.LEFT));
    	
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(null);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        mPnlSelectTraces.add(scrollPane);
        
        JPanel pnlScrollable = new JPanel();
        pnlScrollable.setBorder(null);
        scrollPane.setViewportView(pnlScrollable);
    	pnlScrollable.setLayout(new BoxLayout(pnlScrollable, BoxLayout.X_AXIS));    
    	
    	// The DAM sub-panel is added only when the first trace (average U) has items; the parent's
    	// string panel is always added, so mParent must not be null.
    	if(mTraceControls.length > 0 && mTraceControls[0].getItemCount() > 0)
    	{
    		pnlScrollable.add(mPnlDamSelectTraces);
    	}
    	pnlScrollable.add(mParent.getPnlStringSelectTraces());
		return mPnlSelectTraces;
    }
    
    public JPanel getPnlDamSelectTraces()
    {
    	return mPnlDamSelectTraces;
    }
    
    public void populatePnlDamSelectTraces()
    {
    	mPnlDamSelectTraces.removeAll();
    	// The title uses the "DAM #" form with a space, unlike mPosition.
    	mPnlDamSelectTraces.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "DAM #"+ (mStringIndex+1) + "." + mStringPosition, TitledBorder.LEADING, TitledBorder.TOP, null, null));
    	
    	GridBagLayout gbl_panel = new GridBagLayout();
    	gbl_panel.columnWidths = new int[]{0, 0, 0};
    	gbl_panel.rowHeights = new int[]{0, 0, 0, 0};
    	gbl_panel.columnWeights = new double[]{1.0, 1.0, 1.0};
    	gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0};
    	mPnlDamSelectTraces.setLayout(gbl_panel);
    	
    	GridBagConstraints gbc = new GridBagConstraints();
    	gbc.insets = new Insets(0, 0, 5, 5);
    	gbc.fill = GridBagConstraints.HORIZONTAL;
    	
    	// A view is created for every trace, even empty ones, so mTraceControlsView stays
    	// index-aligned with mTraceControls.
    	mTraceControlsView = new TraceControlView[mTraceControls.length];
    	
    	// Stays true while no trace with data has been added
    	boolean bHasTraces = true;
		for(int s=0 ; s < mTraceControls.length ; s++)
		{
			// Traces go column by column in groups of three: s=4 lands at column 1, row 1, and s=6
			// at column 2, row 0.
			gbc.gridx = s / 3;
			gbc.gridy = s % 3;				
			mTraceControlsView[s] = new TraceControlView(mTraceControls[s], DeviceType.DAM);
			if(mTraceControls[s].getItemCount() > 0)
			{
				mPnlDamSelectTraces.add(mTraceControlsView[s], gbc);
				bHasTraces = false;
			}
		}
		// If no trace had items, the border is removed too, so the empty panel takes no visible
		// space.
		if(bHasTraces)
		{
			mPnlDamSelectTraces.removeAll();
			mPnlDamSelectTraces.setBorder(null);
		}
    }
    
	public TraceControl getTraceAverageU()
	{
		// These getters rely on the fixed series order: 0 is average U, 1 min U, 2 max U.
		return mTraceControls[0];
	}
	
	public TraceControl getTraceMinU()
	{
		return mTraceControls[1];
	}
	
	public TraceControl getTraceMaxU()
	{
		return mTraceControls[2];
	}
	
	//List of trace cursor values
	public JPanel getPnlCursorTraces()
	{
		// Rebuilt on every call, like getPnlSelectTraces.
		populatePnlCursorTraces();
		return mPnlCursorTraces;
	}
    
    private void populatePnlCursorTraces()
    {
		mPnlCursorTraces.removeAll();
		mPnlCursorTraces.setBorder(null);
		mPnlCursorTraces.setLayout(new FlowLayout(FlowLayout.LEFT));
    	
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(null);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        mPnlCursorTraces.add(scrollPane);
        
        JPanel pnlScrollable = new JPanel();
        pnlScrollable.setBorder(null);
        scrollPane.setViewportView(pnlScrollable);
    	pnlScrollable.setLayout(new BoxLayout(pnlScrollable, BoxLayout.X_AXIS));    	
    	   	
    	// Same rule as the selection panel: the DAM part appears only when average U has items,
    	// and the parent's part always appears.
    	if(mTraceControls.length > 0 && mTraceControls[0].getItemCount() > 0)
    	{
    		pnlScrollable.add(mPnlDamCursorTraces);
    	}
    	pnlScrollable.add(mParent.getPnlStringCursorTraces());
    }
    
    protected JPanel getPnlDamCursorTraces()
    {
    	return mPnlDamCursorTraces;
    }
    
    private void populatePnlDamCursorTraces()
    {
    	mPnlDamCursorTraces.removeAll();
    	mPnlDamCursorTraces.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "DAM #"+ (mStringIndex+1) + "." + mStringPosition, TitledBorder.LEADING, TitledBorder.TOP, null, null));
    	
    	GridBagLayout gbl_panel = new GridBagLayout();
    	gbl_panel.columnWidths = new int[]{0, 0, 0, 0, 0, 0};
    	gbl_panel.rowHeights = new int[]{0, 0, 0, 0};
    	gbl_panel.columnWeights = new double[]{1.0, 1.0, 1.0	,  1.0, 1.0, 1.0};
    	gbl_panel.rowWeights = new double[]{0.0, 0.0};
    	mPnlDamCursorTraces.setLayout(gbl_panel);   	
    	
    	GridBagConstraints gbc = new GridBagConstraints();
    	gbc.insets = new Insets(0, 0, 5, 5);
    	gbc.fill = GridBagConstraints.HORIZONTAL;
    	
		mTraceCursorView = new TraceCursorView[mTraceControls.length];
		
    	// Stays true while no trace with data has been added
    	boolean bHasTraces = true;
		for(int s=0 ; s < mTraceCursorView.length ; s++)
		{
			// Each trace takes two grid columns, name then value. For s=5 the name goes to column
			// 2, row 2, and the value to column 3.
			gbc.gridx = (s / 3) * 2;
			gbc.gridy = s % 3;	
			// A cursor view is stored for every trace, including those with no items, so
			// onCursorUpdated updates them all.
			TraceCursorView current = new TraceCursorView(mTraceControls[s]);
			mTraceCursorView[s] = current;
			if(mTraceControls[s].getItemCount() > 0)
			{
				mPnlDamCursorTraces.add(current.getLblName(), gbc);
				// This changes the shared constraints, but gridx is set again at the top of each
				// iteration.
				gbc.gridx++;
				mPnlDamCursorTraces.add(current.getLblValue(), gbc);
				bHasTraces = false;
			}
		}
		if(bHasTraces)
		{
			mPnlDamCursorTraces.removeAll();
			mPnlDamCursorTraces.setBorder(null);
		}
    }
    
	/**
	 * Passes the cursor time to this DAM's readouts and then to the parent string's readouts, so
	 * both panels show values for the same instant.
	 */
	public void onCursorUpdated(double rtc)
	{
		//Update cursor dam selection
		for(TraceCursorView current : mTraceCursorView)
		{
			current.onCursorUpdated(rtc);
		}
		//Update cursor string selection
		for(TraceCursorView current : mParent.getTraceCursorView())
		{
			current.onCursorUpdated(rtc);
		}
	}
	
	/**
	 * All seven traces share mValues.getTime() as their time axis. The temperature unit table is
	 * chosen once per call, so a change to the Fahrenheit setting shows only after the traces are
	 * rebuilt.
	 */
	public TraceControl[] createTracesCtrl(PnlResult pnl)	
	{
    	TraceControl[] traces = new TraceControl[SERIES_COUNT];
    	
    	String[] strFormat = CfgSw.isShowFahreneit() ? mSeriesStringFormatFahreneit : mSeriesStringFormatCelsius;
		traces[0] = new TraceControl(pnl, mSeriesUnits[0], strFormat[0], mSeriesDefaultColor[0], mSeriesNames[0], mPosition, mValues.getTime(), mValues.getAverageU());
		traces[1] = new TraceControl(pnl, mSeriesUnits[1], strFormat[1], mSeriesDefaultColor[1], mSeriesNames[1], mPosition, mValues.getTime(), mValues.getMinU());
		traces[2] = new TraceControl(pnl, mSeriesUnits[2], strFormat[2], mSeriesDefaultColor[2], mSeriesNames[2], mPosition, mValues.getTime(), mValues.getMaxU());
		traces[3] = new TraceControl(pnl, mSeriesUnits[3], strFormat[3], mSeriesDefaultColor[3], mSeriesNames[3], mPosition, mValues.getTime(), mValues.getAverageT());
		traces[4] = new TraceControl(pnl, mSeriesUnits[4], strFormat[4], mSeriesDefaultColor[4], mSeriesNames[4], mPosition, mValues.getTime(), mValues.getMinT());
		traces[5] = new TraceControl(pnl, mSeriesUnits[5], strFormat[5], mSeriesDefaultColor[5], mSeriesNames[5], mPosition, mValues.getTime(), mValues.getMaxT());
		traces[6] = new TraceControl(pnl, mSeriesUnits[6], strFormat[6], mSeriesDefaultColor[6], mSeriesNames[6], mPosition, mValues.getTime(), mValues.getRi());
		
		return traces;
	}

public void loadData(Rtc rtcFrom, Rtc rtcTo, ILoadData loadingListener, DatabaseConnector.DataSelector ds)
{
	// Without a database it returns at once and leaves mValues as it was.
	if(mDb == null)
	{
		return;
	}
	try
	{
		// The listener is optional; it is told about the load before the query starts, with a
		// label such as "DAM #1.3".
		if(loadingListener != null)
		{
			loadingListener.onLoadingData("DAM #"+ (mStringIndex+1) + "." + mStringPosition);
		}
		// If the query throws, mValues is replaced with an empty set, so the traces built next
		// show no data.
		mValues = mDbConnector.getDamValues(mDb, mDamIndex, rtcFrom, rtcTo, ds);
	} 
	catch (SQLException e)
	{
		mValues = new DatabaseConnector.DamValues();
		e.printStackTrace();
	}
}
       
     
     public int getDamIndex() 
     {
    	 return mDamIndex;
     }
     
     public String getPosition()
     {
    	 return mPosition;
     }

	/**
	 * Clears all four panels and the values, but keeps the TraceControl objects and empties each
	 * one's data instead of discarding it.
	 */
	public void resetData()
	{
		mPnlSelectTraces.removeAll();
		mPnlCursorTraces.removeAll();
		mPnlDamSelectTraces.removeAll();
		mPnlDamCursorTraces.removeAll();
		mValues = new DatabaseConnector.DamValues();
		// The null check covers the state left by reset().
		if(mTraceControls != null)
		{
			for(TraceControl current : mTraceControls)
			{
				current.resetData();
			}
		}
	}

	public TraceControl[] getTraceControls()
	{
		return mTraceControls;
	}
	
	public TraceControlView[] getTraceControlsView()
	{
		return mTraceControlsView;
	}
	
	public TraceCursorView[] getTraceCursorView()
	{
		return mTraceCursorView;
	}
	
	public void showHideTraces()
	{
		// Selects each view whose name contains "average" or "Ri", matched case-sensitively. With
		// the current names these are U average, T average and Ri. The array is empty before the
		// first populate and null after reset().
		for(TraceControlView current : mTraceControlsView)
    	{
			current.setSelected(current.getTraceName().contains("average") || current.getTraceName().contains("Ri"));
    	}
	}
	
	@Override
	public String toString()
	{
		long serialNumber = mDb.getCfg().getDams()[mDamIndex].getUid();
		String serial;
		
		// A uid of zero is shown as "NO DAM" instead of a serial.
		if (serialNumber == 0L)
		{
			serial = "NO DAM";
		} 
		else
		{
			// Eight uppercase hex digits, zero-padded: a uid of 255 gives "000000FF".
			serial = String.format("%08X", serialNumber);
		}

		// With string index 0, position 3 and uid 255 the text is "Bat #1.3 [000000FF]", passed to
		// DataConvert together with the battery icon path.
		return DataConvert.getHtmlIconWithTextOrizontal(Icons.PATH_BAT_B, String.format("Bat #%d.%d [%s]",  mStringIndex+1, mStringPosition, serial));
	}
}
