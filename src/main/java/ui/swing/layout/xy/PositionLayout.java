/*
 * Gives each component fixed bounds. It reads them from a map that only addLayoutComponent with a
 * PositionConstraints fills, and bounds() resolves -1 sizes to the preferred size.
 * preferredLayoutSize takes the furthest right and bottom edges of the visible components, and the
 * minimum size equals it. layoutContainer shifts every bound by the insets. The maximum size is
 * unbounded, so stretching is left to the parent.
 */
package ui.swing.layout.xy;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Places every component at fixed coordinates given by its PositionConstraints, inside the
 * container's insets. The preferred size reaches the right and bottom edges of the components;
 * setHeight fixes the preferred height instead.
 */
public class PositionLayout implements LayoutManager2
{
	Map<Component, PositionConstraints> constraints = new HashMap<Component, PositionConstraints>();
	int height = -1;

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void addLayoutComponent(Component comp, Object constraint)
	{
		// Other constraint objects are ignored. Adding the same component again replaces its
		// constraints.
		if (constraint instanceof PositionConstraints)
			constraints.put(comp, (PositionConstraints)constraint);
	}

	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
		constraints.remove(comp);
	}

	/** A component added without constraints stays at 0,0 with its preferred size. */
	Rectangle bounds(Component comp)
	{
		PositionConstraints c = constraints.get(comp);
		Dimension pref = comp.getPreferredSize();
		if (c == null)
			return new Rectangle(0, 0, pref.width, pref.height);
		return new Rectangle(c.x, c.y, c.width == -1 ? pref.width : c.width, c.height == -1 ? pref.height : c.height);
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		// Holds the AWT tree lock so the child list and sizes don't change while they are
		// measured.
		synchronized (parent.getTreeLock())
		{
			int w = 0;
			int h = 0;
			for (Component comp : parent.getComponents())
			{
				if (!comp.isVisible())
					continue;
				Rectangle r = bounds(comp);
				// A component at x 10 with width 50 makes the width at least 60, with the insets
				// added afterwards.
				w = Math.max(w, r.x + r.width);
				h = Math.max(h, r.y + r.height);
			}
			// Any non-negative value overrides the measured height; setHeight(-1) returns to
			// measuring.
			if (height >= 0)
				h = height;
			Insets in = parent.getInsets();
			return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
		}
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container target)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public void layoutContainer(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			Insets in = parent.getInsets();
			for (Component comp : parent.getComponents())
			{
				// Invisible components are placed too, though they don't count toward the
				// preferred size.
				Rectangle r = bounds(comp);
				comp.setBounds(r.x + in.left, r.y + in.top, r.width, r.height);
			}
		}
	}

	public float getLayoutAlignmentX(Container target)
	{
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target)
	{
		return 0.5f;
	}

	public void invalidateLayout(Container target)
	{
	}
}
