package com.pelvera.android.script.runtimeobjects;

import static com.pelvera.android.script.runtimeobjects.JsRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

@RunWith(RobolectricTestRunner.class)
public class ScriptDeviceObjectsTest {

    @Before
    public void loadApp() throws Exception {
        TestApp.load();
    }

    @Test
    public void deviceInfoReadsTheBatteryBroadcast() throws Exception {
        // The level is 57 of a scale of 200, which is 28.5%, reported as 28. The temperature comes
        // in tenths of a degree: 285 gives 28.5.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 57);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 200);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 285);
        xoneApp.get().sendStickyBroadcast(battery);
        assertEquals("28|28.5", run("deviceInfo.getBatteryLevelPercentage() + '|' + deviceInfo.getBatteryTemperature();"));
    }

    /**
     * Eight results in call order. getDniLetter(12345678) gives the Z that makes '12345678Z' valid
     * and '12345678A' invalid.
     */
    @Test
    public void validatorVerdicts() throws Exception {
        // 0 = valid, 1 = invalid
        assertEquals("0,1,1,Z,0,1,0,1", run("var v = createObject('XOneValidator');"
                + "[v.validateNif('12345678Z'), v.validateNif('12345678A'), v.validateNif('X1234567'), v.getDniLetter(12345678),"
                + " v.validateEmail('ana@example.com'), v.validateEmail('ana@'), v.validateIPv4('127.0.0.1'), v.validateIPv4('300.1.1.1')].join(',');"));
    }

    @Test
    public void systemDebugWritesFromVbScript() throws Exception {
        // Cleared so only this script's log lines are searched. The VBScript lines are separated
        // by CRLF.
        ShadowLog.clear();
        ((XoneApplication) xoneApp.getAppData()).RunScript("test", "vbscript", "Set dbg = CreateObject(\"system.debug\")\r\ndbg.WriteStringToLog \"hello log\"\r\n", null);
        boolean bLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            bLogged |= "hello log".equals(item.msg);
        assertTrue(bLogged);
    }

    /**
     * Collects the messages of the whole cause chain, one per line, or "no error".
     */
    private static String failure(String sScript) {
        try {
            run(sScript);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            for (Throwable t = e; t != null; t = t.getCause())
                sb.append(t.getMessage()).append('\n');
            return sb.toString();
        }
        return "no error";
    }

    @Test
    public void networkTimeComesFromTheNtpServer() throws Exception {
        final long nServerTime = 1609459200000L; // 2021-01-01T00:00:00Z
        final DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // Set before the script runs so the NTP query goes to this socket, and cleared in finally.
        System.setProperty("truetime.ntp.port", String.valueOf(server.getLocalPort()));
        Thread responder = new Thread(() -> {
            try {
                // A 48-byte NTP packet. The reply reuses the request buffer, so any fields not set
                // here echo the request.
                byte[] buffer = new byte[48];
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                server.receive(request);
                buffer[0] = 0x1C; // version 3, mode 4 (server)
                buffer[1] = 1;    // stratum
                // NTP counts seconds from 1900, 2208988800 s before the Unix epoch. So 1609459200
                // + 2208988800 = 3818448000, which fits in 32 unsigned bits.
                long nSeconds = nServerTime / 1000 + 2208988800L;
                for (int i = 0; i < 4; i++) {
                    // Bytes 32–35 and 40–43 hold the receive and transmit seconds, big-endian;
                    // bytes 36–39 and 44–47 hold zero fractions.
                    buffer[32 + i] = buffer[40 + i] = (byte) (nSeconds >> (24 - 8 * i));
                    buffer[36 + i] = buffer[44 + i] = 0;
                }
                server.send(new DatagramPacket(buffer, buffer.length, request.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        responder.start();
        try {
            // The empty server is refused without sending a packet. The responder answers exactly
            // one request, the query on the next line.
            assertTrue(failure("systemSettings.getNetworkTime({ntpServer: ''});").contains("Empty NTP server argument"));
            double nTime = ((Number) run("systemSettings.getNetworkTime({ntpServer: '127.0.0.1'}).getTime();")).doubleValue();
            // Allows 5 s of slack around the server time.
            assertTrue(Math.abs(nTime - nServerTime) < 5000);
        } finally {
            server.close();
            System.clearProperty("truetime.ntp.port");
        }
    }

    @Test
    public void scriptIntentWithBundleStartsTheActivity() throws Exception {
        // This check runs before setLastEditView: with no activity set, the start fails.
        assertTrue(failure("createObject('AndroidIntent').setAction('com.example.SHOW').startActivity();").contains("No activity present"));
        EditViewHyper activity = Robolectric.buildActivity(EditViewHyper.class).setup().get();
        xoneApp.get().setLastEditView(activity);
        run("var b = createObject('Bundle'); b.city = 'Bilbao'; b.floor = 3;"
                + "createObject('AndroidIntent').setAction('com.example.SHOW').putStringExtra('name', 'Ana')"
                + ".putBundleExtra('place', b).startActivity();");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.SHOW", intent.getAction());
        assertEquals("Ana", intent.getStringExtra("name"));
        assertEquals("Bilbao", intent.getBundleExtra("place").getString("city"));
        // The JavaScript number 3 arrives as a double, so the value is compared as 3.0.
        assertEquals(3.0, ((Number) intent.getBundleExtra("place").get("floor")).doubleValue(), 0);
    }

    @Test
    public void clipboardRoundTrip() throws Exception {
        assertEquals("copied", run("clipboard.setText('copied').getText();").toString());
        ClipboardManager cm = (ClipboardManager) xoneApp.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sensorEventReachesTheScript() throws Exception {
        SensorManager sm = (SensorManager) xoneApp.get().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(sensor);
        Object out = run("var out = {}; sensorManager.listen({type: 'accelerometer', onSensorChanged: function(e) {"
                + " out.result = e.getSensor().getType() + ' ' + e.getValues()[2]; }}); out;");
        // The event is delivered on this thread, so result can be read without idling the looper.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {0f, 0f, 9.5f}).setTimestamp(1L).build());
        assertEquals("accelerometer 9.5", String.valueOf(org.mozilla.javascript.ScriptableObject.getProperty((org.mozilla.javascript.Scriptable) out, "result")));
        // Unregisters the listener so it does not outlive the test.
        run("sensorManager.stopListening();");
    }

    @Test
    public void wifiInfoOfTheConnectedNetwork() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("office"); // reported back as "\"office\""
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.10"));
        WifiManager wm = (WifiManager) xoneApp.get().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) xoneApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The quotes the platform adds around the SSID do not reach the script.
        assertEquals("office 192.168.1.10", run("var w = createObject('WifiManager').getActiveWifiInfo(); w.getSsid() + ' ' + w.getIpAddress();"));
    }

    @Test
    public void accountManagerGivesTheAccountItsDataAndToken() throws Exception {
        AccountManager am = AccountManager.get(xoneApp.get());
        Account account = new Account("ana@example.com", "com.example");
        shadowOf(am).addAccount(account);
        // An account of another type, so getAccountsByType must filter it out and a.length be 1.
        shadowOf(am).addAccount(new Account("luis@example.com", "com.other"));
        am.setUserData(account, "city", "Bilbao");
        am.setAuthToken(account, "api", "t0ken");
        ScriptableObject out = (ScriptableObject) run("var out = {}, am = createObject('AccountManager'), a = am.getAccountsByType('com.example');"
                + "out.data = a.length + ' ' + a[0].getAccountName() + ' ' + am.getUserData(a[0], 'city');"
                + "am.getAuthToken({account: a[0], authTokenType: 'api', onSuccess: function(r) { out.token = r.authtoken; },"
                + " onCancelled: function() { out.token = 'cancelled'; }, onFailure: function(e) { out.token = e; }});"
                + "out;");
        // The token comes back through a callback once the looper turns; this waits up to about 5
        // s.
        for (int i = 0; i < 200 && !out.has("token", out); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals("1 ana@example.com Bilbao t0ken", out.get("data") + " " + out.get("token"));
    }
}
