// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.web.openapi;

import org.springframework.web.servlet.mvc.Controller;

public interface WebControllerManager {
  void registerController(String path, Controller controller);
}
