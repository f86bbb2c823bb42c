package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This listener forwards clicks on button 3 to the window's handler.
 */
class Button3ActionListener implements ActionListener
{

  private  QuariVia frame;

  /**
   * The window is kept so that actionPerformed can call back into it.
   */
  Button3ActionListener(QuariVia frame)
  {
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e)
  {
    frame.button3_actionPerformed(e);
  }
}
