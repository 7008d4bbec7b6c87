/*
 * Checks the run type that the SSNCleanupRunType constructor puts into a fresh RunTypeRegistry:
 * how its properties processor reports missing settings, which defaults and type id it offers, and
 * how it summarises parameters. The instance under test is the first run type the registry holds
 * once the constructor has been given it.
 */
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
        // With nothing registered, next() throws NoSuchElementException; with several run types
        // registered, only the first is tested.
        return registry.getRegisteredRunTypes().iterator().next();
    }

    @Test
    public void reportsFirstMissingSettingAlone() {
        Map<String, String> props = new HashMap<>();
        String[] keys = {"argument.cons_client_id", "argument.cons_secret", "argument.cons_product", "argument.cons_location"};
        // Each pass leaves earlier keys filled and the current key absent, then empty, then
        // filled, so the next key becomes the first gap.
        for (String key : keys) {
            Collection<InvalidProperty> invalid = runType.getRunnerPropertiesProcessor().process(props);
            // On the first pass all four keys are missing, yet exactly one is reported, so the
            // processor names only the first gap in this key order.
            assertEquals(1, invalid.size());
            assertEquals(key, invalid.iterator().next().getPropertyName());
            props.put(key, "");
            assertEquals(key, runType.getRunnerPropertiesProcessor().process(props).iterator().next().getPropertyName());
            props.put(key, "value");
        }
        // Only these four keys are needed; warnings_as_errors and cons_trial stay unset here.
        assertTrue(runType.getRunnerPropertiesProcessor().process(props).isEmpty());
    }

    @Test
    public void offersDefaults() {
        assertEquals("solstaCleaner", runType.getType());
        assertEquals("true", runType.getDefaultRunnerProperties().get("argument.warnings_as_errors"));
        assertEquals("false", runType.getDefaultRunnerProperties().get("argument.cons_trial"));
    }

    @Test
    public void describesSetParametersOnly() {
        Map<String, String> props = new HashMap<>();
        props.put("argument.cons_product", "prd-alpha-0001");
        props.put("argument.cons_location", "s3://builds-main/");
        props.put("argument.cons_trial", "true");
        // Each set parameter becomes a "Label: value " line, with a space before the newline, in
        // product, location, trial order.
        assertEquals("Product: prd-alpha-0001 \nLocation: s3://builds-main/ \nTrial run: true \n", runType.describeParameters(props));
        props.put("argument.cons_location", "");
        props.remove("argument.cons_trial");
        // An empty location is skipped just as the removed trial flag is, leaving only the product
        // line.
        assertEquals("Product: prd-alpha-0001 \n", runType.describeParameters(props));
    }
}
