/*
 * Runs the cleanup tool as a TeamCity command-line build step. afterInitialized builds a Runner
 * from the step's configuration and a LogParser that writes to the tool's log file. The other
 * hooks all use that shared Runner, so afterInitialized must run before any of them.
 * beforeProcessStarted writes the credentials file, makeProgramCommandLine takes the executable
 * and arguments from the Runner, and interrupt or afterProcessFinished delete the file.
 */
package com.dalmelix.agent.cleanup;

import com.dalmelix.agent.common.LogParser;

import java.io.File;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.runner.BuildServiceAdapter;
import jetbrains.buildServer.agent.runner.ProgramCommandLine;
import jetbrains.buildServer.agent.runner.TerminationAction;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public final class BuildService extends BuildServiceAdapter {
    private Runner runner;

    @Override
    public void afterInitialized() {
	File logFile = new File(getConfig().getSSNLogPath());

        runner = new Runner(getConfig(), new LogParser(getLogger(), getConfig().getWarningsAsErrors(), logFile));
    }

    @Override
    public void beforeProcessStarted() {
        runner.start();
    }

    @NotNull
    @Override
    public ProgramCommandLine makeProgramCommandLine() throws RunBuildException {
        return createProgramCommandline(runner.getExecutable(), runner.getArgs());
    }

    @NotNull
    private SSNConfiguration getConfig() {
        // Each call builds a new configuration, so the agent settings, runner parameters and
        // plugin version file are read again every time.
        return new SSNConfiguration(getAgentConfiguration(), getRunnerParameters(), getBuild());
    }

    @NotNull
    @Override
    public TerminationAction interrupt() {
        // This logs the stop message and deletes the credentials file; the default termination
        // action is still returned.
        runner.stop();
        return super.interrupt();
    }

    @Override
    public void afterProcessFinished() {
        runner.stop();
    }

    @Override
    public void afterProcessSuccessfullyFinished() {
    }
}
