package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This listener forwards clicks on button 3 to the panel's handler.
 */
class Button3ActionListener implements ActionListener
{

  private  QuariVia frame;

  /**
   * The panel is kept so that actionPerformed can call back into it.
   */
  Button3ActionListener(QuariVia quarivia_panel)
  {
    this.frame = quarivia_panel;
  }

  public void actionPerformed(ActionEvent e)
  {
    frame.button3_actionPerformed(e);
  }
}
