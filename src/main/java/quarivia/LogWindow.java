/*
 * Builds a separate frame titled "Logs" that shows a read-only text area, black with white text,
 * inside a scroll pane; the area starts with the text "Logs: ".
 */
package quarivia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogWindow extends JFrame{
        BorderLayout borderLayout1 = new BorderLayout();
        JScrollPane jScrollPane1 = new JScrollPane();
        JTextArea jTextArea1 = new JTextArea();

        public LogWindow(){
                try{
                        // A failure while building the layout is only printed to standard error,
                        // so the frame is still created even if it is only partly set up.
                        jbInit();
                }catch(Throwable e){
                        e.printStackTrace();
                }
        }


        private void jbInit() throws Throwable{
                this.getContentPane().setLayout(borderLayout1);
                this.setTitle("Logs");
                jScrollPane1.getViewport().setBackground(Color.pink);
                jScrollPane1.setForeground(Color.orange);
                jScrollPane1.setAutoscrolls(true);
                jScrollPane1.setDoubleBuffered(true);
                jTextArea1.setBackground(Color.black);
                jTextArea1.setForeground(Color.white);
                jTextArea1.setDoubleBuffered(true);
                jTextArea1.setToolTipText("");
                jTextArea1.setCaretColor(Color.white);
                // The area is not editable by the user, so its text changes only through code that
                // uses jTextArea1.
                jTextArea1.setEditable(false);
                jTextArea1.setSelectedTextColor(Color.red);
                jTextArea1.setSelectionColor(SystemColor.inactiveCaptionText);
                this.getContentPane().add(jScrollPane1, BorderLayout.CENTER);
                // The text area becomes the scroll pane's view, so long log text scrolls instead
                // of growing the frame.
                jScrollPane1.getViewport().add(jTextArea1, null);
                jTextArea1.setText("Logs: ");
        }
}
