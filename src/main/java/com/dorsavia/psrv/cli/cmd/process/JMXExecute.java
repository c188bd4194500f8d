/*
 * Sends one JMX operation call for a selected process to the agent API. executeOnId reads the
 * MBean object name, the operation name and typed parameters, and turns each parameter into a
 * value and a matching Java type name. It packs these with the process id into a
 * JMXExecutionQuery, serialises that to JSON with Jackson and posts it with a timeout query
 * parameter.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.cmd.common.AbstractIdCommand;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.JMXExecutionQuery;

import java.util.ArrayList;
import java.util.List;

public class JMXExecute extends AbstractIdCommand {

	/**
	 * Each jmxParams argument must start with one of these prefixes, and the text after the prefix
	 * is parsed as the value. For example, "int:42" becomes Integer 42 with type name "int".
	 */
	private static final String BOOLEAN_TYPE_PREFIX = "boolean:";
	private static final String INT_TYPE_PREFIX = "int:";
	private static final String LONG_TYPE_PREFIX = "long:";
	private static final String FLOAT_TYPE_PREFIX = "float:";
	private static final String DOUBLE_TYPE_PREFIX = "double:";
	private static final String STRING_TYPE_PREFIX = "java.lang.String:";

	public JMXExecute() {
		super("execute", false, "/api/agent/");
		addArgument("jmxObjectName");
		addArgument("jmxCall");
		addArgument("jmxParams").setRepeatable(true);
		addOption("t", new SimpleOption("timeout", "timeoutValue").setHelp("Timeout in ms"));
		setHelp("Execute a JMX call on the given process.");
	}

	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();

		String objectName = context.getArgument("jmxObjectName");
		if (objectName == null) {
			throw new IllegalArgumentException("jmxObjectName is required");
		}

		String call = context.getArgument("jmxCall");
		if (call == null) {
			throw new IllegalArgumentException("jmxCall is required");
		}

		// Timeout
		int timeout = 5000;
		// Defaults to 5000 ms. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException before any request is sent.
		if (context.getOption("timeout") != null) {
			timeout = Integer.parseInt((String) context.getOption("timeout"));
		}
		List<String> paramsList = context.getArgumentList("jmxParams");

		List<Object> jmxParamsList = new ArrayList<>();
		List<String> jmxParamsTypeList = new ArrayList<>();

		// The two lists are filled in step, so index i of the values matches index i of the type
		// names, and the command-line order of the parameters is kept.
		for (String param : paramsList) {
			if (param.startsWith(BOOLEAN_TYPE_PREFIX)) {
				// Boolean.parseBoolean yields true only for "true" in any letter case, so
				// "boolean:yes" sends false rather than failing.
				jmxParamsList.add(Boolean.parseBoolean(param.substring(BOOLEAN_TYPE_PREFIX.length())));
				jmxParamsTypeList.add(boolean.class.getName());
			} else if (param.startsWith(INT_TYPE_PREFIX)) {
				jmxParamsList.add(Integer.parseInt(param.substring(INT_TYPE_PREFIX.length())));
				jmxParamsTypeList.add(int.class.getName());
			} else if (param.startsWith(LONG_TYPE_PREFIX)) {
				jmxParamsList.add(Long.parseLong(param.substring(LONG_TYPE_PREFIX.length())));
				jmxParamsTypeList.add(long.class.getName());
			} else if (param.startsWith(FLOAT_TYPE_PREFIX)) {
				jmxParamsList.add(Float.parseFloat(param.substring(FLOAT_TYPE_PREFIX.length())));
				jmxParamsTypeList.add(float.class.getName());
			} else if (param.startsWith(DOUBLE_TYPE_PREFIX)) {
				jmxParamsList.add(Double.parseDouble(param.substring(DOUBLE_TYPE_PREFIX.length())));
				jmxParamsTypeList.add(double.class.getName());
			} else if (param.startsWith(STRING_TYPE_PREFIX)) {
				jmxParamsList.add(param.substring(STRING_TYPE_PREFIX.length()));
				jmxParamsTypeList.add(String.class.getName());
			} else {
				// A parameter without a known prefix aborts the whole command, so plain text must
				// be written as "java.lang.String:text".
				throw new IllegalArgumentException("Unsupported parameter (unknown type): " + param);
			}
		}

		JMXExecutionQuery query = new JMXExecutionQuery(objectName, call, jmxParamsList.toArray(),
				jmxParamsTypeList.toArray(new String[0]), id);
		final ObjectMapper mapper = new ObjectMapper();
		final String json = mapper.writeValueAsString(query);

		// The timeout travels as a query parameter, and the id appears both in the path and inside
		// the JSON body.
		clt.post("/api/agent/jmx/execute/" + id + "?timeout=" + timeout, json);
	}

}
