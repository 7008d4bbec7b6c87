/*
 * Defines a TeamCity build-runner type that the server registers when the object is constructed.
 * It supplies the runner's id, display text and edit and view pages, and default properties. A
 * summary text lists the product, location and trial-run settings. A properties processor rejects
 * a step whose client id, secret, product or location is empty. Build requirements are taken
 * unchanged from the base class.
 */
package com.dalmelix.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.buildServer.requirements.Requirement;
import jetbrains.buildServer.serverSide.InvalidProperty;
import jetbrains.buildServer.serverSide.PropertiesProcessor;
import jetbrains.buildServer.serverSide.RunType;
import jetbrains.buildServer.serverSide.RunTypeRegistry;

import org.jetbrains.annotations.NotNull;

public final class SSNCleanupRunType extends RunType {

	/**
	 * Registration happens in the constructor, so creating the instance is all that is needed for
	 * the registry to know this runner type.
	 */
	public SSNCleanupRunType(RunTypeRegistry _registry) {
		_registry.registerRunType(this);
	}

	@Override
	@NotNull
	public String getType() {
		return "solstaCleaner";
	}

	@Override
	@NotNull
	public String getDisplayName()
	{
		return "Solsta Clean-Up";
	}

	@Override
	public String getDescription()
	{
		return "Deletes unused data (stemming from deletions) at a given deployment location for the specified Product.";
	}
	
	/**
	 * Appends "name: value \n" only when the value is non-null and non-empty, so unset parameters
	 * leave no line at all; e.g. Product "Alpha" yields "Product: Alpha \n".
	 */
	private void describeParam(String _name, String _value, StringBuilder _sb)
	{
		if (_value != null && _value.isEmpty() == false)
		{
			_sb.append(_name);
			_sb.append(": ");
			_sb.append(_value);
			_sb.append(" \n");
		}
	}
	
	@Override
	public boolean isSecureParameter(@NotNull
	String _paramName)
	{
		return super.isSecureParameter(_paramName);
	}
	
	@Override
	@NotNull
	public String describeParameters(@NotNull Map<String, String> _parameters)
	{
		// Lines come in the fixed order Product, Location, Trial run, and only for parameters that
		// are set; with none set the result is an empty string.
		StringBuilder sb = new StringBuilder();
		describeParam("Product", _parameters.get("argument.cons_product"), sb);
		describeParam("Location", _parameters.get("argument.cons_location"), sb);
		describeParam("Trial run", _parameters.get("argument.cons_trial"), sb);
		return sb.toString();
	}
	
	@Override
	public PropertiesProcessor getRunnerPropertiesProcessor()
	{
		return new PropertiesProcessor()
		{
			private Set<InvalidProperty> invalidProperty(String _propName, String _message) {
				return Collections.singleton(new InvalidProperty(_propName, _message));
			}
			
			// A property counts as missing when its key is absent or its value is exactly ""; a
			// value made only of spaces passes.
			private boolean noProperty(Map<String, String> _properties, String _propName) {
				return _properties.containsKey(_propName) == false || _properties.get(_propName).equals("");
			}	
		
			// Checks run in the order client id, secret, product, location, and only the first
			// missing one is reported as a one-element set, so later gaps show up only on a later
			// check.
			public Collection<InvalidProperty> process(Map<String, String> _properties)
			{
				if (noProperty(_properties, "argument.cons_client_id")) {
					return invalidProperty("argument.cons_client_id", "Please set client id");
				}
				if (noProperty(_properties, "argument.cons_secret")) {
					return invalidProperty("argument.cons_secret", "Please set client secret field");
				}
				if (noProperty(_properties, "argument.cons_product")) {
					return invalidProperty("argument.cons_product", "Please select a product");
				}
				if (noProperty(_properties, "argument.cons_location")) {
					return invalidProperty("argument.cons_location", "Please select a location");
				}
				// An empty result means all four required properties are present.
				return Collections.emptySet();
			}
		};
	}

	@Override
	public String getEditRunnerParamsJspFilePath()
	{
		return "../solstaRunner/editRunnerCleanupParameters.jsp";
	}

	@Override
	public String getViewRunnerParamsJspFilePath()
	{
		return "../solstaRunner/viewRunnerRunParameters.jsp";
	}

	@Override
	public Map<String, String> getDefaultRunnerProperties()
	{
		Map<String, String> map = new HashMap<String, String>();
		// Neither default is one of the four properties the processor requires, so a new step
		// still fails validation until those are filled in.
		map.put("argument.warnings_as_errors", "true");
		map.put("argument.cons_trial", "false");
		return map;
	}

	@Override
	@NotNull
	public List<Requirement> getRunnerSpecificRequirements(
			@NotNull
			Map<String, String> _runParameters)
	{
		List<Requirement> requirements = new ArrayList<Requirement>();
		// Copies the base requirements into a new mutable list and adds none of its own.
		requirements.addAll(super.getRunnerSpecificRequirements(_runParameters));
		return requirements;
	}

}
