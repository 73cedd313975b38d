/*
 * Three lock states, including a temporary unlock during secure provisioning.
 */
package com.pelvera.replicator;

public enum LockState {
    UNLOCKED,
    LOCKED,
    UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING,
}
