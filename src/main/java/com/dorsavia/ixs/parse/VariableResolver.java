/*
 * Resolves single variables, evaluates text, and groups variables by namespace.
 */
package com.dorsavia.ixs.parse;

import java.util.Properties;

public interface VariableResolver  {
	String resolve(String name, String defaultValue);
	String evaluate(String text);
	Properties getVariables(String... namespaces);
}
