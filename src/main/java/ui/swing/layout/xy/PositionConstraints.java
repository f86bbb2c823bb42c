package ui.swing.layout.xy;

/**
 * Where PositionLayout puts one component: its top left corner and size in pixels. A width or
 * height of -1 takes the component's preferred width or height.
 */
public class PositionConstraints
{
	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * No checks are made here. Later, only -1 is swapped for the preferred size; other values,
	 * even negative ones, are used as given.
	 */
	public PositionConstraints(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
