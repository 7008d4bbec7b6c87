// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.agent;

import java.io.PrintStream;

/** The build log, written to the given stream. */
public class BuildProgressLogger {
  private final PrintStream out;

  public BuildProgressLogger(PrintStream out) {
    this.out = out;
  }

  public void message(String message) {
    out.println(message);
  }

  public void warning(String message) {
    out.println("[warning] " + message);
  }

  public void error(String message) {
    out.println("[error] " + message);
  }
}
