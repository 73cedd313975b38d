/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc.TriggerStateChangeEvent), a device SDK
 * that is not served.
 */
package com.honeywell.aidc;

public class TriggerStateChangeEvent {
}
