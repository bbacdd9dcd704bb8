/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element.filter;

public enum FilterOperation {
    /** Compares the string value. */
    EQUALS,
    /** Matches the whole string value against a regular expression. */
    MATCHES
}
