package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes action events to QuariVia.onSecondaryAction and keeps a reference to the window.
 */
class MainPanelSecondaryActionForwarder
  implements ActionListener
{
  private QuariVia target;
  
  MainPanelSecondaryActionForwarder(QuariVia target)
  {
    this.target = target;
  }
  
  public void actionPerformed(ActionEvent event)
  {
    target.onSecondaryAction(event);
  }
}
