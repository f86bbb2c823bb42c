package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to the QuariVia handler so the form keeps its logic in one class.
 */
class Button9ActionListener implements ActionListener {

	private QuariVia adaptee;

	Button9ActionListener(QuariVia adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButton9_actionPerformed(e);
	}

}
