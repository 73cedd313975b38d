package xone.runtime.core;

import com.pelvera.android.script.runtimeobjects.Encoder;

/**
 * The "xone.encodingutils" object of VBScript's CreateObject: the Base64 conversions of Encoder
 * (ToBase64, FromBase64) for the application that runs the script.
 */
public class XoneEncodingUtils extends Encoder {

	public XoneEncodingUtils(XoneApplication app) {
		// Encoder receives the context current at construction along with the application itself.
		super(app.currentContext(), app);
	}

	@Override
	public String getName() {
		return "EncodingUtils";
	}
}
