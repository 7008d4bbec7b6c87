/*
 * Declares the shared identifiers for this plugin's build runners and the keys of the properties
 * they use. Five groups name a runner each: run, clean-up, promote, launch files and
 * create/edit/delete. Each group has a type id, a display name and a description. After them come
 * property-name keys, most with the `argument.` prefix, and one configuration-parameter key.
 * Implementers must supply `getConstants`.
 */
package com.dalmelix.common;

import org.jetbrains.annotations.NonNls;

public interface PluginConstants {
	@NonNls public static final String RUN_TYPE = "solstaRunner";
	@NonNls public static final String RUNNER_DISPLAY_NAME = "Solsta Deploy";
	public static final String RUNNER_DESCRIPTION = "Solsta Deploy runner";

	@NonNls public static final String CLEANUP_TYPE = "solstaCleaner";
	@NonNls public static final String CLEANUP_DISPLAY_NAME = "Solsta Clean-Up";
	/**
	 * Unlike the other descriptions, this one spells out what its runner does rather than
	 * repeating the display name.
	 */
	public static final String CLEANUP_DESCRIPTION = "Deletes unused data (stemming from deletions) at a given deployment location for the specified Product.";

	@NonNls public static final String PROMOTE_TYPE = "solstaPromoter";
	@NonNls public static final String PROMOTE_DISPLAY_NAME = "Solsta Promote";
	public static final String PROMOTE_DESCRIPTION = "Solsta Release Promotion runner";

	@NonNls public static final String LAUNCH_ARGS_TYPE = "solstaLaunchArgs";
	@NonNls public static final String LAUNCH_ARGS_DISPLAY_NAME = "Solsta Launch Files";
	public static final String LAUNCH_ARGS_DESCRIPTION = "Solsta Configure Launch Files";

	@NonNls public static final String SOLSTA_CRUD_TYPE = "solstaCreate";
	@NonNls public static final String SOLSTA_CRUD_DISPLAY_NAME = "Solsta CRUD";
	public static final String SOLSTA_CRUD_DESCRIPTION = "Create/Edit/Delete Solsta Products, Environments, and Repositories";

	/**
	 * These two keys use the `teamcity.build.` prefix, while every key below them except
	 * `CONFIGPARAM_SSN_LOG_PATH` starts with `argument.`.
	 */
	public static final String PROPERTY_SOURCE_PATH = "teamcity.build.workingDir";
	public static final String PROPERTY_VERSION = "teamcity.build.version";
	public static final String PROPERTY_CERT_DATA = "argument.cert_data";
	public static final String PROPERTY_CERT_NAME = "argument.cert_name";
	/**
	 * These constants hold property names only, not the values stored under them.
	 */
	public static final String PROPERTY_CONS_CLIENTID = "argument.cons_client_id";
	public static final String PROPERTY_CONS_SECRET = "argument.cons_secret";
	public static final String PROPERTY_SSN_PRODUCT = "argument.cons_product";
	public static final String PROPERTY_SSN_ENV = "argument.cons_env";
	public static final String PROPERTY_SSN_REPO = "argument.cons_repo";
	public static final String PROPERTY_SSN_RELEASE = "argument.cons_release";
	/**
	 * The keys ending in `2` form a second product/environment/repository set alongside the
	 * unnumbered keys above.
	 */
	public static final String PROPERTY_SSN_PRODUCT2 = "argument.cons_product2";
	public static final String PROPERTY_SSN_ENV2 = "argument.cons_env2";
	public static final String PROPERTY_SSN_REPO2 = "argument.cons_repo2";
	public static final String PROPERTY_SSN_LOCATION = "argument.cons_location";
	public static final String PROPERTY_SSN_RELEASE_NOTES_URL = "argument.release_notes_url";
	public static final String PROPERTY_PROTECT_RELEASE = "argument.protect_release";
	public static final String PROPERTY_SSN_TRIAL = "argument.cons_trial";
	public static final String PROPERTY_WARNINGS_AS_ERRORS = "argument.warnings_as_errors";
	public static final String PROPERTY_AUTO_CREATE = "argument.auto_create";
	/**
	 * Keys from here through `PROPERTY_EXCLUDED_FILES`, except the three between, end in `_json`;
	 * the format of their values is up to the code that reads them.
	 */
	public static final String PROPERTY_LAUNCH_ARGS = "argument.launch_args_json";
	public static final String PROPERTY_HIDDEN_FILES = "argument.hidden_files_json";
	public static final String PROPERTY_SYNC_ATTR = "argument.sync_attributes";
	public static final String PROPERTY_SYNC_TIME = "argument.sync_timestamps";
	public static final String PROPERTY_VERBOSE_LOGGING = "argument.verbose_logging";
	public static final String PROPERTY_EXECUTABLE_FILES = "argument.executable_files_json";
	public static final String PROPERTY_INCLUDED_FILES = "argument.included_files_json";
	public static final String PROPERTY_EXCLUDED_FILES = "argument.excluded_files_json";
	public static final String PROPERTY_CREATE_PRODUCT = "argument.create_product";
	public static final String PROPERTY_DESC_PRODUCT = "argument.desc_product";
	public static final String PROPERTY_PROTECT_PRODUCT = "argument.protect_product";
	public static final String PROPERTY_CREATE_ENV = "argument.create_env";
	public static final String PROPERTY_DESC_ENV = "argument.desc_env";
	public static final String PROPERTY_PROTECT_ENV = "argument.protect_env";
	public static final String PROPERTY_UPDATE_PATH_COUNT = "argument.update_path_count";
	public static final String PROPERTY_CREATE_REPO = "argument.create_repo";
	public static final String PROPERTY_DESC_REPO = "argument.desc_repo";
	public static final String PROPERTY_PROTECT_REPO = "argument.protect_repo";
	public static final String PROPERTY_OPTIONAL = "argument.optional";
	public static final String PROPERTY_CREATE_RELEASE = "argument.create_release";

	/**
	 * The only key here without a property prefix, named as a configuration parameter.
	 */
	public static final String CONFIGPARAM_SSN_LOG_PATH = "ssn.log";

	/**
	 * Every implementing class must define this method, but the constants can be read through the
	 * interface name without implementing it.
	 */
	PluginConstants getConstants();
}
