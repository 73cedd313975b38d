/*
 * Event object holding a push token string; the class and its field are marked @ScriptAllowed.
 */
package xone.runtime.events;

import com.pelvera.annotations.ScriptAllowed;

@ScriptAllowed
public class EventOnPushRegistered
{
	@ScriptAllowed
	public String pushToken;
}
