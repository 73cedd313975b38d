package com.pelvera.android.nfc.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.os.Looper;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.nfc.XoneNFCDriverActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * The XOneNFC object as the scripts of a loaded app create it, with the tags handed to the reader
 * mode of Robolectric's NFC adapter. The tags are built by the test over a tag service it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneNFCRuntimeTest {

	/**
	 * Technology codes as android.nfc.Tag takes them in its techs array; the extras array must run
	 * parallel to it, one Bundle per code.
	 */
	private static final int NFC_A = 1;
	private static final int NFC_B = 2;
	private static final int NDEF = 6;
	private static final int NDEF_FORMATABLE = 7;
	private static final int MIFARE_CLASSIC = 8;
	private static final int MIFARE_ULTRALIGHT = 9;

	/**
	 * The parameters of a callback node: the error text, which is empty on success, the tag id and
	 * the data read.
	 */
	private static final String CALLBACK_PARAMS = "<param name=\"err\"/><param name=\"id\"/><param name=\"data\"/>";

	/**
	 * A node named sName holding sParams and a JavaScript script.
	 */
	private static String node(String sName, String sParams, String sScript) {
		return "<" + sName + ">" + sParams + "<script language=\"javascript\"><![CDATA[" + sScript + "]]></script></" + sName + ">";
	}

	private EditViewHyper edit;
	private NfcAdapter adapter;

	@Before
	public void setUp() {
		// Hardware present, feature declared and adapter enabled: the state every test starts from
		// before changing any of it.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(xoneApp.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		adapter = NfcAdapter.getDefaultAdapter(xoneApp.get());
		shadowOf(adapter).setEnabled(true);
	}

	/** Opens a new object of "Tags" in the edit form, the view the reader mode and callbacks use. */
	private IXoneObject open(String sNodes) throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Tags\" sql=\"SELECT * FROM gen_Tags\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/>" + sNodes + "</coll>",
				"CREATE TABLE gen_Tags (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT)");
		app.LogonUser(TestApp.USER, TestApp.PASSWORD, null);
		Intent intent = new Intent(xoneApp.get(), EditViewHyper.class);
		intent.putExtra("collname", "Tags");
		intent.putExtra("newobject", true);
		edit = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
		xoneApp.get().setLastEditView(edit);
		// Up to 100 idles of 20 ms for the form to create its data object; null if it never does.
		for (int i = 0; i < 100 && edit.getDataObject() == null; i++)
			idle();
		return edit.getDataObject();
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	/** Waits for a callback node to set NAME. */
	private static Object waitName(IXoneObject obj) throws Exception {
		// Callbacks come back asynchronously, so this polls up to 250 times, about 5 s. It returns
		// null if NAME is never set, which then fails the caller's assertion.
		for (int i = 0; i < 250 && obj.get("NAME") == null; i++)
			idle();
		return obj.get("NAME");
	}

	/**
	 * A tag over a tag service that keeps the NDEF message written to it and answers MIFARE reads
	 * and writes from memory: 4-byte pages, or 16-byte blocks behind the NFC Forum key on a Classic.
	 */
	private static Tag tag(final int[] techs, Bundle[] extras, final AtomicReference<NdefMessage> written, final byte[] memory) {
		// written may be null only for tags never written through NDEF, and memory only for tags
		// sent no MIFARE command.
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class[]{INfcTag.class}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				String sName = method.getName();
				if (sName.equals("ndefWrite"))
					written.set((NdefMessage) args[1]);
				if (sName.equals("transceive")) {
					byte[] cmd = (byte[]) args[1];
					// The address byte counts 16-byte blocks when the tag's last technology is
					// MIFARE Classic, and 4-byte pages otherwise. Block 4 starts at byte 64, page
					// 5 at byte 20.
					int nAt = (cmd[1] & 0xFF) * (techs[techs.length - 1] == MIFARE_CLASSIC ? 16 : 4);
					// 0x60 is the Classic key-A authenticate: command, block, 4 UID bytes, then 6
					// key bytes. Status 0 means the sector opened, which happens only for the NFC
					// Forum key.
					if (cmd[0] == 0x60)
						return new TransceiveResult(Arrays.equals(Arrays.copyOfRange(cmd, 6, 12), MifareClassic.KEY_NFC_FORUM) ? 0 : 1, new byte[0]);
					// 0xA2 stores the 4 bytes after command and page; every other command, reads
					// included, gets the 16 bytes from the address.
					if (cmd[0] == (byte) 0xA2)
						System.arraycopy(cmd, 2, memory, nAt, 4);
					// Arrays.copyOfRange pads with zeros past the end of memory.
					return new TransceiveResult(0, Arrays.copyOfRange(memory, nAt, nAt + 16));
				}
				// Every other call succeeds: booleans answer true, except canMakeReadOnly, and
				// ints answer 0.
				if (method.getReturnType() == boolean.class)
					return !sName.equals("canMakeReadOnly");
				if (method.getReturnType() == int.class)
					return 0;
				return null;
			}
		});
		// Id bytes 04 1A B2 5C reach the callbacks as "041AB25C".
		Tag tag = new Tag(new byte[]{0x04, 0x1A, (byte) 0xB2, 0x5C}, techs, extras, 1, 0L, service);
		// Robolectric's connect() only flags the technology object, so the tag is marked connected here
		tag.setConnectedTechnology(techs[techs.length - 1]);
		return tag;
	}

	/**
	 * The extras Ndef reads for a tag: the message, which is null for an empty tag, a 4096-byte
	 * capacity, the card state and the type.
	 */
	private static Bundle ndefExtras(NdefMessage message) {
		Bundle extras = new Bundle();
		extras.putParcelable("ndefmsg", message);
		extras.putInt("ndefmaxlength", 4096);
		extras.putInt("ndefcardstate", 2);
		extras.putInt("ndeftype", 2);
		return extras;
	}

	@Test
	public void ndefTextWrittenToTagAndReadBack() throws Exception {
		IXoneObject obj = open(node("onwrite", "", "createObject('XOneNFC').writeNdefMessageAsync('Hola NFC', 'onwritten');")
				+ node("onwritten", CALLBACK_PARAMS, "self.setValue('NAME', 'written [' + err + '] ' + id);")
				+ node("onread", "", "xonenfc.readNdefMessageAsync('onreaddone');")
				+ node("onreaddone", CALLBACK_PARAMS, "self.setValue('NAME', 'read [' + err + '] ' + data[0]);"));

		obj.ExecuteNode("onwrite");
		assertTrue(shadowOf(adapter).isInReaderMode());
		AtomicReference<NdefMessage> written = new AtomicReference<NdefMessage>();
		// The first tag offers NFC_A and NDEF with no message yet; the write is captured in
		// written.
		shadowOf(adapter).dispatchTagDiscovered(tag(new int[]{NFC_A, NDEF}, new Bundle[]{new Bundle(), ndefExtras(null)}, written, null));
		assertEquals("written [] 041AB25C", waitName(obj));
		assertTrue("reader mode left on after the write", !shadowOf(adapter).isInReaderMode());

		// NAME is cleared so that waitName waits for the read callback instead of returning the
		// write's result.
		obj.put("NAME", null);
		obj.ExecuteNode("onread");
		// The second tag carries the captured message, so the read returns the text just written.
		shadowOf(adapter).dispatchTagDiscovered(tag(new int[]{NDEF}, new Bundle[]{ndefExtras(written.get())}, null, null));
		assertEquals("read [] Hola NFC", waitName(obj));
	}

	@Test
	public void tagWithoutNdefIsReportedToTheWriteCallback() throws Exception {
		IXoneObject obj = open(node("onwrite", "", "createObject('XOneNFC').writeNdefMessageAsync('Hola', 'onwritten');")
				+ node("onwritten", CALLBACK_PARAMS, "self.setValue('NAME', 'error ' + err);"));

		obj.ExecuteNode("onwrite");
		AtomicReference<NdefMessage> written = new AtomicReference<NdefMessage>();
		shadowOf(adapter).dispatchTagDiscovered(tag(new int[]{NFC_A}, new Bundle[]{new Bundle()}, written, null));
		// Without NDEF, the write callback gets an error naming the technologies present, and
		// nothing is written.
		assertEquals("error UnsupportedOperationException(): Incompatible tag. Available tech on tag: android.nfc.tech.NfcA", waitName(obj));
		assertEquals(null, written.get());
	}

	@Test
	public void disabledOrMissingAdapterRefusesTheRequest() throws Exception {
		IXoneObject obj = open(node("onread", "", "createObject('XOneNFC').readNdefMessageAsync('onreaddone');"));

		shadowOf(adapter).setEnabled(false);
		try {
			obj.ExecuteNode("onread");
			fail("read started with NFC disabled");
		} catch (Exception expected) {
			assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("NFC adapter must be enabled"));
		}
		// Now both checks fail, and the missing hardware is what gets reported.
		shadowOf(xoneApp.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
		try {
			obj.ExecuteNode("onread");
			fail("read started without NFC hardware");
		} catch (Exception expected) {
			assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("Device does not have an NFC adapter"));
		}
		// Neither refusal may leave reader mode on.
		assertTrue(!shadowOf(adapter).isInReaderMode());
	}

	@Test
	public void discoveredTagIsHandedToTheScriptCallback() throws Exception {
		IXoneObject obj = open(node("onlisten", "", "createObject('XOneNFC').setOnTagDiscoveredCallback(function(tag) {"
				+ " var techs = tag.getAvailableTechnologies(); self.setValue('NAME', 'found ' + techs.length + ' ' + techs[0] + ' ' + techs[1]); });"));

		obj.ExecuteNode("onlisten");
		shadowOf(adapter).dispatchTagDiscovered(tag(new int[]{NFC_A, NDEF}, new Bundle[]{new Bundle(), ndefExtras(null)}, null, null));
		// The script sees lowercase technology names, in the tag's order.
		assertEquals("found 2 nfc_a ndef", waitName(obj));
	}

	@Test
	public void dnieCardThatCannotBeReadGoesToTheErrorCallback() throws Exception {
		IXoneObject obj = open(node("ondnie", "", "createObject('XOneNFC').enableDnieReader({canNumber: '1234',"
				+ " onDnieRead: function(result) { self.setValue('NAME', 'read ' + result); },"
				+ " onDnieReadError: function(sError) { self.setValue('NAME', 'error ' + sError); }});"));

		obj.ExecuteNode("ondnie");
		assertTrue(shadowOf(adapter).isInReaderMode());
		// An NFC_B tag with nothing readable behind it ends in the error callback, not the read
		// one.
		shadowOf(adapter).dispatchTagDiscovered(tag(new int[]{NFC_B}, new Bundle[]{new Bundle()}, null, null));
		assertEquals("error IOException(): No DNIe card could be read", waitName(obj));
	}

	@Test
	public void mifareUltralightPagesWrittenAndReadBack() throws Exception {
		IXoneObject obj = open(node("onwrite", "", "createObject('XOneNFC').writeMifareUltralightAsync(['ABCD', 'EFGH'], 'onwritten');")
				+ node("onwritten", CALLBACK_PARAMS, "self.setValue('NAME', 'written [' + err + ']');")
				+ node("onread", "", "createObject('XOneNFC').readMifareUltralightAsync(5, 'onreaddone');")
				+ node("onreaddone", CALLBACK_PARAMS, "self.setValue('NAME', 'read [' + err + '] ' + data[0]);"));
		// 64 bytes, 16 pages of 4. Both tags share this array, so the read sees the write.
		byte[] memory = new byte[64];
		Bundle[] extras = {new Bundle(), new Bundle()};

		obj.ExecuteNode("onwrite");
		shadowOf(adapter).dispatchTagDiscovered(tag(new int[]{NFC_A, MIFARE_ULTRALIGHT}, extras, null, memory));
		assertEquals("written []", waitName(obj));
		obj.put("NAME", null);
		obj.ExecuteNode("onread");
		shadowOf(adapter).dispatchTagDiscovered(tag(new int[]{NFC_A, MIFARE_ULTRALIGHT}, extras, null, memory));
		// Reading page 5 returns bytes 20 to 36: "EFGH" then 12 zero bytes, so the second string
		// landed on page 5.
		assertEquals("read [] EFGH" + new String(new char[12]), waitName(obj));
	}

	@Test
	public void ultralightCAuthenticatedAndPageCopiedFromTheScript() throws Exception {
		IXoneObject obj = open(node("onlisten", "", "createObject('XOneNFC').setOnTagDiscoveredCallback(function(tag) { try {"
				+ " tag.setType('mifare_ultralight'); tag.connect();"
				+ " tag.authenticateMifareUltralight(new Int8Array([73, 69, 77, 75, 65, 69, 82, 66, 33, 78, 65, 67, 85, 79, 89, 70]));"
				+ " var page = tag.readPages(4); tag.writePage({page: 5, data: new Int8Array([page[0], page[1], page[2], page[3]])}); self.setValue('NAME', 'copied');"
				+ " } catch (e) { self.setValue('NAME', 'error ' + e); } });"));
		final byte[] memory = new byte[64];
		// Page 4, at byte 16, holds the bytes the script copies to page 5, at byte 20.
		System.arraycopy("ABCD".getBytes("US-ASCII"), 0, memory, 16, 4);
		// The card's side of the Ultralight C 3DES handshake (key "IEMKAERB!NACUOYF"), CBC chained over the exchange
		final SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec("IEMKAERB!NACUOYFIEMKAERB".getBytes("US-ASCII")));
		final byte[] rndB = {1, 2, 3, 4, 5, 6, 7, 8};
		// Holds the card's last ciphertext, which is the IV of the next step.
		final byte[][] last = new byte[1][];
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class[]{INfcTag.class}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				// Every other call succeeds; unlike tag(), canMakeReadOnly also answers true here.
				if (!method.getName().equals("transceive"))
					return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? (Object) 0 : null;
				byte[] cmd = (byte[]) args[1];
				Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
				// 0x1A starts the handshake: the card answers 0xAF followed by RndB encrypted with
				// a zero IV.
				if (cmd[0] == 0x1A) {
					cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
					last[0] = cipher.doFinal(rndB);
					return new TransceiveResult(0, concat(new byte[]{(byte) 0xAF}, last[0]));
				}
				// 0xAF carries 16 encrypted bytes, RndA then the rotated RndB. They decrypt with
				// the card's last ciphertext as IV.
				if (cmd[0] == (byte) 0xAF) {
					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(last[0]));
					byte[] plain = cipher.doFinal(Arrays.copyOfRange(cmd, 1, 17));
					// RndB rotated left by one byte must come back, here {2, 3, 4, 5, 6, 7, 8, 1};
					// anything else fails with status 1.
					if (!Arrays.equals(Arrays.copyOfRange(plain, 8, 16), concat(Arrays.copyOfRange(rndB, 1, 8), new byte[]{rndB[0]})))
						return new TransceiveResult(1, null);
					// The reply is a 0x00 status byte, then RndA rotated left by one byte and
					// encrypted with the reader's last 8 ciphertext bytes as IV.
					cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(Arrays.copyOfRange(cmd, 9, 17)));
					return new TransceiveResult(0, concat(new byte[]{0x00}, cipher.doFinal(concat(Arrays.copyOfRange(plain, 1, 8), new byte[]{plain[0]}))));
				}
				if (cmd[0] == (byte) 0xA2)
					System.arraycopy(cmd, 2, memory, cmd[1] * 4, 4);
				return new TransceiveResult(0, Arrays.copyOfRange(memory, cmd[1] * 4, cmd[1] * 4 + 16));
			}
		});
		Tag tag = new Tag(new byte[]{0x04, 0x1A, (byte) 0xB2, 0x5C}, new int[]{NFC_A, MIFARE_ULTRALIGHT}, new Bundle[]{new Bundle(), new Bundle()}, 1, 0L, service);
		tag.setConnectedTechnology(MIFARE_ULTRALIGHT);

		obj.ExecuteNode("onlisten");
		shadowOf(adapter).dispatchTagDiscovered(tag);
		assertEquals("copied", waitName(obj));
		// The page-4 "ABCD" now also sits on page 5.
		assertEquals("ABCD", new String(memory, 20, 4, "US-ASCII"));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	@Test
	public void mifareClassicBlocksReadWithTheDefaultKeyThatOpensTheSector() throws Exception {
		IXoneObject obj = open(node("onread", "", "createObject('XOneNFC').readMifareClassicAsync(['1(0,1)'], 'onreaddone');")
				+ node("onreaddone", CALLBACK_PARAMS, "self.setValue('NAME', 'read [' + err + '] ' + data[0]);"));
		// 1024 bytes, matching the 1K card that SAK 0x08 makes MifareClassic report.
		byte[] memory = new byte[1024];
		// "1(0,1)" reads blocks 0 and 1 of sector 1. On a 1K card these are blocks 4 and 5, at 4 *
		// 16 = 64 and 80.
		System.arraycopy("Hola".getBytes("US-ASCII"), 0, memory, 64, 4);
		System.arraycopy(" MIFARE".getBytes("US-ASCII"), 0, memory, 80, 7);
		Bundle nfcA = new Bundle();
		// MifareClassic takes the card type from the NfcA SAK.
		nfcA.putShort("sak", (short) 0x08);

		obj.ExecuteNode("onread");
		shadowOf(adapter).dispatchTagDiscovered(tag(new int[]{NFC_A, MIFARE_CLASSIC}, new Bundle[]{nfcA, new Bundle()}, null, memory));
		// Block 4 comes back whole, "Hola" and 12 zero bytes, before the text of block 5.
		assertEquals("read [] Hola" + new String(new char[12]) + " MIFARE", waitName(obj));
	}

	@Test
	public void mdmProvisioningTagWrittenFromTheDpcPackage() throws Exception {
		IXoneObject obj = open(node("onmdm", "", "createObject('XOneNFC').writeMdmTag({downloadUrl: 'https://127.0.0.1/dpc.apk',"
				+ " mdmExecutablePath: '##APP##/dpc.apk', fileChecksum: 'c2hh', wifiSsid: 'Office', wifiPassword: 'secret',"
				+ " wifiSecurityType: 'wpa', serverSource: 'src', wsTransportUrl: 'ws://127.0.0.1:1'});"));
		XoneApplication app = (XoneApplication) xoneApp.getAppData();
		String sApk = Utils.getAbsolutePath(app.getApplicationName(), app.getAppPath(), "##APP##/dpc.apk", false, 1);
		// The APK must exist at the resolved path; its package info comes from the shadow package
		// manager.
		new File(sApk).createNewFile();
		PackageInfo dpc = new PackageInfo();
		dpc.packageName = "com.example.dpc";
		ActivityInfo receiver = new ActivityInfo();
		receiver.name = "com.example.dpc.AdminReceiver";
		// The package's one receiver, guarded by BIND_DEVICE_ADMIN, is the expected admin
		// component. It lies in the package, so it shortens to ".AdminReceiver".
		receiver.permission = "android.permission.BIND_DEVICE_ADMIN";
		dpc.receivers = new ActivityInfo[]{receiver};
		shadowOf(xoneApp.get().getPackageManager()).setPackageArchiveInfo(sApk, dpc);

		obj.ExecuteNode("onmdm");
		AtomicReference<NdefMessage> written = new AtomicReference<NdefMessage>();
		shadowOf(adapter).dispatchTagDiscovered(tag(new int[]{NFC_A, NDEF}, new Bundle[]{new Bundle(), ndefExtras(null)}, written, null));
		// The tag gets a MIME record whose payload is Properties text. The SSID comes back quoted
		// and the security type in upper case.
		assertEquals("application/com.android.managedprovisioning", written.get().getRecords()[0].toMimeType());
		Properties properties = new Properties();
		properties.load(new ByteArrayInputStream(written.get().getRecords()[0].getPayload()));
		assertEquals("com.example.dpc/.AdminReceiver", properties.getProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME"));
		assertEquals("\"Office\"", properties.getProperty("android.app.extra.PROVISIONING_WIFI_SSID"));
		assertEquals("WPA", properties.getProperty("android.app.extra.PROVISIONING_WIFI_SECURITY_TYPE"));
		assertTrue(properties.getProperty("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE").contains("source=c3Jj"));
		assertTrue(!shadowOf(adapter).isInReaderMode());
	}

	@Test
	public void driverActivityWritesThePendingRequestToTheDispatchedTag() throws Exception {
		IXoneObject obj = open(node("onwrite", "", "createObject('XOneNFC').writeNdefFormatableAsync('Hola', 'onwritten');")
				+ node("onwritten", "<param name=\"err\"/><param name=\"id\"/>", "self.setValue('NAME', 'written [' + err + '] ' + id);"));

		obj.ExecuteNode("onwrite");
		AtomicReference<NdefMessage> written = new AtomicReference<NdefMessage>();
		Tag blank = tag(new int[]{NFC_A, NDEF_FORMATABLE}, new Bundle[]{new Bundle(), new Bundle()}, written, null);
		// Here the tag arrives through the driver activity's TAG_DISCOVERED intent instead of
		// reader mode, and the pending write goes to it.
		Robolectric.buildActivity(XoneNFCDriverActivity.class, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, blank)).create();
		assertEquals("written [] 041AB25C", waitName(obj));
		assertEquals(XoneNFCRuntime.getTextNdefMessage("Hola"), written.get());
		assertEquals("0", XoneNFCRuntime.getValue(xoneApp.get(), XoneNFCRuntime.NFC_WRITE_CHECK));
	}
}
