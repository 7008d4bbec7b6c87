// Stands in for TeamCity, the host program that loads the plugin and can't be had here. Like
// TeamCity, it creates the plugin's classes from the plugin's own Spring bean files, handing in
// (stand-in) host objects, and then does what TeamCity does with them; nothing more.
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentBuildRunnerInfo;
import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.BuildAgentSystemInfo;
import jetbrains.buildServer.agent.BuildProgressLogger;
import jetbrains.buildServer.agent.runner.CommandLineBuildService;
import jetbrains.buildServer.agent.runner.CommandLineBuildServiceFactory;
import jetbrains.buildServer.agent.runner.ProgramCommandLine;
import jetbrains.buildServer.serverSide.InvalidProperty;
import jetbrains.buildServer.serverSide.RunType;
import jetbrains.buildServer.serverSide.RunTypeRegistry;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.servlet.mvc.Controller;

public final class TeamCityHost {
  public static void main(String[] args) throws Exception {
    String command = args.length > 0 ? args[0] : "";
    if (command.equals("server") && args.length == 3) {
      server(new File(args[1]), Integer.parseInt(args[2]));
    } else if (command.equals("settings")) {
      settings(parameters(args, 1));
    } else if (command.equals("agent") && args.length >= 2) {
      System.exit(agent(new File(args[1]), parameters(args, 2)));
    } else {
      System.err.println("usage: server <plugin root folder> <port> | settings key=value... | agent <agent plugins folder> key=value...");
      System.exit(2);
    }
  }

  /** Creates the beans of a plugin's bean file, constructor-autowired from the given host objects (name, object pairs). */
  private static GenericApplicationContext load(String beanFile, Object... hostObjects) {
    GenericApplicationContext context = new GenericApplicationContext();
    for (int i = 0; i < hostObjects.length; i += 2) {
      context.getBeanFactory().registerSingleton((String) hostObjects[i], hostObjects[i + 1]);
    }
    new XmlBeanDefinitionReader(context).loadBeanDefinitions(new ClassPathResource(beanFile));
    context.refresh();
    return context;
  }

  private static RunType serverPlugin(File pluginRoot, WebControllerManager controllers) {
    RunTypeRegistry registry = new RunTypeRegistry();
    PluginDescriptor descriptor = () -> pluginRoot;
    load("META-INF/build-server-plugin-solstaRunner.xml", "runTypeRegistry", registry, "webControllerManager", controllers,
        "pluginDescriptor", descriptor);
    return registry.getRegisteredRunTypes().iterator().next();
  }

  private static void server(File pluginRoot, int port) throws Exception {
    Map<String, Controller> controllers = new HashMap<>();
    RunType runType = serverPlugin(pluginRoot, controllers::put);
    System.out.println("Run type: " + runType.getType() + " (" + runType.getDisplayName() + "): " + runType.getDescription());
    System.out.println("Pages: " + runType.getEditRunnerParamsJspFilePath() + ", " + runType.getViewRunnerParamsJspFilePath());
    System.out.println("Defaults: " + runType.getDefaultRunnerProperties());
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    server.setHandler(new AbstractHandler() {
      @Override
      public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Controller controller = controllers.get(target);
        if (controller != null) {
          try {
            controller.handleRequest(request, response);
          } catch (Exception e) {
            throw new IOException(e);
          }
          baseRequest.setHandled(true);
        }
      }
    });
    server.start();
    System.out.println("Serving " + controllers.keySet() + " on http://127.0.0.1:" + port + " until stopped");
    server.join();
  }

  private static void settings(Map<String, String> properties) {
    RunType runType = serverPlugin(new File("."), (path, controller) -> { });
    Collection<InvalidProperty> invalid = runType.getRunnerPropertiesProcessor().process(properties);
    for (InvalidProperty property : invalid) {
      System.out.println("Invalid " + property.getPropertyName() + ": " + property.getInvalidReason());
    }
    if (invalid.isEmpty()) {
      System.out.print(runType.describeParameters(properties));
    }
  }

  private static int agent(File agentPlugins, Map<String, String> runnerParameters) throws Exception {
    File work = Files.createTempDirectory("solsta-build").toFile();
    File temp = new File(work, "temp");
    File checkout = new File(work, "work");
    temp.mkdirs();
    checkout.mkdirs();
    BuildAgentConfiguration agent = new BuildAgentConfiguration(temp, agentPlugins, new BuildAgentSystemInfo());
    CommandLineBuildServiceFactory factory = load("META-INF/build-agent-plugin-solstaRunner.xml").getBean(CommandLineBuildServiceFactory.class);
    AgentBuildRunnerInfo runnerInfo = factory.getBuildRunnerInfo();
    boolean canRun = runnerInfo.canRun(agent);
    System.out.println("canRun " + runnerInfo.getType() + ": " + canRun);
    System.out.println("ssn.log: " + agent.getConfigurationParameters().get("ssn.log"));
    if (!canRun) {
      return 1;
    }
    BuildProgressLogger buildLog = new BuildProgressLogger(System.out);
    CommandLineBuildService service = factory.createService();
    service.initialize(new AgentRunningBuild(agent, buildLog), runnerParameters);
    int exitCode;
    try {
      service.afterInitialized();
      service.beforeProcessStarted();
      ProgramCommandLine commandLine = service.makeProgramCommandLine();
      List<String> command = new ArrayList<>();
      command.add(commandLine.getExecutablePath());
      command.addAll(commandLine.getArguments());
      buildLog.message("Starting: " + String.join(" ", command) + " in " + checkout);
      Process process = new ProcessBuilder(command).directory(checkout).redirectErrorStream(true).start();
      try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        for (String line; (line = output.readLine()) != null; ) {
          buildLog.message(line);
        }
      }
      exitCode = process.waitFor();
      service.afterProcessFinished();
      if (exitCode == 0) {
        service.afterProcessSuccessfullyFinished();
      }
    } catch (RunBuildException e) {
      buildLog.error("Build step failed: " + e.getMessage());
      exitCode = 1;
    }
    System.out.println("Exit code: " + exitCode);
    return exitCode;
  }

  private static Map<String, String> parameters(String[] args, int from) {
    Map<String, String> parameters = new HashMap<>();
    for (int i = from; i < args.length; i++) {
      int equals = args[i].indexOf('=');
      parameters.put(args[i].substring(0, Math.max(equals, 0)), args[i].substring(equals + 1));
    }
    return parameters;
  }
}
