// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.serverSide;

import java.util.Collection;
import java.util.Map;

public interface PropertiesProcessor {
  Collection<InvalidProperty> process(Map<String, String> properties);
}
