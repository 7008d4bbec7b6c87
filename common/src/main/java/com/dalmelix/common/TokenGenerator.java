/*
 * Gets an OAuth client-credentials access token in three HTTP calls. It does a GET on an
 * org-lookup URL built from the stage's audience to read `wellKnown`, then a GET on that base plus
 * `/openid-configuration` to read `token_endpoint`, then a form POST to that endpoint to read
 * `access_token`. All calls share one OkHttpClient and log through `logInfo`. Blank credentials,
 * HTTP 400/401/403 on the POST, and an `error` field in the token JSON raise `TokenAuthException`.
 * Other failures raise a plain `IOException`.
 */
package com.dalmelix.common;

import java.io.IOException;
import java.io.PrintStream;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TokenGenerator {

  /**
   * Used only when the stage equals "prod" in any letter case; every other stage gets a host built
   * from the stage name.
   */
  private static final String DEF_AUDIENCE_URL = "https://api.deploy.example/";
  private static final String OPENID_CONFIG_PATH = "/openid-configuration";
  /**
   * A token endpoint whose URL contains this text is sent an `audience` field; any other endpoint
   * is sent a `scope` field.
   */
  private static final String AUTH0_HOST = ".auth0.com";
  private static final String AXIS_SCOPE_PREFIX = "axis/";
  private static final int HTTP_BAD_REQUEST = 400;
  private static final int HTTP_UNAUTHORIZED = 401;
  private static final int HTTP_FORBIDDEN = 403;

  private final OkHttpClient client = new OkHttpClient.Builder().build();
  private final String clientId;
  private final String clientSecret;
  /**
   * May be null, in which case `logInfo` writes to standard output.
   */
  private final PrintStream log;

  public TokenGenerator(String id, String secret) {
    this(id, secret, null);
  }

  public TokenGenerator(String id, String secret, PrintStream logStream) {
    clientId = id;
    clientSecret = secret;
    log = logStream;
  }

  /**
   * Blank credentials fail before any network call. For stage "dev", scope is "axis/dev" and the
   * audience host begins with "api-dev"; "PROD" selects the default audience.
   */
  public String requestToken(String stage) throws IOException {
    if (clientId == null || clientId.trim().length() == 0) {
      throw new TokenAuthException("ClientId missing");
    }
    if (clientSecret == null || clientSecret.trim().length() == 0) {
      throw new TokenAuthException("ClientSecret missing");
    }

    String scope = AXIS_SCOPE_PREFIX + stage;
    String baseAudience = audienceForStage(stage);
    MiniJSON.JSONObject orgLookupObj = getJsonObject(buildOrgLookupUrl(baseAudience, clientId));
    String wellKnown = getRequiredString(orgLookupObj, "wellKnown", "orglookup");

    // Trailing slashes are stripped so the appended path doesn't yield a double slash: a
    // `wellKnown` ending "oauth2//" becomes "oauth2" followed by "/openid-configuration".
    String baseUrl = wellKnown.replaceAll("/+$", "");
    MiniJSON.JSONObject openIdConfig = getJsonObject(baseUrl + OPENID_CONFIG_PATH);
    String tokenEndpoint = getRequiredString(openIdConfig, "token_endpoint", "OpenID configuration");
    logInfo("Plugin 'Solsta': TokenEndpoint=" + tokenEndpoint);

    FormBody.Builder formBuilder = new FormBody.Builder()
        .add("client_id", clientId)
        .add("client_secret", clientSecret)
        .add("grant_type", "client_credentials");

    if (tokenEndpoint.contains(AUTH0_HOST)) {
      formBuilder.add("audience", audienceForStage(stage));
    } else {
      formBuilder.add("scope", scope);
    }

    return requestAccessToken(tokenEndpoint, formBuilder.build());
  }

  private String requestAccessToken(String tokenEndpoint, FormBody requestBody) throws IOException {
    Request request = new Request.Builder()
        .url(tokenEndpoint)
        .post(requestBody)
        .header("User-Agent", "ManifestAPI")
        .header("Accept", "application/json")
        .build();

    try (Response response = client.newCall(request).execute()) {
      // The body is read before the status check so error details can go into the message, and it
      // is read inside the try-with-resources that closes the response.
      String responseBody = response.body() != null ? response.body().string() : "";
      if (!response.isSuccessful()) {
        String message = "Failed token request: " + response.code() + buildResponseSuffix(responseBody);
        // A 401 with body {"error":"invalid_client"} yields `TokenAuthException` "Failed token
        // request: 401: invalid_client"; a 500 yields a plain `IOException`.
        if (isTokenAuthFailure(response.code())) {
          throw new TokenAuthException(message);
        }
        throw new IOException(message);
      }
      return extractAccessToken(responseBody);
    }
  }

  /**
   * Any non-2xx status here, including 401, becomes a plain `IOException`; only the token POST
   * separates out auth failures.
   */
  private MiniJSON.JSONObject getJsonObject(String url) throws IOException {
    logInfo("Plugin 'Solsta': URL=" + url);
    Request request = new Request.Builder()
        .url(url)
        .header("User-Agent", "ManifestAPI")
        .header("Accept", "application/json")
        .build();

    try (Response response = client.newCall(request).execute()) {
      String responseBody = response.body() != null ? response.body().string() : "";
      if (!response.isSuccessful()) {
        throw new IOException("Failed request: " + response.code() + buildResponseSuffix(responseBody));
      }
      return parseJsonObject(responseBody, url);
    }
  }

  /**
   * The `error` check runs before the `access_token` lookup, so a response carrying both is still
   * treated as a login failure.
   */
  static String extractAccessToken(String output) throws IOException {
    if (output == null || output.trim().length() == 0) {
      throw new IOException("Login returned no output");
    }
    MiniJSON.JSONObject obj = parseJsonObject(output, "token response");
    if (obj.containsKey("error")) {
      throw new TokenAuthException(buildErrorMessage(obj));
    }
    String accessToken = getRequiredString(obj, "access_token", "token response");
    if (accessToken.length() == 0) {
      throw new IOException("Token response missing access_token");
    }
    return accessToken;
  }

  private static String buildOrgLookupUrl(String audience, String clientId) throws IOException {
    HttpUrl baseUrl = HttpUrl.parse(audience);
    if (baseUrl == null) {
      throw new IOException("Invalid audience: " + audience);
    }
    // The appended segment leaves the URL ending in "orglookup/", and the client id is
    // query-encoded, giving "orglookup/?clientId=abc" for id "abc".
    return baseUrl.newBuilder()
        .addPathSegments("orglookup/")
        .addQueryParameter("clientId", clientId)
        .build()
        .toString();
  }

  private static String audienceForStage(String stage) {
    return "prod".equalsIgnoreCase(stage) ? DEF_AUDIENCE_URL : "https://api-" + stage + ".deploy.example/";
  }

  /**
   * The payload is trimmed before parsing, and a parser exception is rethrown as `IOException`
   * with `context` naming what was being parsed.
   */
  private static MiniJSON.JSONObject parseJsonObject(String payload, String context) throws IOException {
    MiniJSON parser = new MiniJSON();
    try {
      return parser.parseObject(payload.trim());
    } catch (MiniJSON.MJSONException e) {
      throw new IOException("Failed to parse " + context + ": " + e.getMessage(), e);
    }
  }

  private static String getRequiredString(MiniJSON.JSONObject obj, String key, String context) throws IOException {
    try {
      return obj.getCheckedString(key);
    } catch (MiniJSON.MJSONException e) {
      throw new IOException("Missing " + key + " in " + context, e);
    }
  }

  /**
   * The error "invalid_client" with description "bad secret" gives "Login failed: invalid_client
   * bad secret"; the description alone gives "Login failed: bad secret"; neither gives "Login
   * failed".
   */
  private static String buildErrorMessage(MiniJSON.JSONObject obj) {
    StringBuilder message = new StringBuilder("Login failed");
    String error = getOptionalValue(obj, "error");
    String description = getOptionalValue(obj, "error_description");
    if (error != null) {
      message.append(": ").append(error);
    }
    if (description != null) {
      if (error == null) {
        message.append(": ");
      } else {
        message.append(" ");
      }
      message.append(description);
    }
    return message.toString();
  }

  /**
   * Returns null for an absent key, a null value or text that is blank after trimming; non-string
   * values are turned into text with `String.valueOf`.
   */
  private static String getOptionalValue(MiniJSON.JSONObject obj, String key) {
    if (!obj.containsKey(key)) {
      return null;
    }
    Object value = obj.get(key);
    if (value == null) {
      return null;
    }
    String text = String.valueOf(value).trim();
    return text.length() == 0 ? null : text;
  }

  private static boolean isTokenAuthFailure(int code) {
    return code == HTTP_BAD_REQUEST || code == HTTP_UNAUTHORIZED || code == HTTP_FORBIDDEN;
  }

  /**
   * For a JSON body, `error_description` wins over `error`, and JSON with neither field yields an
   * empty suffix. A body that isn't a JSON object is appended raw, with CR and LF turned into
   * spaces so the message stays on one line.
   */
  private static String buildResponseSuffix(String responseBody) {
    if (responseBody == null || responseBody.trim().length() == 0) {
      return "";
    }
    try {
      MiniJSON.JSONObject obj = parseJsonObject(responseBody, "error response");
      String error = getOptionalValue(obj, "error");
      String description = getOptionalValue(obj, "error_description");
      String detail = description != null ? description : error;
      return detail == null ? "" : ": " + detail;
    } catch (IOException e) {
      String compact = responseBody.trim().replace('\n', ' ').replace('\r', ' ');
      return compact.length() > 0 ? ": " + compact : "";
    }
  }

  private void logInfo(String text) {
    if (log != null) {
      log.println(text);
    } else {
      System.out.println(text);
    }
  }

}
