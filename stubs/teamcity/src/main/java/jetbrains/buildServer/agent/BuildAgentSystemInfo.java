// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.agent;

import java.util.Locale;

import jetbrains.buildServer.util.Bitness;

/** Describes a system from its os.name and os.arch; the no-argument form describes this machine. */
public class BuildAgentSystemInfo {
  private final String osName;
  private final String osArch;

  public BuildAgentSystemInfo() {
    this(System.getProperty("os.name"), System.getProperty("os.arch"));
  }

  public BuildAgentSystemInfo(String osName, String osArch) {
    this.osName = osName.toLowerCase(Locale.ENGLISH);
    this.osArch = osArch.toLowerCase(Locale.ENGLISH);
  }

  public Bitness bitness() {
    return osArch.contains("64") ? Bitness.BIT64 : Bitness.BIT32;
  }

  public boolean isWindows() {
    return osName.startsWith("windows");
  }

  public boolean isMac() {
    return osName.startsWith("mac");
  }

  public boolean isUnix() {
    return !isWindows() && !isMac();
  }
}
