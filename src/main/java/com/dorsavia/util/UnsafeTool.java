/*
 * Makes the unsafe subpackage's UnsafeTool available in this package without adding members.
 */
package com.dorsavia.util;

public class UnsafeTool extends com.dorsavia.util.unsafe.UnsafeTool {
}
