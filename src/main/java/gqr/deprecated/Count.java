/*
 * Wraps one mutable int counter, starting at zero, visible only within its package.
 */
package gqr.deprecated;

class Count {

	int count = 0;

}
