/*
 * Unchecked exception with no message or extra state, so callers need not declare it.
 */
package com.pelvera.replicator.exceptions;

public class ReplicaDisabledException extends RuntimeException
{
}
