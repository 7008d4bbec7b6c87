package com.dalmelix.agent.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import jetbrains.buildServer.agent.BuildProgressLogger;

import org.junit.Test;

public class LogParserTest {
    private static String route(boolean warningsAsErrors) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LogParser parser = new LogParser(new BuildProgressLogger(new PrintStream(out, true)), warningsAsErrors, null);
        parser.log("ERROR: broken");
        parser.log("WARNING: odd");
        parser.log("[started]");
        return out.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    public void routesErrorsWarningsAndMessages() {
        assertEquals("[error] ERROR: broken\n[warning] WARNING: odd\n[started]\n", route(false));
        assertEquals("[error] ERROR: broken\n[error] WARNING: odd\n[started]\n", route(true));
    }
}
