package info.monitorenter.gui.jcomponent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Stands in for the jchart2d class of this name (info.monitorenter.gui.jcomponent.RangeSlider),
 * which no served jchart2d jar holds. Written from its caller (DlgImportData), with only the
 * members it uses.<br>
 * A horizontal JSlider with two thumbs: the lower one is the slider's value, the upper one is
 * value + extent of its model. Both thumbs can be dragged; a click on the track moves the nearer
 * thumb there. Change listeners hear every change of either thumb.
 */
public class RangeSlider extends JSlider {

	private static final long serialVersionUID = 1L;

	/**
	 * Both thumbs start at the ends: lower = min, upper = max.
	 * 
	 * @param min	minimum value
	 * @param max	maximum value
	 */
	public RangeSlider(int min, int max) {
		super(min, max);
		getModel().setRangeProperties(min, max - min, min, max, false);
	}

	@Override
	public void updateUI() {
		setUI(new RangeSliderUI(this));
		updateLabelUIs();
	}

	/**
	 * Move the lower thumb; the upper one stays. The value is kept between the minimum and the
	 * upper value.
	 */
	@Override
	public void setValue(int value) {
		final int oldValue = getValue();
		final int upper = getUpperValue();
		final int newValue = Math.min(Math.max(getMinimum(), value), upper);
		if (newValue == oldValue) {
			return;
		}
		getModel().setRangeProperties(newValue, upper - newValue, getMinimum(), getMaximum(),
				getValueIsAdjusting());
	}

	/**
	 * @return the upper thumb's value
	 */
	public int getUpperValue() {
		return getValue() + getExtent();
	}

	/**
	 * Move the upper thumb; the lower one stays. The value is kept between the lower value and
	 * the maximum.
	 */
	public void setUpperValue(int value) {
		final int lower = getValue();
		final int newUpper = Math.max(Math.min(getMaximum(), value), lower);
		getModel().setRangeProperties(lower, newUpper - lower, getMinimum(), getMaximum(),
				getValueIsAdjusting());
	}

	/**
	 * Slider UI that draws and drags the second thumb.
	 */
	private static class RangeSliderUI extends BasicSliderUI {
		private final RangeSlider mRangeSlider;
		private Rectangle mUpperThumbRect = new Rectangle();

		RangeSliderUI(RangeSlider slider) {
			super(slider);
			mRangeSlider = slider;
		}

		@Override
		protected TrackListener createTrackListener(JSlider slider) {
			return new RangeTrackListener();
		}

		@Override
		protected void calculateThumbSize() {
			super.calculateThumbSize();
			mUpperThumbRect.setSize(thumbRect.width, thumbRect.height);
		}

		@Override
		protected void calculateThumbLocation() {
			super.calculateThumbLocation();
			final int x = xPositionForValue(mRangeSlider.getUpperValue()) - (thumbRect.width / 2);
			mUpperThumbRect.setLocation(x, thumbRect.y);
		}

		@Override
		public void paintTrack(Graphics g) {
			super.paintTrack(g);
			// Fill the selected range between the two thumb centers
			final int x1 = thumbRect.x + thumbRect.width / 2;
			final int x2 = mUpperThumbRect.x + mUpperThumbRect.width / 2;
			final int cy = trackRect.y + trackRect.height / 2;
			final Color color = g.getColor();
			g.setColor(mRangeSlider.isEnabled() ? new Color(0x39, 0x69, 0x8a) : Color.GRAY);
			g.fillRect(Math.min(x1, x2), cy - 2, Math.abs(x2 - x1), 4);
			g.setColor(color);
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			super.paint(g, c);
			// The base class paints the lower thumb at thumbRect: paint the upper one the same way
			final Rectangle lower = new Rectangle(thumbRect);
			thumbRect.setBounds(mUpperThumbRect);
			if (g.getClipBounds() == null || g.getClipBounds().intersects(thumbRect)) {
				paintThumb(g);
			}
			thumbRect.setBounds(lower);
		}

		/**
		 * Drags the thumb that was pressed; a press on the track elsewhere moves the nearer
		 * thumb to that point.
		 */
		private class RangeTrackListener extends TrackListener {
			private boolean mIsUpperDragged;
			/** Both thumbs were under the press: the first drag direction picks one */
			private boolean mIsChoicePending;
			private int mPressX;
			private int mOffset;

			@Override
			public void mousePressed(MouseEvent e) {
				if (!mRangeSlider.isEnabled() || !SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				mRangeSlider.requestFocusInWindow();
				final int x = e.getX();
				final boolean isOnUpper = mUpperThumbRect.contains(x, e.getY());
				final boolean isOnLower = thumbRect.contains(x, e.getY());
				mIsChoicePending = isOnUpper && isOnLower;
				mPressX = x;
				if (isOnUpper) {
					mIsUpperDragged = true;
					mOffset = x - mUpperThumbRect.x;
				} else if (isOnLower) {
					mIsUpperDragged = false;
					mOffset = x - thumbRect.x;
				} else {
					final int value = valueForXPosition(x);
					mIsUpperDragged = Math.abs(value - mRangeSlider.getUpperValue()) < Math
							.abs(value - mRangeSlider.getValue());
					mOffset = mUpperThumbRect.width / 2;
					moveTo(x);
				}
				mRangeSlider.setValueIsAdjusting(true);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (!mRangeSlider.isEnabled() || !mRangeSlider.getValueIsAdjusting()) {
					return;
				}
				if (mIsChoicePending) {
					if (e.getX() == mPressX) {
						return;
					}
					// Right moves the upper thumb, left the lower one
					mIsChoicePending = false;
					mIsUpperDragged = e.getX() > mPressX;
					mOffset = mPressX - (mIsUpperDragged ? mUpperThumbRect.x : thumbRect.x);
				}
				moveTo(e.getX());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (mRangeSlider.getValueIsAdjusting()) {
					mRangeSlider.setValueIsAdjusting(false);
				}
				mRangeSlider.repaint();
			}

			/**
			 * Move the dragged thumb so that its left edge is at x - mOffset.
			 */
			private void moveTo(int x) {
				final int value = valueForXPosition(x - mOffset + thumbRect.width / 2);
				if (mIsUpperDragged) {
					mRangeSlider.setUpperValue(value);
				} else {
					mRangeSlider.setValue(value);
				}
				calculateThumbLocation();
				mRangeSlider.repaint();
			}

			@Override
			public boolean shouldScroll(int direction) {
				return false;
			}
		}
	}
}
