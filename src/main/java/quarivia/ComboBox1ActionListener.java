package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards combo box selections to the matching QuariVia handler method.
 */
class ComboBox1ActionListener implements ActionListener {

	private QuariVia adaptee;

	ComboBox1ActionListener(QuariVia adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jComboBox1_actionPerformed(e);
	}

}
