/**
 * A widget laid out in a box: ItemList, ScrollableMenu and TextPanel
 */
public interface Sized {
	/** The selected index (-1 when nothing can be selected) */
	public int getSelectedIndex();
	
	/** Sets the box size and recomputes rows and scrolling */
	public void layout(int width, int height);
	
	/**
	 * Sets the top-left corner the widget draws from.
	 */
	public void setPosition(int x, int y);
}
