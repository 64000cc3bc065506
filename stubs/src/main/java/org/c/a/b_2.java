package org.c.a;

/**
 * Stand-in for the level of a recorded event (not in the tree): the levels org.c uses.
 */
public enum b_2 {
	TRACE, ERROR
}
