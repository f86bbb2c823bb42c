package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to QuariVia.jButton4_actionPerformed and keeps no state of its own.
 */
class Button4ActionListener implements ActionListener {
    private QuariVia adaptee;

    Button4ActionListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.jButton4_actionPerformed(e);
    }
}
