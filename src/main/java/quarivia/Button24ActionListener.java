package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to the QuariVia handler for this button.
 */
class Button24ActionListener implements ActionListener {

	private QuariVia adaptee;

	Button24ActionListener(QuariVia adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButton24_actionPerformed(e);
	}

}
