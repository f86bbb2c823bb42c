package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to QuariVia.jButton7_actionPerformed and keeps no state of its own.
 */
class Button7ActionListener implements ActionListener {
    private QuariVia adaptee;

    Button7ActionListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.jButton7_actionPerformed(e);
    }
}
