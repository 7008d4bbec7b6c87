package com.dalmelix.agent.common;

import com.dalmelix.common.PluginConstants;

import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.runner.CommandLineBuildServiceFactory;

/**
 * Base of the runner factories: an agent can run the tool on a supported platform, and then
 * publishes where the tool's log is written.
 */
public abstract class AbstractBuildFactory implements CommandLineBuildServiceFactory {
    public abstract BaseSSNConfiguration.SSNTool getTool();

    protected boolean setupConfigurationParameters(BuildAgentConfiguration agentConfiguration) {
        BaseSSNConfiguration.Platform platform = BaseSSNConfiguration.detectPlatform(agentConfiguration);
        if (platform == BaseSSNConfiguration.Platform.unsupported) {
            return false;
        }
        agentConfiguration.addConfigurationParameter(PluginConstants.CONFIGPARAM_SSN_LOG_PATH,
                BaseSSNConfiguration.getSSNLogPath(platform));
        return true;
    }
}
