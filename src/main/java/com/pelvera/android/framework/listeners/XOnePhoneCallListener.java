package com.pelvera.android.framework.listeners;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Listens for one call at a time: after the first IDLE report that follows a call state it unregisters itself, so a new
 * instance must be registered for each call to be tracked.
 */
public class XOnePhoneCallListener extends PhoneStateListener {
	public static final String NODE_ONCALLEND = "oncallend";
	public static final String NODE_ONCALLSTART = "oncallstart";

	private String sPhoneNumber;
	/**
	 * Starts at -1, which matches no call state, so an IDLE report before any OFFHOOK never fires
	 * the call-end node.
	 */
	private int nPreviousState = -1;
	private long nStartTime;

	public XOnePhoneCallListener(String sPhoneNumber) {
		this.sPhoneNumber = sPhoneNumber;
	}

	private void setPreviousState(int nState) {
		nPreviousState = nState;
	}

	private int getPreviousState() {
		return nPreviousState;
	}

	public void register() {
		TelephonyManager tm = (TelephonyManager) xoneApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(this, LISTEN_CALL_STATE);
	}

	public void unregister() {
		TelephonyManager tm = (TelephonyManager) xoneApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(this, LISTEN_NONE);
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK:
				setPreviousState(state);
				// Duration is measured from the moment the line goes off hook, so ringing time is
				// not counted.
				nStartTime = System.currentTimeMillis();

				break;
			case TelephonyManager.CALL_STATE_RINGING:
				setPreviousState(state);

				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// Only a transition from OFFHOOK to IDLE counts as a finished call; RINGING then
				// IDLE, a missed or rejected call, only records the state.
				if (getPreviousState() == TelephonyManager.CALL_STATE_OFFHOOK) {
					setPreviousState(state);
					if (xoneApp.getAppData() != null) {
						try {
                            IXoneObject oCompany = xoneApp
                                    .getAppData().getCompany();

                            // Variables are set only when the company object defines the node, so
                            // they are not left behind when there is nothing to run.
                            if(oCompany != null && oCompany.GetNode(NODE_ONCALLEND) != null) {
                                addLastCallDetails(oCompany);
                                oCompany.ExecuteNode(NODE_ONCALLEND);
                            }
                        }
                        catch(Exception err) {
							err.printStackTrace();
                        }
					}
				} else {
					if (getPreviousState() == -1) {
						// The first report some devices send right after listen() is called comes
						// before any call, so the listener stays registered.
						break;
					}
					setPreviousState(state);
				}

				// Unregistering happens on every IDLE that follows a call state.
				unregister();

				break;
		}
	}

	private void addLastCallDetails(IXoneObject oObject) {
		oObject.setVariables("##NUMERO##", sPhoneNumber);
		// Seconds, truncated by integer division: 65400 ms gives 65.
		oObject.setVariables("##DURACION##", (System.currentTimeMillis() - nStartTime) / 1000);
	}
}
