package ch.veltavan.server;

/**
 * The states a server can be in; getState() indexes Server.STATES, so the order matters.
 */
public enum ServerState
{
  /**
   * Declaration order fixes getState from 0 to 5; reorder only together with Server.STATES.
   */
  STOPPED,
  STARTING,
  RUNNING,
  STOPPING,
  UNREGISTERED,
  FAILED;

  public int getState()
  {
    return ordinal();
  }
}
