package com.ixnorel.common.lib;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;

/**
 * JTable whose cells may hold Swing components (buttons, labels, text fields, spinners, combo
 * boxes, panels...) as their values.
 * 
 * For the Object column class (the class of every column of a DefaultTableModel):
 * <ul>
 * <li>the renderer paints a component value itself, any other value as a plain text cell;</li>
 * <li>the editor edits a component value in place: the component itself is put in the cell, so
 * the mouse press / release and the keys reach it (a button fires its action listeners, a text
 * field or a spinner takes the typing). A button cell stops editing after its action. Other
 * values get a text field editor (double click). The model must tell which cells are editable.</li>
 * </ul>
 * The model keeps the component: the component is not written back to the model when editing
 * stops, so rows replaced or removed meanwhile are left alone. A caller that changes a cell
 * component (text, enabled state) fires the table model update to get it repainted.
 */
public class JTableWithComponentCells extends JTable {

	private static final long serialVersionUID = -6300733245389315240L;

	/** Tooltip of each column, by model index (null: none). */
	private String[] mHeaderTooltips;

	public JTableWithComponentCells() {
		super();
		setDefaultRenderer(Object.class, new ComponentCellRenderer());
		setDefaultEditor(Object.class, new ComponentCellEditor());
	}

	/**
	 * Set the tooltips shown over the column headers.
	 * 
	 * @param tooltips	one tooltip per column, by model column index (null for none)
	 */
	public void setHeaderTooltip(String[] tooltips) {
		mHeaderTooltips = tooltips;
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		// Called from the JTable constructor: mHeaderTooltips is read only when a tooltip is asked.
		return new JTableHeader(columnModel) {
			private static final long serialVersionUID = 1L;

			@Override
			public String getToolTipText(MouseEvent e) {
				String[] tooltips = mHeaderTooltips;
				int viewColumn = columnAtPoint(e.getPoint());
				if (tooltips != null && viewColumn >= 0) {
					int modelColumn = getColumnModel().getColumn(viewColumn).getModelIndex();
					if (modelColumn < tooltips.length) {
						return tooltips[modelColumn];
					}
				}
				return super.getToolTipText(e);
			}
		};
	}

	/**
	 * The edited value is the component the model already holds: it is not written back (the row
	 * may have been replaced or removed while editing), the editor is only removed.
	 */
	@Override
	public void editingStopped(ChangeEvent e) {
		TableCellEditor editor = getCellEditor();
		if (editor != null && editor.getCellEditorValue() instanceof Component) {
			removeEditor();
			return;
		}
		super.editingStopped(e);
	}

	//======  R E N D E R E R  =======

	/**
	 * Paints a component value itself; any other value as the default text cell.
	 */
	private static class ComponentCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			if (value instanceof Component) {
				return (Component) value;
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	//======  E D I T O R  =======

	/**
	 * Edits a component value in place, any other value with a text field.
	 */
	private class ComponentCellEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = 1L;

		/** Edited component, null when the text editor is in use. */
		private Component mComponent;

		/** Editor of the values that are not components. */
		private final DefaultCellEditor mTextEditor = new DefaultCellEditor(new JTextField());

		/** Stops the editing of a button cell once its action has run. */
		private final ActionListener mStopOnAction = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Later, so that the caller's listeners see the cell still being edited.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (isEditing() && getEditorComponent() == e.getSource()) {
							getCellEditor().stopCellEditing();
						}
					}
				});
			}
		};

		ComponentCellEditor() {
			// The text field ends its edit by itself (Enter): forward it to the table.
			mTextEditor.addCellEditorListener(new CellEditorListener() {
				@Override
				public void editingStopped(ChangeEvent e) {
					fireEditingStopped();
				}

				@Override
				public void editingCanceled(ChangeEvent e) {
					fireEditingCanceled();
				}
			});
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			release();
			mComponent = null;
			if (value instanceof Component) {
				mComponent = (Component) value;
				if (mComponent instanceof AbstractButton) {
					((AbstractButton) mComponent).addActionListener(mStopOnAction);
				}
				return mComponent;
			}
			return mTextEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
		}

		@Override
		public Object getCellEditorValue() {
			if (mComponent != null) {
				return mComponent;
			}
			return mTextEditor.getCellEditorValue();
		}

		/**
		 * A click on a component cell starts editing at once (so the click reaches the
		 * component); other cells need a double click.
		 */
		@Override
		public boolean isCellEditable(EventObject e) {
			if (e instanceof MouseEvent) {
				MouseEvent me = (MouseEvent) e;
				int row = rowAtPoint(me.getPoint());
				int column = columnAtPoint(me.getPoint());
				if (row >= 0 && column >= 0 && getValueAt(row, column) instanceof Component) {
					return true;
				}
				return me.getClickCount() >= 2;
			}
			return true;
		}

		@Override
		public boolean stopCellEditing() {
			if (mComponent == null) {
				// Fires editingStopped through the forwarding listener
				return mTextEditor.stopCellEditing();
			}
			release();
			fireEditingStopped();
			return true;
		}

		@Override
		public void cancelCellEditing() {
			if (mComponent == null) {
				mTextEditor.cancelCellEditing();
				return;
			}
			release();
			fireEditingCanceled();
		}

		/**
		 * Forget the previous edited button: the stop listener is removed and its rollover look
		 * reset (the mouse exit is not delivered once the button is a renderer again).
		 */
		private void release() {
			if (mComponent instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) mComponent;
				button.removeActionListener(mStopOnAction);
				button.getModel().setRollover(false);
			}
		}
	}
}
