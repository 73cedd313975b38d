/*
 * Receives a field's evaluation result: new value first, then field name, then old value.
 */
package com.pelvera.interfaces;

public interface IXoneEvaluatorNotifier {
    public void FieldEvaluationCompleted(Object newValue, String fieldName, Object oldValue);
}
