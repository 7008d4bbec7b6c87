// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.agent.runner;

import java.util.List;

import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.BuildProgressLogger;

public abstract class BuildServiceAdapter extends CommandLineBuildService {
  public BuildAgentConfiguration getAgentConfiguration() {
    return getBuild().getAgentConfiguration();
  }

  public BuildProgressLogger getLogger() {
    return getBuild().getBuildLogger();
  }

  public ProgramCommandLine createProgramCommandline(String executable, List<String> arguments) {
    return new ProgramCommandLine(executable, arguments);
  }
}
