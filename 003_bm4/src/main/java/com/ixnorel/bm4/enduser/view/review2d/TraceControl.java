/*
 * Pairs one chart trace with the Swing controls that show and recolor it: a color button, a
 * visibility checkbox, a name label and a value-at-cursor label. The constructor builds the
 * widgets and adds the trace to the chart on the given axes. getTracePanel then lays the button
 * and checkbox into a row for a caller to place. Every instance is kept in a static list so reset
 * can release them all at once; after that, the instance holds only nulls and must not be used
 * again.
 */
package com.ixnorel.bm4.enduser.view.review2d;

import com.ixnorel.common.lib.DlgColorPicker;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.axis.AAxis;
import info.monitorenter.gui.chart.traces.Trace2DSimple;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.jfree.data.time.Second;

public class TraceControl
{
    private JCheckBox   mCheckBox;
    private JButton     mBtnColorChooser;
    private JLabel      mLabelName;
    private JLabel      mLabelValueAtCursor;

    private String      mValueFormat;
    private Color       mColor;

    private Chart2D      mChart;
    private Trace2DSimple mTrace;
    private AAxis<?>     mAxisX;
    private AAxis<?>     mAxisY;

    /**
     * Holds every instance built since the last reset, in creation order; only reset removes
     * entries, and it removes all of them together.
     */
    private static List<TraceControl> sInstances = new ArrayList<>();

    public TraceControl(String name, Chart2D chart, Trace2DSimple trace, AAxis<?> axisX, AAxis<?> axisY,  String formatValueAtCursor, Color color)
    {
        sInstances.add(this);
        
        mCheckBox = new JCheckBox(name );
        mCheckBox.setFont(new Font("SansSerif", Font.ITALIC, 12));


        mBtnColorChooser = new JButton("");
        // The button has no text; its background is the only thing it shows, and
        // onBtnColorChooserClick keeps it equal to the chosen trace color.
        mBtnColorChooser.setBackground(color);

        mBtnColorChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                onBtnColorChooserClick();
            }
        });
        
        mLabelName = new JLabel(name+":");
        mLabelName.setFont(new Font("SansSerif", Font.ITALIC, 12));

        mLabelValueAtCursor = new JLabel("...");
        mLabelValueAtCursor.setFont(new Font("SansSerif", Font.BOLD, 12));

        mValueFormat = formatValueAtCursor;
        mChart = chart;
        
        // Constructing a TraceControl already makes the trace part of the chart on this axis pair.
        chart.addTrace(trace, axisX, axisY);
        
        mTrace = trace; 
        mAxisX = axisX;
        mAxisY = axisY;
        
        // mColor seeds the picker dialog, but the trace is not recolored here, so it keeps its
        // existing color until the user picks one.
        mColor = color;   
    }
    
    /**
     * Detaches the popup and drops every reference; the trace stays in the chart. Afterwards any
     * method touching a field throws NullPointerException, so reset is the caller for this.
     */
    public void clearComponents()
    {
        mCheckBox.setComponentPopupMenu(null);
        mCheckBox = null;
        mBtnColorChooser = null;

        
        mLabelName = null;
        mLabelValueAtCursor = null;


        mValueFormat = null;
        mChart = null;
        mTrace = null;
        mAxisX = null;
        mAxisY = null;

        mColor = null;
        
    }
    
    public static void reset()
    {
        for ( TraceControl instance : sInstances)
        {
            instance.clearComponents();
        }
        sInstances.clear();
    }
    
    private void onBtnColorChooserClick()
    {
        // The current color is the dialog's starting choice; a null result leaves mColor, the
        // button and the trace unchanged.
        Color color = DlgColorPicker.showDialog(mColor);
        if ( color == null)  return;
        mColor = color;
        mBtnColorChooser.setBackground(mColor);
        setTraceColor(mColor);
        
    }
    
    public JCheckBox getCheckBox()
    {
        return mCheckBox;
    }
    
    public JButton getButtonColorChooser()
    {
        return mBtnColorChooser;
    }
    
    public JPanel getTracePanel()
    {
        JPanel pnl = new JPanel();
        // Removing any popup first means a plain call leaves the checkbox without a menu, and the
        // listener overload can then attach a fresh one.
        mCheckBox.setComponentPopupMenu(null);
        
        GridBagLayout gbl = new GridBagLayout();
        // One row and three columns, with the button in column 0 and the checkbox in column 1.
        // Only column 2 has weight, so extra width goes to that empty column and both widgets keep
        // their preferred widths at the left.
        gbl.columnWidths = new int[3];
        gbl.rowHeights = new int[1];
        gbl.columnWeights = new double[]{0.0, 0.0, 1.0};
        gbl.rowWeights = new double[]{0.0};
        pnl.setLayout(gbl);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 0;
        pnl.add(mBtnColorChooser, gbc);
        
        gbc.gridx = 1;
        pnl.add(mCheckBox, gbc);
        
        // Each call adds a further listener to the same checkbox, so after two calls one toggle
        // invokes showHideSerie twice.
        mCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                showHideSerie();
            }
        });
        return pnl;
    }
    
    /**
     * With a null listener the checkbox ends up with no menu, because getTracePanel() has just
     * removed it.
     */
    public JPanel getTracePanel(ITraceControlPopuMenu listener)
    {
        JPanel pnl = getTracePanel();
        if ( listener != null )
        {
            mCheckBox.setComponentPopupMenu(getPopupMenu(listener));           
        }
        return pnl;
    }
    
    interface ITraceControlPopuMenu
    {
        public void onSelectAllClick();
        public void onDeselectAllClick();
    }

    private JPopupMenu getPopupMenu(final ITraceControlPopuMenu listener)
    {
        JPopupMenu popupMenu = new JPopupMenu();
        
        // A checkbox named Pressure gives the item Select all Pressure, with the name in italics.
        JMenuItem menuItem = new JMenuItem("<html>Select all <i>"+mCheckBox.getText()+"</i></html>");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                listener.onSelectAllClick();
            }
        });
        popupMenu.add(menuItem);

        menuItem = new JMenuItem("<html>Deselect all <i>"+mCheckBox.getText()+"</i></html>");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                listener.onDeselectAllClick();
            }
        });
        popupMenu.add(menuItem);
        return popupMenu;
    }

    
    
    public JLabel getLabelName()
    {
        return mLabelName;
    }
    
    public JLabel getLabelValueAtCursor()
    {
        return mLabelValueAtCursor;
    }
    
    public void setTraceColor(Color color)
    {
        mTrace.setColor(color);
    }
    
    public void setTraceShapes(Shape shape)
    {
        System.out.println("No implemented");
    }
    
    public void showHideSerie()
    {

    }

    public void setCursorPosition(Second second)
    {
       System.out.println("No implemented");
    }

}
