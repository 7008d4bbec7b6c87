/*
 * Drives the controller that SSNServlet registers for /ssn_access.html with mock Spring requests,
 * while the ManifestService from stubs.manifest runs on local port 443, and checks the JSON
 * answers for products, environments and releases and the status codes for unknown items, a wrong
 * secret and missing or unknown request types. The controller map and plugin folder are static and
 * set up once in create, so every test calls the same controller instance.
 */
package com.dalmelix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.mvc.Controller;

import stubs.manifest.ManifestService;

/** The /ssn_access.html controller as TeamCity builds it, against the Manifest service stand-in. */
public class SSNServletTest {
    @ClassRule
    public static TemporaryFolder pluginRoot = new TemporaryFolder();
    /**
     * Filled through controllers::put with each path and controller the servlet registers; ask
     * reads the one at /ssn_access.html.
     */
    private static final Map<String, Controller> controllers = new HashMap<>();

    @BeforeClass
    public static void create() throws Exception {
        // Starts the HTTPS service once per JVM, so it is listening before any test sends a
        // request.
        ManifestService.running();
        // controllers::put receives each registration, and pluginRoot::getRoot supplies the
        // temporary folder as the plugin root.
        new SSNServlet(controllers::put, pluginRoot::getRoot);
    }

    private static MockHttpServletResponse ask(String... headers) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ssn_access.html");
        // Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // headers[i + 1].
        for (int i = 0; i < headers.length; i += 2)
            request.addHeader(headers[i], headers[i + 1]);
        // These defaults go in after the caller's headers, and addHeader on the mock appends
        // rather than replaces, so getHeader returns a caller's own X-SSN-Secret first, as
        // failsWithStatus relies on.
        request.addHeader("X-SSN-ClientId", "studio-one");
        request.addHeader("X-SSN-Secret", "one-secret");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A small buffer, so that writing a longer answer commits the response.
        response.setBufferSize(100);
        controllers.get("/ssn_access.html").handleRequest(request, response);
        return response;
    }

    @Test
    public void answersLookups() throws Exception {
        MockHttpServletResponse products = ask("X-SSN-ReqType", "products");
        assertEquals(200, products.getStatus());
        // Names are passed through as the data holds them: "beta" and "Beta" are separate products
        // with their own ids.
        assertEquals("{\"products\": [{\"id\": \"prd-alpha-0001\", \"name\": \"Alpha\"}, {\"id\": \"prd-beta-0002\", \"name\": \"beta\"}, "
                + "{\"id\": \"prd-beta-0003\", \"name\": \"Beta\"}, {\"id\": \"prd-delta-0004\", \"name\": \"Delta\"}]}",
                products.getContentAsString());
        // X-SSN-IncludeData given as TRUE in upper case still adds the product object beside the
        // environments.
        assertEquals("{\"environments\": [{\"id\": \"env-d-live\", \"name\": \"Live\"}], "
                + "\"product\": {\"product\": \"prd-delta-0004\", \"name\": \"Delta\"}}",
                ask("X-SSN-ReqType", "environments", "X-SSN-Product", "prd-delta-0004", "X-SSN-IncludeData", "TRUE").getContentAsString());
        // The filter 1.0.7 matches on the shown name, which is the version plus the first eight
        // characters of the release id in brackets: rel079f8e7d6c5b4a gives "1.0.7 [rel079f8]".
        assertEquals("{\"releases\": [{\"id\": \"rel079f8e7d6c5b4a\", \"name\": \"1.0.7 [rel079f8]\"}]}",
                ask("X-SSN-ReqType", "releases", "X-SSN-Product", "prd-alpha-0001", "X-SSN-Environment", "env-a-live",
                        "X-SSN-Repository", "repo-a-win", "X-SSN-Filter", "1.0.7").getContentAsString());
    }

    @Test
    public void failsWithStatus() throws Exception {
        // An unknown release id gives 404.
        assertEquals(404, ask("X-SSN-ReqType", "release", "X-SSN-Product", "prd-alpha-0001", "X-SSN-Environment", "env-a-live",
                "X-SSN-Repository", "repo-a-win", "X-SSN-Release", "rel-unknown").getStatus());
        // System.err is swapped for a buffer so the server log line can be checked, and restored
        // in finally even when the assertion fails.
        PrintStream serverLog = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(logged, true));
        try {
            assertEquals(403, ask("X-SSN-ReqType", "products", "X-SSN-Secret", "wrong").getStatus());
        } finally {
            System.setErr(serverLog);
        }
        // The token endpoint's 401 for the wrong secret is answered as 403 and logged on the
        // server channel with that status.
        assertTrue(logged.toString().contains("[server] ERROR Plugin 'solstaRunner': Failed token request: 401"));
        // Without X-SSN-ReqType, and with a type that isn't known, the answer is 404.
        assertEquals(404, ask().getStatus());
        assertEquals(404, ask("X-SSN-ReqType", "unknown").getStatus());
    }
}
