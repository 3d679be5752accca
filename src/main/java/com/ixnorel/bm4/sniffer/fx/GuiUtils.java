/*
 * JavaFX helpers: autoFitTable sizes table columns from the measured width of header and cell
 * text, expandTreeView opens a whole branch, and runOnGuiThread sends work to the FX application
 * thread. Text is measured with two hidden static Text nodes tagged with table CSS style classes.
 * That shared state is only touched inside the runLater task, so on the FX thread.
 */
package com.ixnorel.bm4.sniffer.fx;

import javafx.scene.control.skin.TableViewSkin;

import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.Control;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.text.Text;

public class GuiUtils
{
	private static final Logger LOGGER = Logger.getLogger("global");
	//
	// Used to computed text sizes
	//
	private static Text sTextFontMeteringTableHeader = new Text();
	private static Text sTextFontMeteringTableCell;
	
	/**
	 * Both metering nodes are shared by every autoFitTable call. They are never added to a scene
	 * and serve only for getLayoutBounds measurements.
	 */
	static
	{
		sTextFontMeteringTableHeader.setVisible(false);
		sTextFontMeteringTableHeader.getStyleClass().add("column-header");
		sTextFontMeteringTableHeader.applyCss();
		
		sTextFontMeteringTableCell = new Text();
		sTextFontMeteringTableCell.setVisible(false);
		sTextFontMeteringTableCell.getStyleClass().add("table-row-cell");
		sTextFontMeteringTableCell.applyCss();
	}

	/**
	 * Work is deferred with Platform.runLater, so this may be called from any thread. If the table
	 * has no skin when the task runs, nothing is resized.
	 */
	public static void autoFitTable(final TableView tableView)
	{
		Platform.runLater(new Runnable()
		{
		    @Override
		   public void run()
		    {	    	 
		         
		        TableViewSkin tableSkin = (TableViewSkin) tableView.getSkin();
		        if (tableSkin== null)
		            return;
		        //
		        // stores the max col sizes
		        //
		        double[] tableSizes = new double[tableView.getColumns().size()];
		        double totalColumnSize = 0;
		 		for (int i = 0; i < tableView.getColumns().size(); ++i)
				{
		        	double maxWidth;
		            TableColumn column = (TableColumn) tableView.getColumns().get(i);
		            //
		            // Consider header width
		            //
		            sTextFontMeteringTableHeader.setText(column.getText());
		            // Each column starts at its header text width plus 10 pixels of padding, so an
		            // empty table still gets header-sized columns.
		            maxWidth = sTextFontMeteringTableHeader.getLayoutBounds().getWidth() + 10;
		 			//
					// Consider cell contents
		 			//
					for (int j = 0; j < tableView.getItems().size(); ++j)
					{
						double width = 0;
						// Note: We need const here for a minimum size
						Object cellData = column.getCellData(j);
						if (cellData != null)
						{
							// Cells holding a Control are sized from its minimum width, raised to
							// at least 100. This also covers a min width left at the computed-size
							// value of -1.
							if (cellData instanceof Control)
							{
								Control control = (Control) cellData;
								width = control.getMinWidth();
								if (width < 100) width = 100;
							}
							else
							{
								try
								{
									sTextFontMeteringTableCell.setText(cellData.toString());
									width = sTextFontMeteringTableCell.getLayoutBounds().getWidth()+10;
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (maxWidth < width) maxWidth = width;
						}
					}
					tableSizes[i] = maxWidth;
					totalColumnSize += maxWidth;
				}
		 		//
		 		// Compute columns expension factor to fill the whole table
		 		//
		 		double tableWidth = tableView.getWidth();
		 		double leftGap = 20;
		 		
		 		// Stretch factor to fill the table minus a 20 pixel gap, never below 1. Columns of
		 		// 100 and 150 in a 520 wide table give (520-20)/250 = 2, so 200 and 300. In a 200
		 		// wide table the ratio 0.72 is clamped to 1 and the widths stay 100 and 150.
		 		double ratio = (tableWidth - leftGap) / totalColumnSize;
				if (ratio < 1) ratio = 1;
		 		
		 		//
		 		// apply column sizes
		 		//
				for (int i = 0; i < tableView.getColumns().size(); ++i)
				{
					TableColumn column = (TableColumn) tableView.getColumns().get(i);
					double width = tableSizes[i] * ratio;
					// Setting pref, min and max to the same value pins the column at that width.
					column.setPrefWidth(width);
					column.setMinWidth(width);
					column.setMaxWidth(width);
				}
		    }
		});
	}
	
	//
	// Full opened all the Tree View
	//
	public static void expandTreeView(TreeItem<?> item)
	{
		// Null and leaf items are ignored. Recursion expands every non-leaf descendant.
		if (item != null && !item.isLeaf())
		{
			item.setExpanded(true);
			for (TreeItem<?> child : item.getChildren())
			{
				expandTreeView(child);
			}
		}
	}

	/**
	 * On the FX thread the runnable finishes before this returns. Elsewhere it is queued and this
	 * returns at once, unless runLater throws IllegalStateException.
	 */
	public static void runOnGuiThread(Runnable runnable)
	{
		if (Platform.isFxApplicationThread())
		{
			runnable.run();
		}
		else
		{
			try
			{
				Platform.runLater(runnable);
			}
			catch (IllegalStateException e)
			{
				/* FX toolkit not available: run directly */
				runnable.run();
			}
		}
	}	
}
