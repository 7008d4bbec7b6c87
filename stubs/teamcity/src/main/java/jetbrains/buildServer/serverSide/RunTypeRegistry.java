// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.serverSide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RunTypeRegistry {
  private final List<RunType> runTypes = new ArrayList<>();

  public void registerRunType(RunType runType) {
    runTypes.add(runType);
  }

  public Collection<RunType> getRegisteredRunTypes() {
    return runTypes;
  }
}
