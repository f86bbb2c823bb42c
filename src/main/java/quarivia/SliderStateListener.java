package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards slider change events to QuariVia.sliderStateChanged and keeps no state of its own.
 */
class SliderStateListener implements ChangeListener {
    private QuariVia adaptee;

    SliderStateListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
        adaptee.sliderStateChanged(e);
    }
}
