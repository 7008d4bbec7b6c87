// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.agent;

public class AgentRunningBuild {
  private final BuildAgentConfiguration agentConfiguration;
  private final BuildProgressLogger buildLogger;

  public AgentRunningBuild(BuildAgentConfiguration agentConfiguration, BuildProgressLogger buildLogger) {
    this.agentConfiguration = agentConfiguration;
    this.buildLogger = buildLogger;
  }

  public BuildAgentConfiguration getAgentConfiguration() {
    return agentConfiguration;
  }

  public BuildProgressLogger getBuildLogger() {
    return buildLogger;
  }
}
