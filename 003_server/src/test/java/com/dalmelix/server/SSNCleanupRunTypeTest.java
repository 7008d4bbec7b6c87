package com.dalmelix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.serverSide.InvalidProperty;
import jetbrains.buildServer.serverSide.RunType;
import jetbrains.buildServer.serverSide.RunTypeRegistry;

import org.junit.Test;

public class SSNCleanupRunTypeTest {
    private final RunType runType = registered();

    private static RunType registered() {
        RunTypeRegistry registry = new RunTypeRegistry();
        new SSNCleanupRunType(registry);
        return registry.getRegisteredRunTypes().iterator().next();
    }

    @Test
    public void reportsFirstMissingSettingAlone() {
        Map<String, String> props = new HashMap<>();
        String[] keys = {"argument.cons_client_id", "argument.cons_secret", "argument.cons_product", "argument.cons_location"};
        for (String key : keys) {
            Collection<InvalidProperty> invalid = runType.getRunnerPropertiesProcessor().process(props);
            assertEquals(1, invalid.size());
            assertEquals(key, invalid.iterator().next().getPropertyName());
            props.put(key, "");
            assertEquals(key, runType.getRunnerPropertiesProcessor().process(props).iterator().next().getPropertyName());
            props.put(key, "value");
        }
        assertTrue(runType.getRunnerPropertiesProcessor().process(props).isEmpty());
    }

    @Test
    public void offersDefaults() {
        assertEquals("solstaCleaner", runType.getType());
        assertEquals("true", runType.getDefaultRunnerProperties().get("argument.warnings_as_errors"));
        assertEquals("false", runType.getDefaultRunnerProperties().get("argument.cons_trial"));
    }
}
