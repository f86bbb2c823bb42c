/*
 * Passes only the will-become-visible popup event on to ComboTestFrame.onPopupWillBecomeVisible.
 */
package quarivia;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupVisibilityListener implements PopupMenuListener {

    private ComboTestFrame adaptee;

    PopupVisibilityListener(ComboTestFrame adaptee) {
        this.adaptee = adaptee;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        adaptee.onPopupWillBecomeVisible(e);
    }

    /**
     * Hide and cancel events are ignored on purpose, leaving these methods empty.
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
