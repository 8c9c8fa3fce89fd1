package dalvaRex;

import ij.gui.Roi;

/**
 * A source of partition ROIs with names, such as a ROI manager window. The program holds one only
 * through this type; nothing creates one.
 */
interface Monitor {
	boolean isAvailable();
	boolean hasNames();
	String getName(int index);
	boolean isUpdated();
	void refresh(boolean repaint);
	Roi[] getRoisAsArray();
	int getX();
	int getY();
	int getWidth();
	int getHeight();
}
