/*
 * Passes only the about-to-show notification of a popup menu to QuariVia; the hide and cancel
 * events are accepted and ignored.
 */
package quarivia;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupMenuListenerAdapter implements PopupMenuListener {
    private QuariVia adaptee;
    PopupMenuListenerAdapter(QuariVia adaptee) {
        this.adaptee = adaptee;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        adaptee.onPopupMenuWillBecomeVisible(e);
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
