/*
 * Answers HTTP requests at /ssn_access.html by passing header values to a ManifestAPI and writing
 * the results back as JSON. The X-SSN-ReqType header selects the query, and other X-SSN-* headers
 * carry the client id, secret, product, environment, repository, release and filter. Id/name rows
 * returned by the API are converted by getJsonListOfStringPairs. A single ManifestAPI, fixed at
 * construction, serves every request. A request with an unknown type gets 404, and any exception
 * during a query gets 403.
 */
package com.dalmelix.server;

import com.dalmelix.common.Logger;
import com.dalmelix.common.ManifestAPI;
import com.dalmelix.common.MiniJSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.controllers.BaseController;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

@Controller
public final class SSNServlet extends BaseController {
    /**
     * HTTP_NOAUTH is 403 and is the status for every exception caught in handleRequest, not only
     * failed credentials.
     */
    private static final int HTTP_SUCCESS = HttpServletResponse.SC_OK;
    private static final int HTTP_NOTFOUND = HttpServletResponse.SC_NOT_FOUND;
    private static final int HTTP_NOAUTH = HttpServletResponse.SC_FORBIDDEN;

    /**
     * Shared by every request and set only once, by whichever constructor runs.
     */
    private final ManifestAPI mApi;

    /**
     * Registers the route first, then reads the stage from the plugin root and builds the API for
     * that stage.
     */
    public SSNServlet(WebControllerManager manager, PluginDescriptor descriptor) {
        manager.registerController("/ssn_access.html", this);
        String stage = ManifestAPI.getStage(descriptor.getPluginRoot());
        Logger.serverInfo("SSN servlet using manifest API stage: " + stage);
        mApi = new ManifestAPI(stage);
    }

    /**
     * Takes a prepared API and registers no route, so requests reach this instance only when
     * handleRequest is called directly.
     */
    public SSNServlet(ManifestAPI api) {
        mApi = api;
    }

    /**
     * Turns each row into an object {"id": row[0], "name": row[1]} and stores the array under the
     * given key; extra columns are ignored, and a row shorter than two throws. E.g. type
     * "products" with {{"p1","Alpha"}} gives products → [{id p1, name Alpha}].
     */
    protected MiniJSON.JSONObject getJsonListOfStringPairs(String type, String[][] pairs) {
        MiniJSON.JSONObject baseObj = new MiniJSON.JSONObject();
        List<Object> objs = new ArrayList<Object>();

        for (String[] p : pairs) {
            MiniJSON.JSONObject obj = new MiniJSON.JSONObject();
            obj.put("id", p[0]);
            obj.put("name", p[1]);
            objs.add(obj);
        }

        baseObj.put(type, objs.toArray());

        return baseObj;
    }

    @Nullable
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {
        // The request type is matched ignoring case, so "Products" and "products" pick the same
        // branch.
        String reqType = request.getHeader("X-SSN-ReqType");

        // Starts at 404, so a missing or unrecognised request type ends as not found with an empty
        // body. Each answer sets its status before writing, since a long body commits the response.
        response.setStatus(HTTP_NOTFOUND);

        if (reqType != null) {
            try {
                String clientId = request.getHeader("X-SSN-ClientId");
                String secret = request.getHeader("X-SSN-Secret");

                String includeDataStr = request.getHeader("X-SSN-IncludeData");
                // Only the text "true", in any case, turns includeData on; a missing header counts
                // as false.
                boolean includeData = "true".equalsIgnoreCase(includeDataStr);

                if (reqType.equalsIgnoreCase("token")) {
                    String token = mApi.requestToken(clientId, secret);

                    // Built by hand rather than through MiniJSON, giving {"token": "<value>"} with
                    // the token text inserted as returned.
                    StringBuilder resp = new StringBuilder("{");
                    resp.append("\"token\": \"" + token + "\"");
                    resp.append("}");

                    response.setStatus(HTTP_SUCCESS);
                    response.getOutputStream().write(resp.toString().getBytes());
                }
                else if (reqType.equalsIgnoreCase("products")) {
                    String[][] products = mApi.requestProducts(clientId, secret);
                    // A null list is thrown rather than written, so the catch block answers 403.
                    if (products == null)
                        throw new IOException("Null products");

                    MiniJSON.JSONObject obj = getJsonListOfStringPairs("products", products);
                    
                    response.setStatus(HTTP_SUCCESS);
                    response.getOutputStream().write(obj.toString().getBytes());
                }
                else if (reqType.equalsIgnoreCase("environments")) {
                    String product = request.getHeader("X-SSN-Product");
                    String[][] environments = mApi.requestEnvironments(clientId, secret, product);
                    if (environments == null)
                        throw new IOException("Null Environments");
                    
                    MiniJSON.JSONObject obj = getJsonListOfStringPairs("environments", environments);
                    // With includeData set, the product's own record is added under "product", and
                    // a null record is simply left out.
                    if (includeData) {
                        MiniJSON.JSONObject prodJson = mApi.requestProduct(clientId, secret, product);
                        if (prodJson != null)
                            obj.put("product", prodJson);
                    }
                    
                    response.setStatus(HTTP_SUCCESS);
                    response.getOutputStream().write(obj.toString().getBytes());
                }
                else if (reqType.equalsIgnoreCase("sources")) {
                    String product = request.getHeader("X-SSN-Product");
                    
                    MiniJSON.JSONObject srcLocations = mApi.requestSourceLocations(clientId, secret, product);
                    if (srcLocations == null)
                        throw new IOException("Null Locations");

                    response.setStatus(HTTP_SUCCESS);
                    response.getOutputStream().write(srcLocations.toString().getBytes());
                }
                else if (reqType.equalsIgnoreCase("locations")) {
                    String[][] locs = mApi.requestLocationPairs(clientId, secret);
                    
                    MiniJSON.JSONObject jsonLocs = new MiniJSON.JSONObject();
                    // Only the LOCATION_SOURCE_INDEX column of each row is sent. A null result
                    // gives an empty "locations" array rather than an error, unlike the other list
                    // queries.
                    List<Object> shown = new ArrayList<>(1);
                    if (locs != null)
                        for (String[] loc : locs)
                            shown.add(loc[ManifestAPI.LOCATION_SOURCE_INDEX]);
                    jsonLocs.put("locations", shown.toArray());
                    
                    response.setStatus(HTTP_SUCCESS);
                    response.getOutputStream().write(jsonLocs.toString().getBytes());
                }
                else if (reqType.equalsIgnoreCase("repositories")) {
                    String product = request.getHeader("X-SSN-Product");
                    String environment = request.getHeader("X-SSN-Environment");
                    String[][] repositories = mApi.requestRepositories(clientId, secret, product, environment);
                    if (repositories == null)
                        throw new IOException("Null repositories");

                    MiniJSON.JSONObject obj = getJsonListOfStringPairs("repositories", repositories);
                    // Same pattern as environments: the environment record is optional and is left
                    // out when null.
                    if (includeData) {                        
                        MiniJSON.JSONObject envJson = mApi.requestEnvironment(clientId, secret, product, environment);
                        if (envJson != null)
                            obj.put("environment", envJson);
                    }
                    
                    response.setStatus(HTTP_SUCCESS);
                    response.getOutputStream().write(obj.toString().getBytes());
                }
                else if (reqType.equalsIgnoreCase("releases")) {
                    String product = request.getHeader("X-SSN-Product");
                    String environment = request.getHeader("X-SSN-Environment");
                    String repository = request.getHeader("X-SSN-Repository");
                    String filter = request.getHeader("X-SSN-Filter");
                    String[][] releases = mApi.requestReleases(clientId, secret, product, environment, repository, filter);
                    if (releases == null)
                        throw new IOException("Null releases");

                    MiniJSON.JSONObject releasesObj = getJsonListOfStringPairs("releases", releases);
                    // Unlike the environments and repositories branches, a null repository record
                    // here fails the whole request with 403.
                    if (includeData) {
                        MiniJSON.JSONObject repoObj = mApi.requestRepository(clientId, secret, product, environment, repository);
                        if (repoObj == null)
                            throw new IOException("Null repository");
                        releasesObj.put("repository", repoObj);
                    }
                    
                    response.setStatus(HTTP_SUCCESS);
                    response.getOutputStream().write(releasesObj.toString().getBytes());
                }
                else if (reqType.equalsIgnoreCase("release")) {
                    String product = request.getHeader("X-SSN-Product");
                    String environment = request.getHeader("X-SSN-Environment");
                    String repository = request.getHeader("X-SSN-Repository");
                    String release = request.getHeader("X-SSN-Release");

                    MiniJSON.JSONObject obj = mApi.requestRelease(clientId, secret, product, environment, repository, release);

                    // This is the only branch that answers 404 when the API returns nothing,
                    // instead of throwing for 403.
                    if (obj != null) {
                        response.setStatus(HTTP_SUCCESS);
                        response.getOutputStream().write(obj.toString().getBytes());
                    } else
                        response.setStatus(HTTP_NOTFOUND);
                }
            } catch (Exception e) {
                // Every exception ends here, including thrown null results and failed writes. If
                // part of a body was already sent, the response is committed and the 403 no longer
                // reaches the client.
                Logger.serverError("Plugin 'solstaRunner': " + e.getMessage());
                Logger.serverError(e);
                response.setStatus(HTTP_NOAUTH);
            }
        }

        // Returning null tells the Spring dispatcher that the response has been written and that
        // no view should be rendered.
        return null;
    }

    @Nullable
    protected ModelAndView doHandle(@NotNull
    final HttpServletRequest httpServletRequest, @NotNull
    final HttpServletResponse httpServletResponse) throws Exception {
        // Requests are served by handleRequest; nothing to do here
        return null;
    }
}
