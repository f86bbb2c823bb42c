/*
 * Relays property-change notifications to QuariVia without checking the property name, so its
 * handler sees every change on whatever bean registered this listener.
 */
package quarivia;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SliderChangeListener implements PropertyChangeListener {
    private QuariVia adaptee;
    SliderChangeListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }
    /**
     * Forwards every property change event to QuariVia.jSlider1_propertyChange.
     */
    public void propertyChange(PropertyChangeEvent e) {
        adaptee.jSlider1_propertyChange(e);
    }
}
