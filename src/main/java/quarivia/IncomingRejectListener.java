/*
 * Adapter for the reject button: the dialog passed at construction gets every ActionEvent
 * unchanged, so its onReject decides what rejecting does.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks of the reject button to IncomingCallDialog.onReject.
 */
class IncomingRejectListener implements ActionListener {
    /**
     * Set only by the constructor; each button click is sent to this same dialog.
     */
    private IncomingCallDialog adaptee;

    IncomingRejectListener(IncomingCallDialog adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.onReject(e);
    }
}
