package com.dalmelix.agent.cleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import jetbrains.buildServer.agent.AgentBuildRunnerInfo;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.BuildAgentSystemInfo;

import org.junit.Test;

public class BuildServiceFactoryTest {
    private final AgentBuildRunnerInfo info = new BuildServiceFactory().getBuildRunnerInfo();

    @Test
    public void canRunOnThisMachinePublishesLogPath() {
        BuildAgentConfiguration config = new BuildAgentConfiguration(new File("."), new File("."), new BuildAgentSystemInfo());
        assertEquals("solstaCleaner", info.getType());
        assertTrue(info.canRun(config));
        assertEquals(System.getProperty("user.home") + "/Logs/SSN/agent.log", config.getConfigurationParameters().get("ssn.log"));
        BuildAgentConfiguration mac = new BuildAgentConfiguration(new File("."), new File("."), new BuildAgentSystemInfo("Mac OS X", "aarch64"));
        assertTrue(info.canRun(mac));
        assertEquals(System.getProperty("user.home") + "/Library/Logs/SSN/agent.log", mac.getConfigurationParameters().get("ssn.log"));
    }

    @Test
    public void cannotRunOnUnsupportedSystem() {
        BuildAgentConfiguration config = new BuildAgentConfiguration(new File("."), new File("."), new BuildAgentSystemInfo("Linux", "x86"));
        assertFalse(info.canRun(config));
        assertFalse(config.getConfigurationParameters().containsKey("ssn.log"));
    }
}
