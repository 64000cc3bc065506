package org.c.a;

/**
 * Stand-in for a logging event (not in the tree): the type the substitute logger hands to its
 * delegate's log method.
 */
public interface c_2 {
}
