package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Routes change events from a Swing source to QuariVia.onStateChanged.
 */
class MainPanelChangeForwarder
  implements ChangeListener
{
  private QuariVia target;
  
  MainPanelChangeForwarder(QuariVia target)
  {
    this.target = target;
  }
  
  public void stateChanged(ChangeEvent event)
  {
    target.onStateChanged(event);
  }
}
