/*
 * Array of runtime objects read by a set of indexes, with a dimension count.
 */
package xone.interfaces;

public interface IRuntimeArray {
	IRuntimeObject GetItem (Object[] indexes);
	int getDimensions ();
}
