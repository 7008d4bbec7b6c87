// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.serverSide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.requirements.Requirement;

public abstract class RunType {
  public abstract String getType();

  public abstract String getDisplayName();

  public abstract String getDescription();

  public boolean isSecureParameter(String paramName) {
    return paramName.startsWith("secure:");
  }

  public String describeParameters(Map<String, String> parameters) {
    return "";
  }

  public abstract PropertiesProcessor getRunnerPropertiesProcessor();

  public abstract String getEditRunnerParamsJspFilePath();

  public abstract String getViewRunnerParamsJspFilePath();

  public abstract Map<String, String> getDefaultRunnerProperties();

  public List<Requirement> getRunnerSpecificRequirements(Map<String, String> runParameters) {
    return new ArrayList<>();
  }
}
