// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.agent;

public interface AgentBuildRunnerInfo {
  String getType();

  boolean canRun(BuildAgentConfiguration agentConfiguration);
}
