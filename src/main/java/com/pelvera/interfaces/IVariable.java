/*
 * Joins reading and assignment in a named variable that may be an array, with its dimensions, its
 * contents as a Vector and an evaluator for given dimensions.
 */
package com.pelvera.interfaces;

import java.util.Vector;

import xone.interfaces.XoneScriptException;

public interface IVariable extends IReadable, IAssignable
{
Vector<Object> GetContents() throws XoneScriptException;
boolean IsArray();
/**
 * The evaluator is requested for a specific array of dimension indexes and may throw.
 */
IArrayEvaluator GetEvaluator(int[] intDimesions) throws Exception;
// Properties
String getName();
int[] GetDimensions() throws Exception ;
}
