// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.agent.runner;

import java.util.List;

public class ProgramCommandLine {
  private final String executablePath;
  private final List<String> arguments;

  public ProgramCommandLine(String executablePath, List<String> arguments) {
    this.executablePath = executablePath;
    this.arguments = arguments;
  }

  public String getExecutablePath() {
    return executablePath;
  }

  public List<String> getArguments() {
    return arguments;
  }
}
