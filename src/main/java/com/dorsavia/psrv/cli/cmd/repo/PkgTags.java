/*
 * Adds or removes tags on one or more packages with a single AddRemovePackageTags request. Exactly
 * one of -add and -remove must be set, and at least one package id and one tag must be given. Only
 * the matching tag set of the request is filled in.
 */
package com.dorsavia.psrv.cli.cmd.repo;

import com.dorsavia.psrv.api.AddRemovePackageTags;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.ListOption;

import java.util.HashSet;
import java.util.List;

public class PkgTags extends Command {

	public PkgTags() {
		super("tag", false);
		
		setHelp("Add or remove tags to package(s)");
		addOption(new ListOption("package").setHelp("Package ids"));
		addOption(new BoolOption("add").setHelp("Add tags in package(s)"));
		addOption(new BoolOption("remove").setHelp("Remove tags in package(s)"));
		
		// Repeatable, so every remaining word on the command line is taken as a tag.
		addArgument("tags").setRepeatable(true);
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		PsrvClient client = PsrvClient.get(this);
		SimpleClient http = client.newHttpClient();
		
		boolean add = context.getBool("add", false);
		boolean remove = context.getBool("remove", false);
		
		if (add && remove)
			throw new InvalidUsageException(this, "Options -add and -remove are exclusive");
		
		if (!add && !remove)
			throw new InvalidUsageException(this, "Use -add or -remove to change package tags");
		
		AddRemovePackageTags req = new AddRemovePackageTags();
		// Ids are collected into a set, so a package id given twice is sent once.
		req.packageIds = new HashSet<>();
		req.packageIds.addAll(context.<String> getList("package"));
		if (req.packageIds.isEmpty())
			throw new InvalidUsageException(this, "Option -package is mandatory");
		
		List<String> tags = context.getArgumentList("tags");
		if (tags.isEmpty())
			throw new InvalidUsageException(this, "No tags specified");
		
		// Only one of addedTags or removedTags is assigned here. Tags are put in a set, so
		// duplicates collapse.
		if (add) {
			req.addedTags = new HashSet<>();
			req.addedTags.addAll(tags);
		} else {
			req.removedTags = new HashSet<>();
			req.removedTags.addAll(tags);
		}
		
		http.postJSON("/api/repository/package/addRemoveTags", req);
	}
}
