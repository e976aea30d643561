package com.ca.usm.plugins;

import com.ca.usm.events.InterViewMessenger;
import com.ca.usm.system.ApplicationLifecycleListener;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listener for application lifecycle events for reloading plugin cache when a plugin reload event is
 * triggered in any cluster node.
 *
 */
public class CatalogPluginReloadListener implements MessageListener, ApplicationLifecycleListener {

  private static final Log log = LogFactory.getLog(CatalogPluginReloadListener.class);

  /**
   * Any message on the reload route triggers a local reload. Passing false keeps nodes from
   * rebroadcasting to each other in a loop. Failures are logged and not thrown back to the
   * messaging layer.
   */
  public void onMessage(Message msg) {
    CatalogPluginManager pm = new CatalogPluginManager();
    try {
      pm.reloadPlugins(false);
    } catch (Exception e) {
      log.error("Exception while reloading plugins", e);
    }
  }

  public void applicationStarted() {
    // Registration happens once at startup. applicationDestroyed does not unregister this
    // listener.
    InterViewMessenger.getInstance().addListener(CatalogPluginManager.PLUGIN_RELOAD_ROUTE, this);
  }

  public void applicationDestroyed() {
  }

}
