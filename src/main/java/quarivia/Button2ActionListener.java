package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to QuariVia.button2_actionPerformed and keeps no state of its own.
 */
class Button2ActionListener implements ActionListener {
    private QuariVia adaptee;

    Button2ActionListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.button2_actionPerformed(e);
    }
}
