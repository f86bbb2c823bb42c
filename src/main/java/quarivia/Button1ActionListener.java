package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to QuariVia.jButton1_actionPerformed and keeps no state of its own.
 */
class Button1ActionListener implements ActionListener {
    private QuariVia adaptee;

    Button1ActionListener(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.jButton1_actionPerformed(e);
    }
}
