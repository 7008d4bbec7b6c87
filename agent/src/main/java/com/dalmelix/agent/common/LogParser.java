package com.dalmelix.agent.common;

import java.io.File;

import jetbrains.buildServer.agent.BuildProgressLogger;

/**
 * Puts the runner's messages into the build log: "ERROR:" lines as errors, "WARNING:" lines as
 * warnings (or errors when warnings are errors), and the rest as plain messages.
 */
public final class LogParser {
    private final BuildProgressLogger logger;
    private final boolean warningsAsErrors;
    private final File logFile;

    public LogParser(BuildProgressLogger logger, boolean warningsAsErrors, File logFile) {
        this.logger = logger;
        this.warningsAsErrors = warningsAsErrors;
        this.logFile = logFile;
    }

    public void log(String message) {
        if (message.startsWith("ERROR:") || (warningsAsErrors && message.startsWith("WARNING:"))) {
            logger.error(message);
        } else if (message.startsWith("WARNING:")) {
            logger.warning(message);
        } else {
            logger.message(message);
        }
    }
}
