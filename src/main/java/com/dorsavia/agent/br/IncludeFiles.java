/*
 * Choices for which files to include; only ALL and UPDATED count as including updated files, and
 * only ALL includes all of them.
 */
package com.dorsavia.agent.br;

public enum IncludeFiles 
{
	NONE,UPDATED,ALL,SAVE,LIST;

	public boolean includeUpdated()
	{
		return this == ALL || this == UPDATED;
	}

	public boolean includeAll()
	{
		return this == ALL;
	}
}
