// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.agent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike TeamCity's BuildAgentConfiguration, an interface the agent implements, this stub is a
 * class filled from its constructor.
 */
public class BuildAgentConfiguration {
  private final File tempDirectory;
  private final File agentPluginsDirectory;
  private final BuildAgentSystemInfo systemInfo;
  private final Map<String, String> configurationParameters = new HashMap<>();

  public BuildAgentConfiguration(File tempDirectory, File agentPluginsDirectory, BuildAgentSystemInfo systemInfo) {
    this.tempDirectory = tempDirectory;
    this.agentPluginsDirectory = agentPluginsDirectory;
    this.systemInfo = systemInfo;
  }

  public File getTempDirectory() {
    return tempDirectory;
  }

  public File getAgentPluginsDirectory() {
    return agentPluginsDirectory;
  }

  public BuildAgentSystemInfo getSystemInfo() {
    return systemInfo;
  }

  public Map<String, String> getConfigurationParameters() {
    return configurationParameters;
  }

  public void addConfigurationParameter(String key, String value) {
    configurationParameters.put(key, value);
  }
}
