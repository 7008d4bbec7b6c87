/*
 * Drives one cleanup tool run. start makes the executable runnable, logs the plugin version and
 * writes the configuration document with the console credentials to a temp file. getArgs builds
 * the command line that points the tool at that file, and stop deletes it. Permission and
 * file-write failures are logged rather than thrown, so start never aborts the build.
 */
package com.dalmelix.agent.cleanup;

import com.dalmelix.agent.common.LogParser;
import com.dalmelix.common.ManifestAPI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.buildServer.RunBuildException;

import org.jetbrains.annotations.NotNull;

public final class Runner {
    private final ManifestAPI api;
    private final SSNConfiguration configuration;
    private final LogParser logParser;
 
    Runner(SSNConfiguration newConfiguration, LogParser newLogParser) {
        configuration = newConfiguration;
        logParser = newLogParser;
        api = new ManifestAPI(newConfiguration.getStage());
    }

    @NotNull
    String getExecutable() {
        return configuration.getSSNExecutablePath();
    }

    @NotNull
    List<String> getArgs() throws RunBuildException {
        // For a verbose trial run the result is "--product_id=P", "--source_location=L",
        // "--dry_run", "--debug_network", then "--console_credentials=" followed by the path
        // ending in ssnconfig.ini.
        List<String> args = new ArrayList<>();

        // The tool arguments go first. Building them checks the product id and may throw
        // RunBuildException, which stops the command line from being built; no process will then
        // read the credentials file, so it is deleted.
        try {
            args.addAll(Arrays.asList(configuration.getSSNArgsList()));
        } catch (RunBuildException e) {
            new File(configuration.getConfigFilePath()).delete();
            throw e;
        }

        if (configuration.doVerboseLogging()) {
            args.add("--debug_network");
        }
        args.add("--console_credentials=" + configuration.getConfigFilePath());
        return args;
    }

    public void createConfigFiles() {
        File configFile = new File(configuration.getConfigFilePath());
        // The writer creates or truncates the file before its permissions are narrowed, and a
        // write failure is only logged, which can leave the file missing or partial.
        try (FileWriter configWriter = new FileWriter(configFile)) {
            // The file holds the client secret: only its owner may read it, and stop() deletes it.
            configFile.setReadable(false, false);
            configFile.setReadable(true, true);
            configWriter.write(configuration.getConfig().toString());
            logMessage("[Solsta cleanup runner config file written to " + configFile.getAbsolutePath() + "]");
        } catch (IOException ex) {
            logMessage("[Solsta cleanup runner failed to write config file to " + configFile.getAbsolutePath() + "]");
        }
    }

    public void start() {
        try {
            // On Windows this does nothing; on other platforms an IOException, for example from a
            // missing executable, is logged and startup continues.
            configuration.setExecPermissions();
        } catch (IOException e) {
            logMessage("ERROR: " + e.getMessage());
        }
        logMessage("[Solsta " + configuration.getPluginVersion() + " cleanup runner is started]");
	createConfigFiles();
    }


    public void stop() {
        logMessage("[Solsta cleanup runner is stopped]");
        // File.delete returns false without throwing when the file is already gone, so a second
        // stop call only logs the message again.
        new File(configuration.getConfigFilePath()).delete();
    }

    void logMessage(String message) {
        logParser.log(message);
    }
}
