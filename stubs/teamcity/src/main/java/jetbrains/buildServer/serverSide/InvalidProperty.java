// Stand-in for TeamCity's API (the host program can't be had here): only what the plugin and the example call.
package jetbrains.buildServer.serverSide;

public class InvalidProperty {
  private final String propertyName;
  private final String invalidReason;

  public InvalidProperty(String propertyName, String invalidReason) {
    this.propertyName = propertyName;
    this.invalidReason = invalidReason;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public String getInvalidReason() {
    return invalidReason;
  }
}
