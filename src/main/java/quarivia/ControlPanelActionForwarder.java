package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes action events to QuariVia.onAction and keeps a reference to the window.
 */
class ControlPanelActionForwarder
  implements ActionListener
{
  private QuariVia target;
  
  ControlPanelActionForwarder(QuariVia target)
  {
    this.target = target;
  }
  
  public void actionPerformed(ActionEvent event)
  {
    target.onAction(event);
  }
}
