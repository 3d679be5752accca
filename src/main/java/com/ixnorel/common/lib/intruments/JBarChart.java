/*
 * Draws a vertical bar chart on top of the JChart base. Each paint first recomputes mYmin and
 * mYmax from the bar values, then calls calculateLimits to fix the drawing area and vertical
 * scale, and only then paints background, scale, bars and title. drawBars stores each bar's pixel
 * rectangle on its ChartBar, and the mouse-motion listener hit-tests those rectangles to show the
 * bar name as a tooltip, so tooltips follow the last paint. Bars without their own color use a
 * shared color that a context-menu entry lets the user change.
 */
package com.ixnorel.common.lib.intruments;

import com.ixnorel.common.lib.DlgColorPicker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.ToolTipManager;

public class JBarChart extends JChart {
	/**
	 * One bar: its value, its tooltip name, an optional own color, and the rectangle last drawn
	 * for it.
	 */
	public static class ChartBar {
		double mValue;
		String mName;
		Rectangle	mRectangle;
		Color mColor = null;
		
		public ChartBar(String name, double height, Color color) {
			mName = name;
			mValue = height;
			mColor = color;
		}
		
		public double getValue() {
			return mValue;
		}
		public void setValue(double value) {
			this.mValue = value;
		}
		public String getName() {
			return mName;
		}
		public void setName(String name) {
			this.mName = name;
		}
		
		public void setRectangle(Rectangle rect) {
			mRectangle = rect;
		}
		
		public Rectangle getRectangle() {
			return mRectangle;
		}
		
		public Color getColor() {
			return mColor;
		}
	}
	
	CopyOnWriteArrayList<ChartBar> mBars = new CopyOnWriteArrayList<ChartBar>();
	
	private Color mColorBars = Color.BLUE;
	
	public JBarChart() {
		//  Set tool tip management
		addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent e) {
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				// Rectangles are only set by drawBars, so bars not painted yet never produce a
				// tooltip.
				if (mBars == null)
					return;
				
				boolean isTooltip = false;
				for (ChartBar bar : mBars) {
					Rectangle rect = bar.getRectangle();
					if ((bar != null) && (rect != null)) {
						if (rect.contains(e.getPoint())) {
							setToolTipText(bar.getName());
							// The delay is set on the shared ToolTipManager, so it applies to
							// every component in the application, not just this chart.
							ToolTipManager.sharedInstance().setInitialDelay(100);
							isTooltip = true;
							break;
						}
					}
				}
				// Clears the tooltip when the pointer leaves every bar, otherwise the last name
				// would stay shown.
				if (!isTooltip)
					setToolTipText(null);
			}
		
		});
		
		//----------------------------------------------------
		// Add a bars color change entry to the context menu.
		//----------------------------------------------------
		JMenuItem changeBarsColor = new JMenuItem("Set bars color");
		changeBarsColor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onChangeBarsColorClick();
			}
		});
		mPopupMenu.add(changeBarsColor);
	}
	
	private void onChangeBarsColorClick() {
		// A null result means the dialog gave no color, so the current bar color is kept.
		Color color = DlgColorPicker.showDialog(mColorBars);
		if (color == null) {
			return;
		}
		
		mColorBars = color;
		invalidate();
		repaint();
	}
	
	/**
	 * The given list is kept as is, so later changes to it show on the next repaint.
	 */
	public void setBars(CopyOnWriteArrayList<ChartBar> bars) {
		mBars = bars;
		invalidate();
		repaint();
	}
	
	//-------------
	// Chart drawing
	//-------------

	@Override
	protected void paintComponent(Graphics g) {
		//  Try to get new minimum and maximum values
		
		if (mBars.size()>0) {
			// Starts from the infinities so the first bar always sets both limits; each limit is
			// padded by a tenth of mMinMaxRoundValue, e.g. values -3 and 5 with the default of 1
			// give -3.1 and 5.1.
			mYmin = Double.POSITIVE_INFINITY;
			mYmax = Double.NEGATIVE_INFINITY;

			for (ChartBar bar : mBars) {
				double value = bar.getValue();
				if (value < mYmin)
					mYmin = value-0.1*mMinMaxRoundValue;
					
				if (value > mYmax)
					mYmax = value+0.1*mMinMaxRoundValue;
			}
		}
		else {
			// With no bars the range collapses to zero, and calculateLimits then places the zero
			// line at the chart bottom.
			mYmin = 0;
			mYmax = 0;			
		}

		//  Calculate drawing area
		calculateLimits();
		
		Graphics2D g2d = (Graphics2D)g;

		drawBackground(g2d);			
		drawScale(g2d);
		
		drawBars(g2d);		
		drawTitle(g2d);		
	}

	//-------------------------------------------------------------
	private void drawBars(Graphics2D g2d) {
		//---------------------
		// Bars drawing
		//---------------------
		if (mBars == null)
			return;
		
		// Splits the width into n+1 slots, floored above one pixel; e.g. a width of 129 with 32
		// bars gives 3.909, floored to 3.
		double xStep = (double)mChartWidth / (double)(mBars.size()+1);
		if (xStep > 1.0)
			xStep = Math.floor(xStep);
		
		// Bars fill 80% of a slot; xGap adds half the leftover slot plus half the unused width,
		// centering the bars: width 2, gap 0.5 + 16.5 = 17.
		int xWidth = (int)(xStep*0.8);
		double xGap = (xStep-xWidth)/2.0+(mChartWidth-mBars.size()*xStep)/2.0;
		
		for (int i=0; i<mBars.size(); i++)
		{
			ChartBar bar = mBars.get(i);
			
			double value = bar.getValue();
			// Clipping to the display range keeps every bar inside the chart area.
			value = adjustValue(value);
			Rectangle rect;
			//-----------------------
			// Draw vertical bar
			//-----------------------
			Color color = bar.getColor();
			if (color == null)
				g2d.setPaint(mColorBars);
			else
				g2d.setPaint(color);			
			int y = getYpos(value);
			int x = (int)((double)mChartLeft+(double)i*xStep+xGap);

			if (mDrawHorizontalAxeOnZero) {
				// A zero line above the chart makes bars hang from the top, one below it makes
				// them rise from the bottom; otherwise they grow from zero, negative bars starting
				// one pixel under the zero line.
				if (mChartZeroPos < mChartTop) {
					rect = new Rectangle(x,mChartTop,xWidth, y-mChartTop);
				}
				else if (mChartZeroPos > mChartBottom) {
					rect = new Rectangle(x,y,xWidth, mChartBottom-y);
				}
				else {					
					if (value >= 0)
						rect = new Rectangle(x,y,xWidth, mChartZeroPos-y);
					else
						rect = new Rectangle(x,mChartZeroPos+1,xWidth, y-mChartZeroPos-1);
				}
			}
			else
				rect = new Rectangle((int)((double)mChartLeft+(double)i*xStep+xGap),y,xWidth, mChartBottom-y);
			// Saved for the tooltip hit test in the mouse-motion listener.
			bar.setRectangle(rect);
			
			g2d.fillRect((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight());
			//---------------------------------------------------
			// Add gradient to bar (black,white,black horizontal)
			//---------------------------------------------------
			LinearGradientPaint gradient = new LinearGradientPaint(
					new Point((int)rect.getX(),0),
					new Point((int)(rect.getX()+rect.getWidth()),0),
					new float[]{0,0.5f,1},
					new Color[]{new Color(0,0,0,128),new Color(255,255,255,128), new Color(0,0,0,160)});
			// A translucent dark-light-dark gradient is painted over the solid fill to give the
			// bar a rounded look.
			g2d.setPaint(gradient);
			g2d.fillRect((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight());			
		}
	}
	
	/**
	 * Demo window with five colored sections and 32 bars valued -20 to 11.
	 */
	public static void main(String args[]) {
        final JFrame frame = new JFrame();

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ColorSection sections[] = new ColorSection[5];
        sections[0] = new ColorSection(Double.NEGATIVE_INFINITY,-10,Color.RED);
        sections[1] = new ColorSection(-10,0.0,Color.YELLOW);
        sections[2] = new ColorSection(0,5,Color.GREEN);
        sections[3] = new ColorSection(5,8,Color.YELLOW);
        sections[4] = new ColorSection(8,Double.POSITIVE_INFINITY,Color.RED);

		JBarChart chart = new JBarChart();
		chart.setSections(sections);
        chart.setMinimumSize(new Dimension(100,100));
        chart.setTitle("Title");
        
		frame.setSize(200, 200);

		frame.add(chart);
		frame.setVisible(true);
		
        CopyOnWriteArrayList<ChartBar> bars = new CopyOnWriteArrayList<>();
        
        for(int i = 0; i< 32; i++) {
        	bars.add(new ChartBar("Value = "+(-20+i),-20+i,null));
        }
		
        chart.setBars(bars);
	}
}
