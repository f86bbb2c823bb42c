/*
 * Forwards each action event it receives to button1_actionPerformed on the QuariVia instance given
 * when the listener is built.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button1Listener implements ActionListener{
        private QuariVia adaptee;

        Button1Listener(QuariVia adaptee){
                this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e){
                adaptee.button1_actionPerformed(e);
        }
}
