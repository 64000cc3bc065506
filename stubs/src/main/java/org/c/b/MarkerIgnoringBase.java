package org.c.b;

/**
 * Stand-in for the base class of the in-tree no-op logger (not in the tree): nothing beyond the
 * logger type.
 */
public abstract class MarkerIgnoringBase implements org.c.Logger {
}
