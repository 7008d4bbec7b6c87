// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.log;

/**
 * TeamCity's server and agent logs, written to standard output and standard error. As in TeamCity,
 * each channel is an instance of a subclass that inherits its log methods.
 */
public final class Loggers {
  public static final Channel SERVER = new Channel("server") {};
  public static final Channel CLIENT = new Channel("agent") {};

  private Loggers() {}

  public static class Channel {
    private final String name;

    Channel(String name) {
      this.name = name;
    }

    public void info(String message) {
      System.out.println("[" + name + "] " + message);
    }

    public void error(String message) {
      System.err.println("[" + name + "] ERROR " + message);
    }

    public void error(Throwable thrown) {
      System.err.println("[" + name + "] ERROR " + thrown);
    }
  }
}
