/*
 * Routes log messages to the `SERVER` and `CLIENT` channels of the class named
 * `jetbrains.buildServer.log.Loggers`, which it finds by reflection once, when the class loads.
 * The static initializer stores each channel and its `info(String)`, `error(String)` and
 * `error(Throwable)` methods in static fields. Each public method then invokes the matching stored
 * method. When a lookup failed, the field stays null and the call does nothing.
 */
package com.dalmelix.common;

import java.lang.reflect.Method;

public final class Logger {
  /**
   * Each channel and its three methods stay null when the class or field can't be resolved; the
   * public methods rely on that to fail silently.
   */
  private static Object serverChannel = null;
  private static Object agentChannel = null;
  private static Method serverInfo = null;
  private static Method agentInfo = null;
  private static Method serverError = null;
  private static Method serverErrorException = null;
  private static Method agentError = null;
  private static Method agentErrorException = null;

  static {
    try {
      Class<?> loggers = Class.forName("jetbrains.buildServer.log.Loggers");
      // Server and agent lookups sit in separate try blocks, so a missing `SERVER` field does not
      // prevent the `CLIENT` channel from being resolved, and the reverse.
      try {
        serverChannel = loggers.getField("SERVER").get(null);
        // `getMethod` also finds the public methods that the channel's runtime class inherits.
        serverInfo = serverChannel.getClass().getMethod("info", new Class[] { String.class });
        serverError = serverChannel.getClass().getMethod("error", new Class[] { String.class });
        serverErrorException = serverChannel.getClass().getMethod("error", new Class[] { Throwable.class });
      } catch (Exception e) {}
      try {
        agentChannel = loggers.getField("CLIENT").get(null);
        agentInfo = agentChannel.getClass().getMethod("info", new Class[] { String.class });
        agentError = agentChannel.getClass().getMethod("error", new Class[] { String.class });
        agentErrorException = agentChannel.getClass().getMethod("error", new Class[] { Throwable.class });
      } catch (Exception e) {}
    } catch (ClassNotFoundException e) {}
  }

  private Logger() {}

  public static void serverInfo(String msg) {
    try {
      // With a failed lookup `serverInfo` is null, and the resulting NullPointerException is
      // caught below, so the message is dropped instead of reaching the caller; the other five
      // methods behave the same way.
      serverInfo.invoke(serverChannel, new Object[] { msg });
    } catch (Exception exception) {}
  }

  public static void agentInfo(String msg) {
    try {
      agentInfo.invoke(agentChannel, new Object[] { msg });
    } catch (Exception exception) {}
  }

  public static void serverError(String msg) {
    try {
      serverError.invoke(serverChannel, new Object[] { msg });
    } catch (Exception exception) {}
  }

  public static void serverError(Throwable thrown) {
    try {
      serverErrorException.invoke(serverChannel, new Object[] { thrown });
    } catch (Exception exception) {}
  }

  public static void agentError(String msg) {
    try {
      agentError.invoke(agentChannel, new Object[] { msg });
    } catch (Exception exception) {}
  }

  public static void agentError(Throwable thrown) {
    try {
      agentErrorException.invoke(agentChannel, new Object[] { thrown });
    } catch (Exception exception) {}
  }
}
