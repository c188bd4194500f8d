/*
 * Argument holder with a single public ReleaseType field.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.repo.ReleaseType;

public class PublishReleaseArgs {
	public ReleaseType type;
}
