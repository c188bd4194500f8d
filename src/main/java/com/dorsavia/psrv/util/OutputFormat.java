package com.dorsavia.psrv.util;

/**
 * Package-private enum with two output kinds. It holds only the constants and no behavior.
 */
enum OutputFormat
{
  DEP_LIST,

  REPO_JSON,
}
