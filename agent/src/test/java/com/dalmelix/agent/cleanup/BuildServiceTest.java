package com.dalmelix.agent.cleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmelix.common.MiniJSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.BuildAgentSystemInfo;
import jetbrains.buildServer.agent.BuildProgressLogger;
import jetbrains.buildServer.agent.runner.CommandLineBuildService;
import jetbrains.buildServer.agent.runner.ProgramCommandLine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.manifest.ManifestService;

/** A clean-up build step as the agent runs it, against the Manifest service stand-in. */
public class BuildServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ByteArrayOutputStream buildLog = new ByteArrayOutputStream();
    private final Map<String, String> params = new HashMap<>();
    private File tool;
    private File temp;
    private CommandLineBuildService service;

    @Before
    public void setUp() throws Exception {
        ManifestService.running();
        File plugin = folder.newFolder("plugins", "solstaRunner");
        tool = new File(plugin, "python/lin64/cleanup");
        tool.getParentFile().mkdirs();
        Files.write(tool.toPath(), "#!/bin/sh\n".getBytes());
        Files.write(new File(plugin, "pluginversion.txt").toPath(), "1.2.3".getBytes());
        temp = folder.newFolder("temp");
        params.put("argument.cons_client_id", "studio-one");
        params.put("argument.cons_secret", "one-secret");
        params.put("argument.cons_location", "s3://builds-main/");
        params.put("argument.cons_trial", "true");
    }

    private ProgramCommandLine run(String product) throws Exception {
        params.put("argument.cons_product", product);
        service = new BuildServiceFactory().createService();
        BuildAgentConfiguration agent = new BuildAgentConfiguration(temp, folder.getRoot().toPath().resolve("plugins").toFile(), new BuildAgentSystemInfo("Linux", "amd64"));
        service.initialize(new AgentRunningBuild(agent, new BuildProgressLogger(new PrintStream(buildLog, true))), params);
        service.afterInitialized();
        service.beforeProcessStarted();
        return service.makeProgramCommandLine();
    }

    @Test
    public void buildsToolCommandLineForProductName() throws Exception {
        ProgramCommandLine line = run("Alpha");
        File credentials = new File(temp, "ssnconfig.ini");
        assertEquals(tool.getAbsolutePath(), line.getExecutablePath());
        assertTrue(tool.canExecute());
        assertEquals(Arrays.asList("--product_id=prd-alpha-0001", "--source_location=s3://builds-main/", "--dry_run",
                "--console_credentials=" + credentials.getAbsolutePath()), line.getArguments());
        MiniJSON.JSONObject config = new MiniJSON().parseObject(new String(Files.readAllBytes(credentials.toPath())));
        assertEquals("studio-one", config.getCheckedJSONObject("consoleCredentials").getCheckedString("clientId"));
        assertTrue(buildLog.toString().contains("[Solsta 1.2.3 cleanup runner is started]"));
        assertFalse(Files.getPosixFilePermissions(credentials.toPath()).contains(PosixFilePermission.OTHERS_READ));
        service.afterProcessFinished();
        assertFalse(credentials.exists());
    }

    @Test
    public void takesConfirmedProductIdAndOptionalFlags() throws Exception {
        params.put("argument.cons_trial", "false");
        params.put("argument.verbose_logging", "true");
        assertEquals(Arrays.asList("--product_id=prd-alpha-0001", "--source_location=s3://builds-main/", "--debug_network",
                "--console_credentials=" + new File(temp, "ssnconfig.ini").getAbsolutePath()), run("prd-alpha-0001").getArguments());
    }

    @Test
    public void missingOrUnknownProductFailsStep() throws Exception {
        String[][] cases = {{"", "No product given"}, {"No Such Product", "Product 'No Such Product' not found"},
                {"beta", "Failed to validate product 'beta': Multiple IDs found for product 'beta'"}};
        for (String[] c : cases) {
            try {
                run(c[0]);
                fail(c[0]);
            } catch (RunBuildException e) {
                assertEquals(c[1], e.getMessage());
                assertFalse(new File(temp, "ssnconfig.ini").exists());
            }
        }
    }
}
