/*
 * Works out which object or objects a command acts on, then passes each id to executeOnId, which
 * subclasses implement. Ids come from the nearest enclosing SelectionContext, either from its
 * explicit id option or from a search filtered by its options and by getGlobalPredicate. The
 * parent context's "id" and "multi" options decide whether the command runs once or once per
 * match.
 */
package com.dorsavia.psrv.cli.cmd.common;

import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

public abstract class AbstractIdCommand extends Command
{
	protected final String baseUrl;
	/**
	 * When true, a search that matches more than one object is rejected instead of using the first
	 * match.
	 */
	protected boolean strictSearch = true;
	/**
	 * When false, selfExecute always goes through getTargetId, so the multi option is ignored.
	 */
	protected boolean allowMulti = true;

	public AbstractIdCommand(String name, boolean acceptsSubCommands, String baseUrl)
	{
		super(name, acceptsSubCommands);

		this.baseUrl = baseUrl;
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception
	{
		// An explicit id with no multi option skips the search and uses that id as given.
		boolean singleId = (!context.getParent().hasOption("multi") && context.getParent().hasOption("id"));
		
		if (this.allowMulti && !singleId) {
			boolean multi = context.getParent().getBool("multi", false);
			Collection<String> ids = getTargetIds(context);
			if (multi) {
				for(String id : ids) {
					// Each matching id runs on context.clone() rather than on the shared context.
					ParseContext contextClone = context.clone();
					executeOnId(id, contextClone);
				}
			}
			else
			{
				// With strictSearch off, several matches run only on whichever id the collection
				// yields first.
				if (ids.size() == 1 || (ids.size() > 1 && !this.strictSearch)) {
					executeOnId(ids.iterator().next(), context);
					return;
				}
				if (ids.isEmpty()) {
					throw new IllegalArgumentException("No match");
				} else {
					throw new IllegalArgumentException("Several objects are matching");
				}
			}
		}
		else
		{
			executeOnId(getTargetId(context), context);
		}
	}

	protected abstract void executeOnId(String id, ParseContext context) throws Exception;

	protected String getTargetId(ParseContext context)
	{
		return context.findParent(SelectionContext.class).getOrSearchId(strictSearch);
	}

	protected Collection<String> getTargetIds(ParseContext context)
	{
		return context.findParent(SelectionContext.class).searchIds(getGlobalPredicate());
	}
	
	protected Predicate<Map> getGlobalPredicate()
	{
		return m -> true;
	}
}
