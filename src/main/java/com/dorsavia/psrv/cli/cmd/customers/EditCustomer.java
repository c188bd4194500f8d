/*
 * Edits one customer: package selections, environment creation and updates, then general fields.
 * The customer id comes from a positional argument in deprecated mode, or else from the enclosing
 * SelectionContext's -id. The list options each turn into separate POST requests, sent in the
 * order selects, deselects, environment creations and then environment updates. Any other options
 * are merged into the customer record last.
 */
package com.dorsavia.psrv.cli.cmd.customers;

import com.dorsavia.psrv.api.AddRemovePackagesToCustomers;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.ListOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ServerSafe
public class EditCustomer extends Command
{
	/**
	 * When true, the customer id is a positional argument and each run prints a deprecation
	 * warning.
	 */
	private final boolean deprecatedSyntax;

	EditCustomer(boolean deprecatedSyntax)
	{
		super("edit", false);
		this.deprecatedSyntax = deprecatedSyntax;
		if (deprecatedSyntax) {
			addArgument("id");
		}
		addOption(new SimpleOption("description").setHelp("Customer description"));
		addOption(new SimpleOption("distributionId").setHelp("Distribution to deliver"));
		addOption(new ListOption("selectPackage", "packageId").setHelp("Select a package for the customer (can be repeated)."));
		addOption(new ListOption("deselectPackage", "packageId").setHelp("Deselect a package for the customer (can be repeated)."));
		addOption(new ListOption("createEnv", "name").setHelp("Create an environment for the customer (can be repeated)."));
		addOption(new ListOption("updateEnv", "name").setHelp("Overwrite an environment with PSRV environment (can be repeated)."));
		setHelp("Edit a customer");
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception
	{
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		String customerId;
		if (deprecatedSyntax) {
			warn("DEPRECATED: 'customers edit CUSTOMER ...' should be replaced with 'customer -id CUSTOMER edit ...'");
			customerId = context.getArgument("id");
		}
		else {
			customerId = context.findParent(SelectionContext.class).getId();
		}

		// Retrieve and remove package and environment options
		Map<String, Object> options = new HashMap<>(context.getOptions());
		List<String> selectPackageOption = (List<String>) context.getOption("selectPackage");
		options.remove("selectPackage");

		List<String> deselectPackageOption = (List<String>) context.getOption("deselectPackage");
		options.remove("deselectPackage");

		List<String> createEnvOption = (List<String>) context.getOption("createEnv");
		options.remove("createEnv");

		List<String> updateEnvOption = (List<String>) context.getOption("updateEnv");
		options.remove("updateEnv");

		if (selectPackageOption != null) {
			for (String packageName : selectPackageOption) {
				// Each package is sent in its own request, so an error partway leaves the earlier
				// packages already applied.
				clt.postJSON("/api/repository/customer/addRemovePackages", new AddRemovePackagesToCustomers().customerIds(customerId).addPackages(packageName));
			}
		}

		if (deselectPackageOption != null) {
			for (String packageName : deselectPackageOption) {
				clt.postJSON("/api/repository/customer/addRemovePackages", new AddRemovePackagesToCustomers().customerIds(customerId).removePackages(packageName));
			}
		}

		if (createEnvOption != null) {
			for (String envName : createEnvOption) {
				// Environment creation and overwrite send no request body; the environment name
				// travels in the URL.
				clt.postJSON(Urls.CUSTOMER_CREATE_ENV(customerId, envName), null);
			}
		}

		if (updateEnvOption != null) {
			for (String envName : updateEnvOption) {
				clt.postJSON(Urls.CUSTOMER_UPDATE_ENV(customerId, envName), null);
			}
		}

		// Edit customer general information
		if (!options.isEmpty()) {
			// Reads the current record, overlays the given fields and posts the whole map back, so
			// fields not given keep their stored values; with no such options no request is made.
			Map<String, Object> customerInfoMap = clt.getJSON(Urls.CUSTOMER(customerId), Map.class);
			customerInfoMap.putAll(options);
			clt.postJSON(Urls.CUSTOMER(customerId), customerInfoMap);
		}
	}
}
