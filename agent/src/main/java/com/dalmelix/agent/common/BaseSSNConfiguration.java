/*
 * Computes the agent-side settings shared by the tool runners: the platform from the agent's
 * system info, the tool executable under the solstaRunner plugin directory, the stage from its
 * manifest, the plugin version and the common runner parameters. Subclasses choose the tool
 * through getTool, which the constructor already calls. They also add tool-specific entries to the
 * JSON document returned by getConfig. setExecPermissions marks the executable runnable on
 * non-Windows platforms, and getSSNLogPath maps the platform to a per-user log file.
 */
package com.dalmelix.agent.common;

import com.dalmelix.common.ManifestAPI;
import com.dalmelix.common.MiniJSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.util.Bitness;

@SuppressWarnings("unused")
public abstract class BaseSSNConfiguration {
    public enum Platform {
        win64,
        mac64,
        macarm64,
        lin64,
        unsupported;

        /**
         * Each constant's extension is its own name, which becomes the platform directory under
         * python, for example "lin64".
         */
        private final String extension;

        private Platform() {
            this.extension = this.name();
        }

        public String getExtension() {
            return this.extension;
        }
    }

    public enum SSNTool {
        release_deploy,
        manifest_promote,
        cleanup,
        manifest
    }

    /**
     * Agent configuration parameter that is checked first for the JVM's CPU architecture when
     * telling ARM Macs from Intel Macs.
     */
    private static final String AGENT_JVM_OS_ARCH = "teamcity.agent.jvm.os.arch";

    /**
     * These paths are computed once, when the class loads, from the agent process's environment
     * and user home.
     */
    private static final String WINDOWS_LOG_PATH = System.getenv("LOCALAPPDATA") + "\\SSN\\agent.log";
    private static final String MAC_LOG_PATH = System.getProperty("user.home") + "/Library/Logs/SSN/agent.log";
    private static final String LINUX_LOG_PATH = System.getProperty("user.home") + "/Logs/SSN/agent.log";

    private final Platform platform;
    private final File basePluginDir;
    private final String execPath;
    private final String toolsPath;

    private final String stage;
    private final boolean warningsAsErrors;
    private final MiniJSON.JSONObject configDoc = new MiniJSON.JSONObject();

    private final boolean verboseLogging;
    private final String pluginVersion;

    private final String clientId;
    private final String secret;

    public BaseSSNConfiguration(BuildAgentConfiguration agentConfiguration,
                                Map<String, String> runnerParameters,
                                AgentRunningBuild agentRunningBuild
    ) {
        this.warningsAsErrors = Parameters.getBoolean(runnerParameters, "argument.warnings_as_errors");

        // Pull out the important values
        this.platform = detectPlatform(agentConfiguration);
        this.basePluginDir = agentConfiguration.getAgentPluginsDirectory();

        File baseSSNPluginDir = new File(this.basePluginDir, "solstaRunner");
        File pythonPath = new File(baseSSNPluginDir, "python");

        // Compute this tools executable path
        File execDir = new File(pythonPath, this.platform.getExtension());
        boolean isWindows = (this.getPlatform() == Platform.win64);

        // First, try platform/tooltype (e.g. win64/manifest)
        File toolExecDir = new File(execDir, this.getTool().name());
        // For cleanup on Linux, the executable is solstaRunner/python/lin64/cleanup/cleanup when
        // the lin64/cleanup directory exists, and solstaRunner/python/lin64/cleanup otherwise;
        // Windows adds ".exe". An unsupported platform still gets a path, under a directory named
        // "unsupported".
        if (toolExecDir.exists() && toolExecDir.isDirectory()) {
            execDir = toolExecDir;
        }
        this.execPath = new File(execDir, this.getTool().name() + (isWindows ? ".exe" : "")).getAbsolutePath();
        this.toolsPath = new File(baseSSNPluginDir, "bin").getAbsolutePath();

        // Stage populated from manifest
        this.stage = ManifestAPI.getStage(baseSSNPluginDir);

        this.clientId = Parameters.getString(runnerParameters, "argument.cons_client_id");
        this.secret = Parameters.getString(runnerParameters, "argument.cons_secret");

        this.verboseLogging = Parameters.getBoolean(runnerParameters, "argument.verbose_logging");
        File versionFile = new File(baseSSNPluginDir, "pluginversion.txt");

        StringBuilder versionText = new StringBuilder();
        try (FileInputStream input = new FileInputStream(versionFile)) {
            // Reads bytes while available() reports more and turns each byte into one char, so
            // only single-byte text comes through unchanged. A missing or unreadable file makes
            // the version "#UNK#" and discards anything already read.
            while (input.available() > 0) {
                versionText.append((char) input.read());
            }
        } catch (IOException exception) {
            versionText.setLength(0);
            versionText.append("#UNK#");
        }
        this.pluginVersion = versionText.toString();
    }

    public boolean doVerboseLogging() {
        return this.verboseLogging;
    }

    public String getPluginVersion() {
        return this.pluginVersion;
    }

    public Platform getPlatform() {
        return this.platform;
    }

    /**
     * Return the location of the runner log file
     *
     * @return Path to log file
     */
    public String getSSNLogPath() {
        return getSSNLogPath(this.platform);
    }

    protected String getClientId() {
        return this.clientId;
    }

    protected String getSecret() {
        return this.secret;
    }

    public abstract SSNTool getTool();

    /**
     * @return Path to the tool executable
     */
    public abstract String getSSNExecutablePath();

    public static Platform detectPlatform(BuildAgentConfiguration agentConfiguration) {
        Platform platform = Platform.unsupported;

        // Only 64-bit agents get a platform; 32-bit agents and unrecognised operating systems stay
        // unsupported. Windows is checked before Mac, and Mac before Unix.
        if (agentConfiguration.getSystemInfo().bitness() == Bitness.BIT64) {
            if (agentConfiguration.getSystemInfo().isWindows()) {
                platform = Platform.win64;
            } else if (agentConfiguration.getSystemInfo().isMac()) {
                if (isArm64Mac(agentConfiguration)) {
                    platform = Platform.macarm64;
                } else {
                    platform = Platform.mac64;
                }
            } else if (agentConfiguration.getSystemInfo().isUnix()) {
                platform = Platform.lin64;
            }
        }

        return platform;
    }

    private static boolean isArm64Mac(BuildAgentConfiguration agentConfiguration) {
        String architecture = null;
        Map<String, String> configurationParameters = agentConfiguration.getConfigurationParameters();
        if (configurationParameters != null) {
            architecture = configurationParameters.get(AGENT_JVM_OS_ARCH);
        }
        // The JVM's os.arch property is the fallback when the agent parameter is missing or blank.
        // Both "arm64" and "aarch64" count as ARM, in any letter case and with surrounding spaces.
        if (architecture == null || architecture.trim().isEmpty()) {
            architecture = System.getProperty("os.arch");
        }
        if (architecture == null) {
            return false;
        }
        String normalizedArchitecture = architecture.trim().toLowerCase(Locale.ENGLISH);
        return "arm64".equals(normalizedArchitecture) || "aarch64".equals(normalizedArchitecture);
    }

	public void setExecPermissions() throws IOException {
        boolean isNotWindows = this.getPlatform() != Platform.win64;
        if (isNotWindows) {
            // Ensure script/binary is executable
            File execFile = new File(this.getSSNExecutablePath());
            Set<PosixFilePermission> permissionSet = new HashSet<>();
            // Existing permissions are kept and execute is added for owner, group and others, so
            // rw-r--r-- becomes rwxr-xr-x.
            permissionSet.addAll(Files.getPosixFilePermissions(execFile.toPath()));
            permissionSet.add(PosixFilePermission.OWNER_EXECUTE);
            permissionSet.add(PosixFilePermission.GROUP_EXECUTE);
            permissionSet.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(execFile.toPath(), permissionSet);
        }
    }

    public MiniJSON.JSONObject getConfig() {
        // Returns the same mutable document on each call, so the entries subclasses put into it
        // are what callers later serialise.
        return this.configDoc;
    }

    public boolean getWarningsAsErrors() {
        return this.warningsAsErrors;
    }

    protected String getExecPath() {
        return this.execPath;
    }

    public String getStage() {
        return this.stage;
    }

    public static String getSSNLogPath(Platform platform) {
        // Returns null for an unsupported platform, and both Mac variants share one log path.
        String logPath = null;
        switch (platform) {
          case win64:
              logPath = WINDOWS_LOG_PATH;
              break;
          case mac64:
          case macarm64:
              logPath = MAC_LOG_PATH;
              break;
          case lin64:
              logPath = LINUX_LOG_PATH;
              break;
          case unsupported:
          default:
              break;
        }
        return logPath;
    }
}
