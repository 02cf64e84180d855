/*
 * Holds string keys for a widget's cell-width and cell-height counts.
 */
package net.daum.android.solcalendar.appwidget;

public final class CustomAppWidgetInfo {
	public static final String NUM_CELL_WIDTH = "num_cell_width";
	public static final String NUM_CELL_HEIGHT = "num_cell_height";

}
