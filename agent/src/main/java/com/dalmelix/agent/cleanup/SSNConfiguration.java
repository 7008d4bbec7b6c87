/*
 * Holds the cleanup step's settings on top of the shared base configuration: product id, source
 * location, trial flag and a temp directory for the credentials file. The constructor adds a
 * consoleCredentials object to the shared config document, which Runner writes to
 * getConfigFilePath. getSSNArgsList validates the product id through the manifest API before it
 * builds the tool arguments.
 */
package com.dalmelix.agent.cleanup;

import com.dalmelix.agent.common.BaseSSNConfiguration;
import com.dalmelix.agent.common.Parameters;
import com.dalmelix.agent.common.ValidSolstaIds;
import com.dalmelix.common.ManifestAPI;
import com.dalmelix.common.MiniJSON;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildAgentConfiguration;

@SuppressWarnings("unused")
public final class SSNConfiguration extends BaseSSNConfiguration {
    private final String tempPath;
    private final String productId;
    private final String location;
    private final boolean trialRun;


    public SSNConfiguration(BuildAgentConfiguration agentConfiguration,
                            Map<String, String> runnerParameters,
                            AgentRunningBuild agentRunningBuild) {
		// The base constructor calls getTool before this class's fields are set, so getTool must
		// return a constant.
		super(agentConfiguration, runnerParameters, agentRunningBuild);

        // The trailing separator lets getConfigFilePath append "ssnconfig.ini" directly to the
        // temp directory.
        this.tempPath = agentConfiguration.getTempDirectory().getAbsolutePath() + File.separator;
        this.productId = Parameters.getString(runnerParameters, "argument.cons_product");
        this.location = Parameters.getString(runnerParameters, "argument.cons_location");
        this.trialRun = Parameters.getBoolean(runnerParameters, "argument.cons_trial");

        // Setup config doc
        MiniJSON.JSONObject consoleCredentials = new MiniJSON.JSONObject();
        consoleCredentials.putString("stage", super.getStage());
        consoleCredentials.putString("clientId", Parameters.getString(runnerParameters, "argument.cons_client_id"));
        consoleCredentials.putString("clientSecret", Parameters.getString(runnerParameters, "argument.cons_secret"));
        consoleCredentials.putString("grant", "clientCredentials");
        // The document written out has the shape {"consoleCredentials": {"stage": S, "clientId":
        // C, "clientSecret": X, "grant": "clientCredentials"}}.
        this.getConfig().put("consoleCredentials", consoleCredentials);
    }

    @Override
    public SSNTool getTool() {
        return SSNTool.cleanup;
    }


    @Override
    public String getSSNExecutablePath() {
	return new File(super.getExecPath()).getAbsolutePath();
    }

    String[] getSSNArgsList() throws RunBuildException {
        ManifestAPI api = new ManifestAPI(this.getStage());
        ValidSolstaIds validator = new ValidSolstaIds(this.getClientId(), this.getSecret(),
             this.productId, null, null);
        // Validation may throw RunBuildException, which Runner.getArgs catches so it can delete
        // the credentials file. The product id passed to the tool is the one the validator
        // reports, not the raw parameter.
        validator.validate(api);

        ArrayList<String> args = new ArrayList<>();
        args.addAll(Arrays.asList("--product_id=" + validator.getProductId(),
                                  "--source_location=" + this.location));

        if(this.trialRun) {
            args.add("--dry_run");
        }

        return args.toArray(new String[0]);
    }

    public String getConfigFilePath() {
	    return this.tempPath + "ssnconfig.ini";
    }
}
