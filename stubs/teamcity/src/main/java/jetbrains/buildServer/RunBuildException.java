// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer;

public class RunBuildException extends Exception {
  public RunBuildException(String message) {
    super(message);
  }

  public RunBuildException(String message, Throwable cause) {
    super(message, cause);
  }
}
