/*
 * Adapter that keeps the dialog's reject logic in one method; each click's event reaches onReject
 * unchanged, on the thread that fires it.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks of the answer button to IncomingCallDialog.onAccept.
 */
class IncomingAnswerListener implements ActionListener {
    /**
     * Set only by the constructor; if it is null, the first click throws a NullPointerException.
     */
    private IncomingCallDialog adaptee;

    IncomingAnswerListener(IncomingCallDialog adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.onAccept(e);
    }
}
