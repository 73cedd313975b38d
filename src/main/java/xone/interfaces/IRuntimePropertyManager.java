/*
 * A variable extended with a settable array of parameters.
 */
package xone.interfaces;

import com.pelvera.interfaces.IVariable;

public interface IRuntimePropertyManager extends IVariable 
{
	Object[] getParameters ();
	void setParameters (Object[] parameters);
}
