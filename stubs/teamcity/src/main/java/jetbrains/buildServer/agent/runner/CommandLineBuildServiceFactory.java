// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.agent.runner;

import jetbrains.buildServer.agent.AgentBuildRunnerInfo;

public interface CommandLineBuildServiceFactory {
  CommandLineBuildService createService();

  AgentBuildRunnerInfo getBuildRunnerInfo();
}
