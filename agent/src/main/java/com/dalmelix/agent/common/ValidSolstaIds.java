package com.dalmelix.agent.common;

import com.dalmelix.common.ManifestAPI;

import java.io.IOException;

import jetbrains.buildServer.RunBuildException;

/**
 * Checks the product setting with the Manifest service: it is taken as an id when the service
 * confirms it, else as a product name resolved to its id.
 */
public final class ValidSolstaIds {
    private final String clientId;
    private final String secret;
    private final String product;
    private final String env;
    private final String repo;
    private String productId;

    public ValidSolstaIds(String clientId, String secret, String product, String env, String repo) {
        this.clientId = clientId;
        this.secret = secret;
        this.product = product;
        this.env = env;
        this.repo = repo;
    }

    public void validate(ManifestAPI api) throws RunBuildException {
        if ((product == null) || (product.length() == 0))
            throw new RunBuildException("No product given");
        try {
            if (api.confirmIdentifiers(clientId, secret, product, null, null)) {
                productId = product;
                return;
            }
            String id = api.lookupProductId(clientId, secret, product, true);
            if (id.length() == 0)
                throw new RunBuildException("Product '" + product + "' not found");
            productId = id;
        } catch (IOException e) {
            throw new RunBuildException("Failed to validate product '" + product + "': " + e.getMessage(), e);
        }
    }

    public String getProductId() {
        return productId;
    }
}
