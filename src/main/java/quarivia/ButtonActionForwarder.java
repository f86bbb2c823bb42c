package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes action events to the jButton22_actionPerformed handler of QuariVia.
 */
class ButtonActionForwarder
  implements ActionListener
{
  private QuariVia target;
  
  ButtonActionForwarder(QuariVia target)
  {
    this.target = target;
  }
  
  public void actionPerformed(ActionEvent event)
  {
    target.jButton22_actionPerformed(event);
  }
}
