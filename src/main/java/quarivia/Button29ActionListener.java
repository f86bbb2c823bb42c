package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button29ActionListener implements ActionListener {
    private QuariviaMain adaptee;
    Button29ActionListener(QuariviaMain adaptee) {
        this.adaptee = adaptee;
    }

    /**
     * Forwards action events to QuariviaMain.jButton29_actionPerformed.
     */
    public void actionPerformed(ActionEvent e) {
        adaptee.jButton29_actionPerformed(e);
    }
}
