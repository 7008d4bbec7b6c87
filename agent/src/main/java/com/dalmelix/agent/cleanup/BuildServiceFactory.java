/*
 * Registers the cleanup runner with the agent. The shared factory base supplies the common setup,
 * while this subclass names the cleanup tool, hands out a fresh BuildService for each call and
 * describes the runner type.
 */
package com.dalmelix.agent.cleanup;

import com.dalmelix.agent.common.AbstractBuildFactory;
import com.dalmelix.agent.common.BaseSSNConfiguration;

import jetbrains.buildServer.agent.AgentBuildRunnerInfo;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.runner.CommandLineBuildService;

import org.jetbrains.annotations.NotNull;

/**
 * TeamCity Build Runner as a factory to provide the runner configuration and a new instance
 * of BuildServiceAdapter.
 */
@SuppressWarnings("unused")
public final class BuildServiceFactory extends AbstractBuildFactory {
    @NotNull
    @Override
    public CommandLineBuildService createService() {
        return new BuildService();
    }

    @Override
    public BaseSSNConfiguration.SSNTool getTool() {
        return BaseSSNConfiguration.SSNTool.cleanup;
    }

    @NotNull
    public AgentBuildRunnerInfo getBuildRunnerInfo() {
        return new AgentBuildRunnerInfo() {
            @NotNull
            @Override
            public String getType() {
                // Runner type identifier that this service reports to the agent.
                return "solstaCleaner";
            }

            @Override
            public boolean canRun(@NotNull BuildAgentConfiguration agentConfiguration) {
                // Whether the agent can run this step is decided by the parent factory's
                // setupConfigurationParameters, using the agent's configuration.
                return setupConfigurationParameters(agentConfiguration);
            }
        };
    }
}
