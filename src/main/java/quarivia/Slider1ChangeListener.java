package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards slider changes, including those during dragging, to QuariVia.
 */
class Slider1ChangeListener implements ChangeListener {
	private QuariVia adaptee;

	Slider1ChangeListener(QuariVia adaptee) {
		this.adaptee = adaptee;
	}

	public void stateChanged(ChangeEvent e) {
		adaptee.jSlider1_stateChanged(e);
	}
}
