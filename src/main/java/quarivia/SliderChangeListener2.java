package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards slider change events to QuariVia.jSlider2_stateChanged and keeps no state of its own.
 */
class SliderChangeListener2 implements ChangeListener {
    private QuariVia adaptee;

    SliderChangeListener2(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
        adaptee.jSlider2_stateChanged(e);
    }
}
