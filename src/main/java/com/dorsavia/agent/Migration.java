/*
 * Declares an empty class with no fields or methods.
 */
package com.dorsavia.agent;

public class Migration {
}
