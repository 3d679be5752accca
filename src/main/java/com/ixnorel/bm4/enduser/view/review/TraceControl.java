package com.ixnorel.bm4.enduser.view.review;

import com.ixnorel.common.lib.DlgColorPicker;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeriesCollection;

/** Controllo per tracciare il valore di un canale sul grafico */
public class TraceControl {
	/** checkbox di visibilit&agrave; traccia */
	private JCheckBox mCheckBox;
	/** bottone per impostare il colore della traccia */
	private JButton mBtnColorChooser;
	/** etichetta con il nome della traccia */
	private JLabel mLabelName;
	/** etichetta per mostrare il valore a l corrente posizione del cursore */
	private JLabel mLabelValueAtCursor;
	/** formato del valore a cursore */
	private String mValueFormat;
	/** collezione di dati dei canali */
	private TimeSeriesCollection mSeriesCollection;

	/** dati del singolo canale */
	private FastTimeSeries mSerie;
	/** renderer dei canali. Consente di impostare il colore */
	private XYLineAndShapeRenderer mRender;

	/** asse y del canale in elaborazione */
	private NumberAxis mAxis;

	/** colore della traccia */
	private Color mColor;

	/** funzioni di call back per la popup menu opzionale */
	interface ITraceControlPopuMenu {
		/** Chiamato quando &egrave; stata selezionata la voce di menu "Select all" */
		void onSelectAllClick();

		/** Chiamato quando &egrave; stata selezionata la voce di menu "Deselect all" */
		void onDeselectAllClick();

	}

	/**
	 * Costruttore TraceControl
	 * @param name nome della traccia
	 * @param render oggetto grafico renderer dei canali
	 * @param seriesCollection collezione delle variabili
	 * @param axis asse delle y
	 * @param valueFormat formattare per il valore a cursore. Example "%2.4f"
	 * @param series dataset della singola serie
	 * @param color colore della traccia
	 */
	public TraceControl(String name, XYLineAndShapeRenderer render,
			TimeSeriesCollection seriesCollection, NumberAxis axis,
			String valueFormat, FastTimeSeries series, Color color) {

		// Every instance adds itself to a static list, and that list keeps it reachable until
		// reset() clears it. reset() clears the list even for instances that are no longer used.
		sInstances.add(this);

		mCheckBox = new JCheckBox(name);
		mCheckBox.setFont(new Font("SansSerif", Font.ITALIC, 12));

		mBtnColorChooser = new JButton("");
		mBtnColorChooser.setBackground(color);
		mBtnColorChooser.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onBtnColorChooserClick();
			}
		});

		mLabelName = new JLabel(name + ":");
		mLabelName.setFont(new Font("SansSerif", Font.ITALIC, 12));

		mLabelValueAtCursor = new JLabel("...");
		mLabelValueAtCursor.setFont(new Font("SansSerif", Font.BOLD, 12));

		mValueFormat = valueFormat;

		mRender = render;
		mSeriesCollection = seriesCollection;
		mAxis = axis;
		mSerie = series;
		mColor = color;
	}

	/** Cancella la reference dei componenti dell'oggetto */
	public void clearComponents() {
		if (mCheckBox == null) {
			return;
		}
		// The popup menu is detached first because its items hold the listener passed to
		// getTracePanel.
		mCheckBox.setComponentPopupMenu(null);

		mCheckBox = null;
		mBtnColorChooser = null;
		mLabelName = null;
		mLabelValueAtCursor = null;
		mValueFormat = null;

		mSeriesCollection = null;
		mSerie = null;
		mRender = null;
		mAxis = null;
		mColor = null;
		mSeriesCollection = null;
	}

	/** Reset static data. Clear all object even not released by GC @see clearComponents() */
	public static void reset() {
		// After this, every field of a cleared instance is null. Most methods then throw
		// NullPointerException.
		for (TraceControl instance : sInstances) {
			instance.clearComponents();
		}

		sInstances.clear();
	}

	/** Visualizza la finestra di dialog per la selezione colore */
	private void onBtnColorChooserClick() {
		Color color = DlgColorPicker.showDialog(mColor);
		// A null result from the picker leaves both mColor and the trace unchanged.
		if (color == null) {
			return;
		}

		mColor = color;
		setTraceColor(mColor);
	}

	/**
	 * Restituisce il riferimento alla checkbox per la visibilita' della traccia
	 * 
	 * @return the check box
	 */
	public JCheckBox getCheckBox() {
		return mCheckBox;
	}

	/**
	 * Restituisce il riferimento al pulsante del dialog colore
	 * 
	 * @return the button color chooser
	 */
	public JButton getButtonColorChooser() {
		return mBtnColorChooser;
	}

	/**
	 * Restituisce il pannlo con i controlli della traccia
	 * 
	 * @return the trace panel
	 */
	public JPanel getTracePanel() {
		JPanel pnl = new JPanel();
		// This drops any popup set by an earlier call. getTracePanel(listener) attaches a new one
		// after this returns.
		mCheckBox.setComponentPopupMenu(null);

		GridBagLayout gbl = new GridBagLayout();
		gbl.columnWidths = new int[3];
		gbl.rowHeights = new int[1];
		// Of the three columns, only the third, which is left empty here, takes extra width. The
		// button and checkbox keep their preferred size.
		gbl.columnWeights = new double[] { 0.0, 0.0, 1.0 };
		gbl.rowWeights = new double[] { 0.0 };
		pnl.setLayout(gbl);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridy = 0;
		pnl.add(mBtnColorChooser, gbc);

		gbc.gridx = 1;
		pnl.add(mCheckBox, gbc);

		// Toggling the box calls showHideSerie, which removes the series and adds it back.
		mCheckBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent e) {
				showHideSerie();
			}
		});

		// aggiungere eventuale label al pannello
		return pnl;
	}

	/**
	 * Restituisce il pannlo con i controlli della traccia e la popup menu
	 * contestuale
	 * 
	 * @param listener
	 *            the listener
	 * @return the trace panel
	 */
	public JPanel getTracePanel(final ITraceControlPopuMenu listener) {
		JPanel pnl = getTracePanel();
		if (listener != null) {

			mCheckBox.setComponentPopupMenu(getPopupMenu(listener));
		}

		return pnl;
	}

	/**
	 * Restituisce la popup menu contestuale per la traccia
	 * 
	 * @param listener
	 *            ITraceControlPoupMenu
	 * @return popup menu
	 */
	private JPopupMenu getPopupMenu(final ITraceControlPopuMenu listener) {
		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem menuItem = null;

		menuItem = new JMenuItem("<html>Select all <i>"
				+ mCheckBox.getText() + "</i></html>");
		menuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				listener.onSelectAllClick();
			}
		});

		popupMenu.add(menuItem);

		menuItem = new JMenuItem("<html>Deselect all <i>"
				+ mCheckBox.getText() + "</i></html>");
		menuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				listener.onDeselectAllClick();
			}
		});

		popupMenu.add(menuItem);

		return popupMenu;
	}

	/**
	 * Restituisce la label con il nome della traccia
	 * 
	 * @return the label name
	 */
	public JLabel getLabelName() {
		return mLabelName;
	}

	/**
	 * Restituisce la label con il valore della traccia alla posizione corrente
	 * del cursore
	 * 
	 * @return the label value at cursor
	 */
	public JLabel getLabelValueAtCursor() {
		return mLabelValueAtCursor;
	}

	/**
	 * imposta il colore della traccia
	 * 
	 * @param color
	 *            colore traccia
	 */
	public void setTraceColor(Color color) {
		mBtnColorChooser.setBackground(color);

		// indexOf gives -1 while the series is hidden. In that case only the button colour
		// changes, and mColor is applied to the renderer at the next show.
		int idx = mSeriesCollection.getSeries().indexOf(mSerie);
		if (idx < 0) {
			return;
		}
		mRender.setSeriesPaint(idx, color);
	}

	/**
	 * Imposta il simbolo dei punti della traccia
	 * 
	 * @param shape
	 *            stile simboli
	 */
	public void setTraceShapes(Shape shape) {
		int idx = mSeriesCollection.getSeries().indexOf(mSerie);
		if (idx < 0) {
			return;
		}
		mRender.setSeriesShape(idx, shape);
	}

	/** Nasconde la traccia */
	public void hideSerie() {
		mSeriesCollection.removeSeries(mSerie);
	}

	/** Mostra /nasconde la traccia a seconda del sel dela check-box */
	public void showHideSerie() {
		// Removing first means addSeries never sees the series already present. The series comes
		// back only if the box is checked and it holds data, so an empty series stays hidden.
		mSeriesCollection.removeSeries(mSerie);

		if ((mCheckBox.isSelected() == true) && (mSerie.isEmpty() == false)) {
			mSeriesCollection.addSeries(mSerie);
			// Paint and shape are set by series index, which exists only once the series is back
			// in the collection. That index shifts whenever another series is removed, so both are
			// applied again on every show.
			setTraceColor(mColor);
			setTraceShapes(new Rectangle2D.Double(-2, -2, 4, 4));
		}

		// The axis stays visible while any series is in the shared collection, including series
		// added by other TraceControl instances.
		mAxis.setVisible(mSeriesCollection.getSeriesCount() > 0);
	}

	/**
	 * Setta la posizione del cursore
	 * 
	 * @param second
	 *            the new cursor position
	 */
	public void setCursorPosition(Second second) {
		if (mSerie.getItemCount() < 0) {
			return;
		}
		// If no item exists at that second, the label keeps its previous text.
		int index = mSerie.getIndex(second);
		if (index >= 0) {
			// With format "%2.4f" and value 3.14159, the label shows "3.1416".
			mLabelValueAtCursor.setText(String.format(mValueFormat,
					mSerie.getValue(index)));
		}

	}

	/**
	 * Restituisce il valore del canale in un istante di tempo
	 * 
	 * @param second
	 *            secondo di interesse
	 * @return il valore
	 */
	public Number getValue(Second second) {
		return mSerie.getValue(second);
	}

	/** lista di tutti i Trace control allocati */
	private static List<TraceControl> sInstances = new ArrayList<TraceControl>();
}
