/*
 * Passes every ActionEvent from its source on to the QuariVia instance given at construction and
 * keeps no other state.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button29ActionListener implements ActionListener {
    private QuariVia adaptee;
    Button29ActionListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    /**
     * Forwards action events to QuariVia.jButton29_actionPerformed.
     */
    public void actionPerformed(ActionEvent e) {
        adaptee.jButton29_actionPerformed(e);
    }
}
