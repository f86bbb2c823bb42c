package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to QuariVia.jButton20_actionPerformed and keeps no state of its own.
 */
class Button20ActionListener implements ActionListener {
    private QuariVia adaptee;

    Button20ActionListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.jButton20_actionPerformed(e);
    }
}
