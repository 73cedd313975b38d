/*
 * Marker type for executable items, which IRuntimeScope uses as break and exit targets.
 */
package xone.interfaces;

public interface IExecuteItem {
}
