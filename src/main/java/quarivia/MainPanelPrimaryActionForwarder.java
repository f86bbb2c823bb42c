package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes action events to QuariVia.onPrimaryAction and keeps a reference to the window.
 */
class MainPanelPrimaryActionForwarder
  implements ActionListener
{
  private QuariVia target;
  
  MainPanelPrimaryActionForwarder(QuariVia target)
  {
    this.target = target;
  }
  
  public void actionPerformed(ActionEvent event)
  {
    target.onPrimaryAction(event);
  }
}
