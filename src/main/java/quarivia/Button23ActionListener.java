package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to QuariVia.jButton23_actionPerformed and keeps no state of its own.
 */
class Button23ActionListener implements ActionListener {
    private QuariVia adaptee;

    Button23ActionListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.jButton23_actionPerformed(e);
    }
}
