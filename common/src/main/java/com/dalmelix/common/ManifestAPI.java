/*
 * Client for a manifest and config HTTP service: it obtains a bearer token for a client ID and
 * secret, reads the service base URL from the token's audience claim, and issues GET requests
 * whose JSON replies become [id, name] rows, single matching objects or location maps. Public
 * request methods call requestToken first, which serves tokens from a process-wide cache shared by
 * all instances, then build a URL from the claim and pass it to requestPairJSON. requestPairJSON
 * sends the request and, on a 401 to 498 status, drops the cached token, fetches a new one and
 * retries once. Replies go through getItemsFromJsonString, which accepts a bare array or an object
 * with an items array. Lookup helpers and confirmIdentifiers build on these calls to turn names
 * into IDs or yes/no answers.
 */
package com.dalmelix.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Instances hold only configuration (stage, log stream, injected generator and HTTP client); the
 * token cache is static, so instances given the same credentials share tokens.
 */
public final class ManifestAPI {

    /**
     * Maps clientId + "/" + secret to the last non-empty token issued; an entry lives until a 401
     * to 498 reply removes it, and Hashtable synchronizes each single get, put and remove across
     * instances.
     */
    private final static Map<String,String> TOKEN_CACHE = new Hashtable<String,String>();
    /**
     * Caps releases twice: in the limit query parameter and in the client-side loop of
     * requestReleases.
     */
    private static final int MAX_RELEASE_ITEMS_RETURNED = 10;

    /**
     * When set, used for every request in place of a freshly built OkHttpClient.
     */
    private Call.Factory altClient = null;
    /**
     * When set, used for every uncached token request whatever credentials are passed; otherwise a
     * new TokenGenerator is built for each such request.
     */
    private TokenGenerator tokenGenerator = null;
    /**
     * Passed to the token generator; only the String constructor changes it from "prod".
     */
    private String stage = "prod";
    /**
     * When null, log messages go to the standard streams without a level prefix.
     */
    private final PrintStream log;

    /**
     * Uses the default token generator and HTTP client with the given stage, such as the value
     * getStage reads from disk.
     */
    public ManifestAPI(String paramStage) {
        log = null;
        stage = paramStage;
    }

    /**
     * Keeps stage "prod" and no log stream; every uncached token comes from the given generator.
     */
    public ManifestAPI(TokenGenerator generator) {
        log = null;
        tokenGenerator = generator;
    }

    /**
     * Both the token source and the HTTP transport are injected here; stage stays "prod" and logs
     * go to the standard streams.
     */
    public ManifestAPI(TokenGenerator generator, Call.Factory httpClient) {
        log = null;
        tokenGenerator = generator;
        altClient = httpClient;
    }

    /**
     * Routes log output, with ERROR:/INFO: prefixes, to the stream, which is also handed to any
     * TokenGenerator this instance builds; stage stays "prod".
     */
    public ManifestAPI(PrintStream logStream) {
        log = logStream;
    }


    /**
     * Returns the audience claim of a JWT as the service base URL, reading only the payload part
     * and ignoring the signature. Every failure, from an empty token to a missing claim, is
     * reported as IllegalArgumentException, which the public methods do not turn into IOException.
     */
    private static String axisUrlFromToken(String token) {

        // Decode JWT token
        if ((token == null) || (token.isEmpty()))
            throw new IllegalArgumentException("Missing JWT token");
        // The limit of 3 keeps any extra dots inside the last part, so "h.p.s" yields
        // ["h","p","s"] and a two-part "h.p" still passes the length check.
        String tokenParts[] = token.split("\\.",3);
        if ((tokenParts.length < 2) || (tokenParts[1].isEmpty()))
            throw new IllegalArgumentException("Invalid JWT token");
        byte[] payloadBytes;
        try {
            // The URL-safe decoder matches JWT's base64url encoding and accepts the unpadded form
            // JWTs use.
            payloadBytes = Base64.getUrlDecoder().decode(tokenParts[1]);
        } catch(IllegalArgumentException x) {
            throw new IllegalArgumentException("Invalid JWT token payload", x);
        }
        MiniJSON.JSONObject payload;
        try {
            payload = new MiniJSON().parseObject(new String(payloadBytes, StandardCharsets.UTF_8));
            // The claim is returned as is; callers append "manifest/" or "config/" with no
            // separator, so the claim is expected to end with a slash.
            if (payload.containsKey("https://snxd.com/aud")) {
                return payload.getCheckedString("https://snxd.com/aud");
            }
        } catch (MiniJSON.MJSONException x) {
            throw new IllegalArgumentException("Invalid JWT token payload", x);
        }
        throw new IllegalArgumentException("Missing https://snxd.com/aud");
    }

    /**
     * Reads the stage from the first line of stage.txt under basePath, falling back to "prod" when
     * the file is missing, its first line is empty or reading fails. The length check runs before
     * trimming, so a line of only spaces gives an empty stage, not the default.
     */
    public static String getStage(File basePath) {
        String stage = "prod";
        File stageFile = new File(basePath, "stage.txt");
        if (stageFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(stageFile))) {
                String stageName = reader.readLine();
                if (stageName != null && stageName.length() > 0) {
                    stage = stageName.trim();
                }
            } catch (FileNotFoundException e) {
                // Unlikely
            } catch (IOException e) {
                // Keep the default stage
            }
        }
        return stage;
    }

    /**
     * Builds a new client per request unless one was injected, so calls on a default instance
     * share no connection pool.
     */
    private Call.Factory buildHttpClient() {
        if (altClient != null)
            return altClient;
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        return clientBuilder.build();
    }

    /**
     * The injected generator wins even when the credentials differ from the ones it was built
     * with.
     */
    private TokenGenerator getTokenGenerator(String clientId, String clientSecret)
    {
        if (tokenGenerator != null)
            return tokenGenerator;
        return new TokenGenerator(clientId, clientSecret, log);
    }

    /**
     * Without a stream the message goes to standard error with no prefix.
     */
    public void errorLog(String message) {
        if (log != null)
            log.println("ERROR:" + message);
        else
            System.err.println(message);
    }

    /**
     * Same routing as errorLog, using standard output in place of standard error.
     */
    public void infoLog(String message) {
        if (log != null)
            log.println("INFO:" + message);
        else
            System.out.println(message);
    }

    /**
     * An empty secret is allowed here, an empty client ID is not. A cache hit makes no network
     * call; otherwise a token is requested for the configured stage and cached only when
     * non-empty, so a null or empty result reaches the caller and the next call asks again.
     */
    public String requestToken(String clientId, String secret) throws IOException {
        if ((clientId == null) || (secret == null) || (clientId.length() == 0))
            throw new IOException("Missing credentials");
        String cacheKey = makeCacheKey(clientId, secret);
        // Interned keys give one monitor per credential pair, so concurrent callers with the same
        // credentials wait for a single token request instead of each fetching one.
        synchronized (cacheKey.intern()) {
            String oldToken = TOKEN_CACHE.get(cacheKey);
            if (oldToken != null && oldToken.length() > 0)
                return oldToken;
            TokenGenerator generator = getTokenGenerator(clientId, secret);
            String newToken = generator.requestToken(stage);
            if (newToken != null && newToken.length() > 0)
                TOKEN_CACHE.put(cacheKey, newToken);
            return newToken;
        }
    }
    /**
     * Normalizes a reply to its item list: a bare array becomes the value of an items key, an
     * object must already carry items, and any other text, including an empty body, yields no
     * items.
     */
    private Object[] getItemsFromJsonString(String jsonDoc) throws MiniJSON.MJSONException {
        // Wrap a bare array so the items can be read directly
        jsonDoc = jsonDoc.trim();
        MiniJSON.JSONObject obj;
        if (jsonDoc.startsWith("[")) {
            // Example: "[{...},{...}]" becomes "{"items":[{...},{...}]}", so both reply shapes are
            // read by the same getCheckedArray call.
            String patchedDoc = "{\"items\":" + jsonDoc + "}";
            obj = new MiniJSON().parseObject(patchedDoc);
        } else if (jsonDoc.startsWith("{")) {
            obj = new MiniJSON().parseObject(jsonDoc);
        } else {
            return new Object[0];
        }
        return obj.getCheckedArray("items");
    }


    /**
     * Sends one authorized GET and returns the raw body only for status 200; the credentials are
     * used solely to refresh the token when the reply looks like an auth failure.
     */
    private String requestPairJSON(String clientId, String secret, HttpUrl url, String tkn) throws IOException {
        infoLog("Plugin 'Solsta': URL="+url);

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "ManifestAPI")
                .addHeader("Accept", "application/json; q=0.5")
                .addHeader("Authorization", "Bearer " + tkn)
                .build();
        Call.Factory client = buildHttpClient();
        Response resp = client.newCall(request).execute();
        infoLog("Plugin 'Solsta': CODE=" + resp.code());
        // Both bounds are exclusive, so 401 to 498 trigger a token refresh while 400 and 499 fall
        // through to the generic failure below. Example: 403 refreshes and retries; 400 throws
        // "Failed request: 400".
        if ((resp.code() > 400) && (resp.code() < 499)) {
            resp.close();
            // Credentials probably failed
            if ((clientId == null) || (secret == null) || (clientId.length() <= 0) || (secret.length() <= 0))
                throw new IOException("Not authorized.  Enter new credentials.");
            String cacheKey = makeCacheKey(clientId, secret);
            // Locking the same interned key as requestToken keeps this removal from racing a
            // concurrent token fetch for these credentials.
            synchronized (cacheKey.intern()) {
                TOKEN_CACHE.remove(cacheKey);
            }
            String newTkn = requestToken(clientId, secret);
            if ((newTkn == null) || (newTkn.length() == 0))
                throw new IOException("Not authorized.  Credentials failed.");
            // Null credentials make this the last attempt; its reply, success or failure, is
            // final.
            return requestPairJSON(null, null, url, newTkn);
        }
        // Any status other than 200, including other 2xx codes such as 204, counts as failure.
        if (resp.code() != 200) {
            resp.close();
            throw new IOException("Failed request: " + resp.code());
        }

        // return JSON String
        return resp.body().string();
    }

    /**
     * Turns a list reply into [id, name] rows read from idKey and nameKey of each object item,
     * skipping items that are not objects. Parse errors are logged and rethrown as IOException
     * wrapping the MJSONException.
     */
    private String[][] requestPairList(String clientId, String secret, HttpUrl url, String tkn, String idKey, String nameKey, boolean sort) throws IOException {
        String result = requestPairJSON(clientId, secret, url, tkn);

        // Parse JSON
        try {
            Object[] items = getItemsFromJsonString(result);

            List<String[]> objs = new ArrayList<>();
            for (Object o : items) {
                if (o instanceof MiniJSON.JSONObject) {
                    MiniJSON.JSONObject prod = (MiniJSON.JSONObject) o;
                    String id = prod.getCheckedString(idKey);
                    String name = prod.getCheckedString(nameKey);
                    // Rows with a blank id or name are dropped, though kept rows store the
                    // untrimmed values; the lookup methods rely on this to read a non-empty id as
                    // an earlier match.
                    if ((id.trim().length() > 0) && (name.trim().length() > 0)) {
                        objs.add(new String[]{id, name});
                    }
                }
            }
            if (sort) {
                // Case-insensitive on the name column, so "alpha" sorts before "Beta"; with sort
                // false the reply order is kept.
                objs.sort((o1, o2) -> o1[1].compareToIgnoreCase(o2[1]));
            }
            infoLog("Plugin 'Solsta' (" + idKey + "): Returning " + objs.size() + " results.");
            return objs.toArray(new String[0][]);
        } catch (MiniJSON.MJSONException e) {
            errorLog("Plugin 'Solsta': ERR=" + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Returns the first object item whose idKey value equals idVal exactly, or null when none
     * does.
     */
    public MiniJSON.JSONObject requestJSONObject(String clientId, String secret, HttpUrl url, String tkn, String idKey, String idVal) throws IOException {
        String result = requestPairJSON(clientId, secret, url, tkn);

        // Parse JSON
        try {
            Object[] items = getItemsFromJsonString(result);

            for (Object o : items) {
                if (o instanceof MiniJSON.JSONObject) {
                    MiniJSON.JSONObject prod = (MiniJSON.JSONObject) o;
                    String id = prod.getCheckedString(idKey);
                    if (idVal.equals(id)) {
                        return prod;
                    }
                }
            }
            return null;
        } catch (MiniJSON.MJSONException e) {
            errorLog("Plugin 'Solsta': ERR=" + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Lists the products visible to the credentials as [product id, name] rows sorted by name.
     */
    public String[][] requestProducts(String clientId, String secret) throws IOException {
        String token = requestToken(clientId, secret);
        if ((token == null) || (token.length() == 0))
            throw new IOException("Not authorized");
        // The base URL comes from the token itself, so each call follows whichever service the
        // current token names.
        HttpUrl baseUrl = HttpUrl.parse(axisUrlFromToken(token) + "manifest/");
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("product")
                .build();

        return requestPairList(clientId, secret, url, token, "product", "name", true);
    }

    /**
     * Asks for one product by ID and returns the first item whose product value equals it and
     * which also has a name key, or null when none matches.
     */
    public MiniJSON.JSONObject requestProduct(String clientId, String secret, String product) throws IOException {
        String token = requestToken(clientId, secret);
        if ((token == null) || (token.length() == 0))
            throw new IOException("Not authorized");
        if ((product == null) || (product.length() == 0))
            throw new IOException("Missing parameters");
        HttpUrl baseUrl = HttpUrl.parse(axisUrlFromToken(token) + "manifest/");
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("product")
                .addQueryParameter("product", product)
                .build();
        String result = requestPairJSON(clientId, secret, url, token);

        // Parse JSON
        try {
            Object[] items = getItemsFromJsonString(result);
            for (Object o : items) {
                if (o instanceof MiniJSON.JSONObject) {
                    MiniJSON.JSONObject prod = (MiniJSON.JSONObject) o;
                    // get returns the raw value, so a non-string product value never equals the
                    // requested ID.
                    if ((prod.containsKey("product"))
                            && (prod.containsKey("name"))
                            && (prod.get("product").equals(product))) {
                        return prod;
                    }
                }
            }
            return null;
        } catch (MiniJSON.MJSONException e) {
            errorLog("Plugin 'Solsta': ERR=" + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * All three identifiers must be non-empty; the match is on the repository value of an item
     * that also has a name key, and null means no such item.
     */
    public MiniJSON.JSONObject requestRepository(String clientId, String secret, String product, String env, String repo) throws IOException {
        String token = requestToken(clientId, secret);
        if ((token == null) || (token.length() == 0))
            throw new IOException("Not authorized");
        if ((product == null) || (product.length() == 0) || (env == null) || (env.length() == 0) || (repo == null) || (repo.length() == 0))
            throw new IOException("Missing parameters");
        HttpUrl baseUrl = HttpUrl.parse(axisUrlFromToken(token) + "manifest/");
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("repository")
                .addQueryParameter("product", product)
                .addQueryParameter("env", env)
                .addQueryParameter("repository", repo)
                .build();
        String result = requestPairJSON(clientId, secret, url, token);

        // Parse JSON
        try {
            Object[] items = getItemsFromJsonString(result);
            for (Object o : items) {
                if (o instanceof MiniJSON.JSONObject) {
                    MiniJSON.JSONObject repoObj = (MiniJSON.JSONObject) o;
                    if ((repoObj.containsKey("name"))
                            && (repoObj.containsKey("repository"))
                            && (repoObj.get("repository").equals(repo))
                    ) {
                        return repoObj;
                    }
                }
            }
            return null;
        } catch (MiniJSON.MJSONException e) {
            errorLog("Plugin 'Solsta': ERR=" + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Fetches one release by its full ID; unlike the other single lookups only the release key is
     * checked, with no name key required.
     */
    public MiniJSON.JSONObject requestRelease(String clientId, String secret, String product, String env, String repo, String release) throws IOException {
        String token = requestToken(clientId, secret);
        if ((token == null) || (token.length() == 0))
            throw new IOException("Not authorized");
        if (
            (product == null) || (product.length() == 0)
            || (env == null) || (env.length() == 0)
            || (repo == null) || (repo.length() == 0)
            || (release == null) || (release.length() == 0)
        ) {
            throw new IOException("Missing parameters");
        }
        HttpUrl baseUrl = HttpUrl.parse(axisUrlFromToken(token) + "manifest/");
        HttpUrl url = baseUrl.newBuilder()
            .addPathSegments("release")
            .addQueryParameter("product", product)
            .addQueryParameter("env", env)
            .addQueryParameter("repository", repo)
            .addQueryParameter("release", release)
            .build();
        String result = requestPairJSON(clientId, secret, url, token);

        // Parse JSON
        try {
            Object[] items = getItemsFromJsonString(result);
            for (Object o : items) {
                if (o instanceof MiniJSON.JSONObject) {
                    MiniJSON.JSONObject releaseObj = (MiniJSON.JSONObject) o;
                    if ((releaseObj.containsKey("release") && releaseObj.get("release").equals(release))) {
                        return releaseObj;
                    }
                }
            }
            return null;
        } catch (MiniJSON.MJSONException e) {
            errorLog("Plugin 'Solsta': ERR=" + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Returns the first item whose env value equals env and which has a name key, or null;
     * confirmIdentifiers and requestLocationPair build on it.
     */
    public MiniJSON.JSONObject requestEnvironment(String clientId, String secret, String product, String env) throws IOException {
        String token = requestToken(clientId, secret);
        if ((token == null) || (token.length() == 0))
            throw new IOException("Not authorized");
        if ((product == null) || (product.length() == 0) || (env == null) || (env.length() == 0))
            throw new IOException("Missing parameters");
        HttpUrl baseUrl = HttpUrl.parse(axisUrlFromToken(token) + "manifest/");
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("env")
                .addQueryParameter("product", product)
                .addQueryParameter("env", env)
                .build();
        String result = requestPairJSON(clientId, secret, url, token);

        // Parse JSON
        try {
            Object[] items = getItemsFromJsonString(result);
            for (Object o : items) {
                if (o instanceof MiniJSON.JSONObject) {
                    MiniJSON.JSONObject envObj = (MiniJSON.JSONObject) o;
                    if ((envObj.containsKey("name"))
                            && (envObj.containsKey("env"))
                            && (envObj.get("env").equals(env))
                    ) {
                        return envObj;
                    }
                }
            }
            return null;
        } catch (MiniJSON.MJSONException e) {
            errorLog("Plugin 'Solsta': ERR=" + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Environments of one product as [env id, name] rows, sorted by name.
     */
    public String[][] requestEnvironments(String clientId, String secret, String product) throws IOException {
        String token = requestToken(clientId, secret);
        if ((token == null) || (token.length() == 0))
            throw new IOException("Not authorized");
        if ((product == null) || (product.length() == 0))
            throw new IOException("Missing parameters");
        HttpUrl baseUrl = HttpUrl.parse(axisUrlFromToken(token) + "manifest/");
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("env")
                .addQueryParameter("product", product)
                .build();

        return requestPairList(clientId, secret, url, token, "env", "name", true);
    }

    /**
     * Repositories of one product and environment as [repository id, name] rows, sorted by name;
     * env is sent unchanged, and lookupRepositoryId passes an environment ID here.
     */
    public String[][] requestRepositories(String clientId, String secret, String product, String env) throws IOException {
        String token = requestToken(clientId, secret);
        if ((token == null) || (token.length() == 0))
            throw new IOException("Not authorized");
        if ((product == null) || (product.length() == 0) || (env == null) || (env.length() == 0))
            throw new IOException("Missing parameters");
        HttpUrl baseUrl = HttpUrl.parse(axisUrlFromToken(token) + "manifest/");
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("repository")
                .addQueryParameter("product", product)
                .addQueryParameter("env", env)
                .build();

        return requestPairList(clientId, secret, url, token, "repository", "name", true);
    }

    /**
     * Lists at most ten releases, newest first by creation time, as [release id, label] rows where
     * the label is the version plus the first eight ID characters in brackets. An optional filter
     * becomes a server-side search over that same label text.
     */
    public String[][] requestReleases(String clientId, String secret, String product, String env, String repository, String filter) throws IOException {
        String token = requestToken(clientId, secret);
        if ((token == null) || (token.length() == 0))
            throw new IOException("Not authorized");
        if ((product == null) || (product.length() == 0) || (env == null) || (env.length() == 0) || (repository == null) || (repository.length() == 0))
            throw new IOException("Missing parameters");
        HttpUrl baseUrl = HttpUrl.parse(axisUrlFromToken(token) + "manifest/");
        HttpUrl.Builder urlBuilder =  baseUrl.newBuilder()
                .addPathSegments("release")
                .addQueryParameter("product", product)
                .addQueryParameter("env", env)
                .addQueryParameter("repository", repository)
                .addQueryParameter("limit", "" + MAX_RELEASE_ITEMS_RETURNED)
                .addQueryParameter("sortDirection", "backward")
                .addQueryParameter("sortField", "createdTime");
        if ((filter != null) && (filter.length() > 0)) {
            // Escape backslashes first so they cannot cancel the quote escaping
            String escapedFilter = filter.replaceAll("\\\\", "\\\\\\\\").replaceAll("'","\\\\'").toLowerCase();
            StringBuilder query = new StringBuilder();
            query.append("'"+escapedFilter+"'");
            query.append(" in ");
            // Builds the same text as the label made in the loop below, version + " [" + first
            // eight ID characters + "]", so a filter matches part of what the user sees.
            query.append("lower(version + ' [' + left(release,8) + ']')");
            urlBuilder.addQueryParameter("searchQuery", query.toString());
        }
        HttpUrl url = urlBuilder
                .build();
        String result = requestPairJSON(clientId, secret, url, token);

        // Parse JSON
        try {
            Object[] items = getItemsFromJsonString(result);

            List<String[]> objs = new ArrayList<>();
            for (Object o : items) {
                if (o instanceof MiniJSON.JSONObject) {
                    MiniJSON.JSONObject prod = (MiniJSON.JSONObject) o;
                    String id = prod.getCheckedString("release");
                    String version = prod.getCheckedString("version");
                    String nameId = id;
                    // IDs shorter than eight characters are kept whole; release "abcdef0123" with
                    // version "1.2" gives the label "1.2 [abcdef01]".
                    if (nameId.length() >= ID_CHARS)
                        nameId = nameId.substring(0,ID_CHARS);
                    String name = version + " [" + nameId + "]";
                    objs.add(new String[]{id, name});
                    // The server is asked for the same limit; this check keeps the result at ten
                    // even if more items come back.
                    if (objs.size() == MAX_RELEASE_ITEMS_RETURNED)
                        break;
                }
            }
            infoLog("Plugin 'Solsta' (release): Returning "+objs.size()+" results.");
            return objs.toArray(new String[0][]);
        } catch (MiniJSON.MJSONException e) {
            errorLog("Plugin 'Solsta': ERR=" + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * The level checked depends on which arguments are null: null env checks the product, null
     * repo checks the environment, otherwise the repository. Only IOException becomes false; an
     * IllegalArgumentException from a bad token still propagates.
     */
    public boolean confirmIdentifiers(String clientId, String secret, String product, String env, String repo) {
        try {
            if (env == null) {
                // Confirm product
                MiniJSON.JSONObject prod = requestProduct(clientId, secret, product);
                return prod != null;
            } else if (repo == null) {
                // Confirm environment
                MiniJSON.JSONObject envObj = requestEnvironment(clientId, secret, product, env);
                return envObj != null;
            } else {
                // Confirm repository
                MiniJSON.JSONObject repoObj = requestRepository(clientId, secret, product, env, repo);
                return repoObj != null;
            }
        } catch (IOException ioe) {
            // A failed request counts as not confirmed
        }
        return false;
    }

    /**
     * Maps a product name to its ID by case-insensitive comparison with the names from
     * requestProducts, returning "" when no name matches. With singleOnly false the last match
     * wins; with it true a second match throws.
     */
    public String lookupProductId(String clientId, String secret, String product, boolean singleOnly) throws IOException {
        String[][] products = requestProducts(clientId, secret);
        String productId = "";
        if ((products != null) && (products.length > 0)) {
            for (String[] prod : products) {
                if (prod[1].equalsIgnoreCase(product)) {
                    // A non-empty productId can only come from an earlier match, since
                    // requestPairList drops rows with blank IDs.
                    if (singleOnly && productId.length() > 0)
                        throw new IOException("Multiple IDs found for product '" + product + "'");
                    productId = prod[0];
                }
            }
        }
        return productId;
    }

    /**
     * Same rules as lookupProductId, applied to the environments of one product.
     */
    public String lookupEnvironmentId(String clientId, String secret, String product, String envName, boolean singleOnly) throws IOException {
        String[][] envs = requestEnvironments(clientId, secret, product);
        String envId = "";
        if ((envs != null) && (envs.length > 0)) {
            for (String[] env : envs) {
                if (env[1].equalsIgnoreCase(envName)) {
                    if (singleOnly && envId.length() > 0)
                        throw new IOException("Multiple IDs found for environment '" + product + "/" + envName + "'");
                    envId = env[0];
                }
            }
        }
        return envId;
    }

    /**
     * Same rules as lookupProductId, for repositories; envId should be an ID as returned by
     * lookupEnvironmentId.
     */
    public String lookupRepositoryId(String clientId, String secret, String product, String envId, String repoName, boolean singleOnly) throws IOException {
        // NOTE: This is the 'env' id, not name!
        String[][] repos = requestRepositories(clientId, secret, product, envId);
        String repoId = "";
        if ((repos != null) && (repos.length > 0)) {
            for (String[] repo : repos) {
                if (repo[1].equalsIgnoreCase(repoName)) {
                    if (singleOnly && repoId.length() > 0)
                        throw new IOException("Multiple IDs found for repo '" + product + "/" + envId + "/" + repoName + "'");
                    repoId = repo[0];
                }
            }
        }
        return repoId;
    }

    /**
     * Joins the raw credentials with a slash; the key serves both the token cache and, once
     * interned, the per-credential lock.
     */
    private String makeCacheKey(String clientId, String secret) {
        return clientId + "/" + secret;
    }

    /**
     * Returns [sourceLocation, publishLocation] of one environment, in the order of
     * LOCATION_SOURCE_INDEX and LOCATION_PUBLISH_INDEX; an unknown environment and missing
     * location fields each raise their own IOException.
     */
    public String[] requestLocationPair(String clientId, String secret, String product, String env) throws IOException {
        MiniJSON.JSONObject envObj = requestEnvironment(clientId, secret, product, env);
        if (envObj == null)
            throw new IOException("Environment not found '" + env + "'");
        try {
            return new String[]{envObj.getCheckedString("sourceLocation"), envObj.getCheckedString("publishLocation")};
        } catch (MiniJSON.MJSONException x) {
            throw new IOException("No environment location found.");
        }
    }

    /**
     * Collects the distinct sourceLocation values of a product's environments into a JSON object
     * under "locations", throwing when none are found. Environments whose sourceLocation is blank
     * are dropped by requestPairList and never counted.
     */
    public MiniJSON.JSONObject requestSourceLocations(String clientId, String secret, String product) throws IOException {
        String token = requestToken(clientId, secret);
        if ((token == null) || (token.length() == 0))
            throw new IOException("Not authorized");
        Set<String> unique = new HashSet<String>();
        requestLocationPairs(clientId, secret);

        if ((product == null) || (product.length() == 0))
            throw new IOException("No Product");
        HttpUrl baseUrl = HttpUrl.parse(axisUrlFromToken(token) + "manifest/");
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("env")
                .addQueryParameter("product", product)
                .build();
        // Rows come back as [env id, sourceLocation], so the name column carries the location;
        // sorting is off because the values go into an unordered set.
        String[][] lst = requestPairList(clientId, secret, url, token, "env", "sourceLocation", false);
        if ((lst != null) && (lst.length > 0)) {
            for (String[] l : lst) {
                // Index 1 selects the second column, the sourceLocation of each row; duplicates
                // collapse in the HashSet, so the output order is unspecified.
                unique.add(l[LOCATION_PUBLISH_INDEX]);
            }
        }
        MiniJSON.JSONObject finalLocs = new MiniJSON.JSONObject();
        if (unique.size() == 0)
            throw new IOException("No locations");
        finalLocs.put("locations", unique.toArray(new Object[0]));
        return finalLocs;
    }

    public String[] requestLocationPair(String clientId, String secret, String product) throws IOException {
        String token = requestToken(clientId, secret);
        if ((token == null) || (token.length() == 0))
            throw new IOException("Not authorized");
        if ((product == null) || (product.length() == 0))
            throw new IOException("Missing parameters");
        String[][] baseLocs = requestLocationPairs(clientId, secret);
        if (baseLocs.length > 0) {
            return baseLocs[0];
        }
        throw new IOException("No default location found.");
    }

    public Map<String,String[]>[] requestLocationsMap(String clientId, String secret) throws IOException {
        String token = requestToken(clientId, secret);
        if ((token == null) || (token.length() == 0))
            throw new IOException("Not authorized");
        HttpUrl baseUrl = HttpUrl.parse(axisUrlFromToken(token) + "config/");
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("location")
                .build();
        String result = requestPairJSON(clientId, secret, url, token);
        // An empty body returns no maps, before any parsing.
        if ((result == null) || (result.length() == 0))
            return new HashMap[0];
        List<Map<String,String[]>> unique = new ArrayList<Map<String,String[]>>();
        String defaultURI = "";
        try {
            MiniJSON json = new MiniJSON();
            MiniJSON.JSONObject pobj = json.parseObject(result);
            for (String pkey : pobj.keySet()) {
                // Stored lowercased so the later prefix test ignores case.
                if (pkey.equalsIgnoreCase("default")) {
                    defaultURI = pobj.getCheckedString(pkey).toLowerCase();
                    continue;
                }
                if (!(pobj.get(pkey) instanceof MiniJSON.JSONObject)) {
                    continue;
                }
                MiniJSON.JSONObject hobj = pobj.getCheckedJSONObject(pkey);
                for (String hkey : hobj.keySet()) {
                    if (!(hobj.get(hkey) instanceof MiniJSON.JSONObject)) {
                        continue;
                    }
                    MiniJSON.JSONObject fobj = hobj.getCheckedJSONObject(hkey);
                    if ((fobj.containsKey("hints")) && (fobj.get("hints") instanceof MiniJSON.JSONObject)) {
                        MiniJSON.JSONObject iobj = fobj.getCheckedJSONObject("hints");
                        // Hosts without a string publish hint add no map; an empty publish string
                        // still adds a map, just without a publish entry, which later steps check
                        // for.
                        if ((iobj.containsKey("publish")) && (iobj.get("publish") instanceof String)) {
                            Map<String,String[]> set = new LinkedHashMap<String,String[]>();
                            for (String ikey : iobj.keySet()) {
                                if (!(iobj.get(ikey) instanceof String)) {
                                    continue;
                                }
                                String burl = iobj.getCheckedString(ikey);
                                if (burl.length() > 0) {
                                    String puburl = pkey + "://" + hkey + "/";
                                    String[] urls = new String[] {puburl,burl};
                                    set.put(ikey, urls);
                                }
                            }
                            unique.add(set);
                        }
                    }
                }
            }
        } catch(MiniJSON.MJSONException e) {
            // A parse error is only logged; maps built before it are still returned.
            errorLog(e.getMessage());
        }
        Map<String,String[]>[] uniqueMap = unique.toArray(new Map[0]);
        if (defaultURI.length() > 0) {
            // Try to push default to [0]
            for(int i=1;i<uniqueMap.length;i++) {
                Map<String,String[]> map = uniqueMap[i];
                if (map.containsKey("publish")) {
                    String locs[] = map.get("publish");
                    if (locs[0].toLowerCase().startsWith(defaultURI)) {
                        uniqueMap[i] = uniqueMap[0];
                        uniqueMap[0] = map;
                        return uniqueMap;
                    }
                }
            }
        }
        return uniqueMap;
    }

    /**
     * Flattens the location maps to their publish pairs in the same order, so a default location
     * swapped to the front stays first; maps lacking publish are skipped.
     */
    public String[][] requestLocationPairs(String clientId, String secret) throws IOException {
        Map<String,String[]>[] locationData = requestLocationsMap(clientId, secret);
        List<String[]> locs = new ArrayList<String[]>();
        if (locationData.length > 0) {
            for (Map<String,String[]> map : locationData) {
                if (map.containsKey("publish")) {
                    locs.add(map.get("publish")); // [source,publish]
                }
            }
        }
        return locs.toArray(new String[0][]);
    }

    /**
     * Index of the source side of a location pair, as returned by requestLocationPair and
     * requestLocationPairs.
     */
    public static final int LOCATION_SOURCE_INDEX = 0;
    /**
     * Index of the publish side of a location pair; requestSourceLocations also uses it to read
     * the second column of its rows.
     */
    public static final int LOCATION_PUBLISH_INDEX = 1;
    /**
     * Number of release ID characters shown in labels; the search query in requestReleases writes
     * the same 8 in left(release,8).
     */
    private static final int ID_CHARS = 8;
}
