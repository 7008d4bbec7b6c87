// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.agent.runner;

import java.util.Map;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentRunningBuild;

/** One build step; the host hands it the build and the runner parameters, then runs its lifecycle in order. */
public abstract class CommandLineBuildService {
  private AgentRunningBuild build;
  private Map<String, String> runnerParameters;

  public void initialize(AgentRunningBuild build, Map<String, String> runnerParameters) {
    this.build = build;
    this.runnerParameters = runnerParameters;
  }

  public void afterInitialized() throws RunBuildException {
  }

  public void beforeProcessStarted() throws RunBuildException {
  }

  public abstract ProgramCommandLine makeProgramCommandLine() throws RunBuildException;

  public void afterProcessFinished() throws RunBuildException {
  }

  public void afterProcessSuccessfullyFinished() throws RunBuildException {
  }

  public TerminationAction interrupt() {
    return TerminationAction.KILL_PROCESS_TREE;
  }

  public AgentRunningBuild getBuild() {
    return build;
  }

  public Map<String, String> getRunnerParameters() {
    return runnerParameters;
  }
}
