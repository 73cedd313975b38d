/*
 * Checks, under Robolectric, what scripts can reach natively: VBScript building Java objects by
 * class name through NativeObjectWrapper and CreateObjectEx, the refusal of a class from a package
 * not signed like the app, the JavaScript crypto object filling typed arrays, and DebugTools
 * reading process memory. Each test loads an app, runs one script and checks the field, value,
 * exception or log line it leaves. Greeter is the class the scripts reach, and ShadowProcessMemory
 * supplies the memory figures DebugTools reads.
 */
package com.pelvera.android.script.runtimeobjects;

import static com.pelvera.android.script.runtimeobjects.JsRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Debug;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.exceptions.SignatureException;
import com.pelvera.android.script.plugins.XOnePluginLoaderTest;
import com.pelvera.annotations.ScriptAllowed;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneDataObject;
import xone.runtime.scripting.ScriptTestApp;

@RunWith(RobolectricTestRunner.class)
public class ScriptNativeObjectsTest {

    /** A class of the app that scripts may reach. */
    @ScriptAllowed
    public static class Greeter {
        private final String sName;

        /**
         * The first test's NewInstance "ana" reaches this one-String constructor.
         */
        @ScriptAllowed
        public Greeter(String sName) {
            this.sName = sName;
        }

        /**
         * The script calls this as w.Greet(), with a capital G; with "ana" it returns "hello ana".
         */
        @ScriptAllowed
        public String greet() {
            return "hello " + sName;
        }
    }

    /** The host's memory figures of the process, which Robolectric does not give. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        /**
         * Returns one entry whatever pids holds; its nativePss of 2048 is what the DebugTools test
         * reads back as PSS.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.nativePss = 2048;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Test
    public void vbScriptCreatesJavaObjectsByClassName() throws Exception {
        // FindClass gets Greeter's binary name, with $ before the nested class. The statements are
        // split by \r\n, and the field ends as "hello ana" & "|" & "luis too", that is "hello
        // ana|luis too".
        XoneDataObject obj = ScriptTestApp.Load("<ontest><script><![CDATA["
                + "Set w = CreateObject(\"NativeObjectWrapper\")\r\n"
                + "w.FindClass \"" + Greeter.class.getName() + "\", \"true\"\r\n"
                + "w.NewInstance \"ana\"\r\n"
                + "Set s = CreateObjectEx(\"java.lang.String\", \"luis\")\r\n"
                + "self(\"NAME\") = w.Greet() & \"|\" & s.concat(\" too\")\r\n"
                + "]]></script></ontest>").GetCollection("Items").CreateObject();
        // ExecuteNode runs the ontest node's script with obj as self, so self("NAME") writes this
        // object's field.
        obj.ExecuteNode("ontest");
        assertEquals("hello ana|luis too", obj.get("NAME"));
    }

    @Test
    public void vbScriptCreateObjectExFailsForAClassOrConstructorNotFound() throws Exception {
        // The first call names a class that does not exist; the second passes 5, for which no
        // String constructor is expected to be found.
        String[] aCalls = {"CreateObjectEx(\"com.example.NoSuchClass\")", "CreateObjectEx(\"java.lang.String\", 5)"};
        for (String sCall : aCalls) {
            XoneDataObject obj = ScriptTestApp.Load("<ontest><script><![CDATA[Set s = " + sCall + "\r\n]]></script></ontest>")
                    .GetCollection("Items").CreateObject();
            try {
                obj.ExecuteNode("ontest");
                // fail throws AssertionError, which is not a RuntimeException, so the catch below
                // does not swallow it.
                fail(sCall + " created an empty object");
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void classOfAnExternalPackageNotSignedLikeTheAppIsRefused() throws Exception {
        XoneDataObject obj = ScriptTestApp.Load("<ontest><script><![CDATA["
                + "Set w = CreateObject(\"NativeObjectWrapper\")\r\n"
                + "w.FindClassInExternalPackage \"com.example.greeter\", \"" + Greeter.class.getName() + "\", \"true\"\r\n"
                + "]]></script></ontest>").GetCollection("Items").CreateObject();
        // The installed package has no signatures and a sourceDir naming no file, so the test
        // passes only when the signature comparison refuses it with SignatureException.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.greeter";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = "/nonexistent/greeter.apk";
        shadowOf(xoneApp.get().getPackageManager()).installPackage(info);
        // Only the app's own package gets a signature, made from the shared test certificate.
        shadowOf(xoneApp.get().getPackageManager()).getInternalMutablePackageInfo(xoneApp.get().getPackageName()).signatures
                = new Signature[]{new Signature(Base64.getDecoder().decode(XOnePluginLoaderTest.CERTIFICATE))};
        try {
            obj.ExecuteNode("ontest");
            fail("class loaded from an unsigned package");
        } catch (SignatureException expected) {
        }
    }

    @Test
    public void cryptoFillsTypedArraysWithRandomBytes() throws Exception {
        TestApp.load();
        // Evaluates to true only when getRandomValues returns the same array it filled, two
        // 16-byte draws differ, and the filled array differs from a freshly made one.
        assertEquals(true, run("var a = new Uint8Array(16), b = crypto.getRandomValues(new Uint8Array(16));"
                + "crypto.getRandomValues(a) === a && String(a) != String(b) && String(a) != String(new Uint8Array(16));"));
        try {
            run("crypto.getRandomValues([1, 2]);");
            fail("a plain array must be refused");
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so a missing message fails the
            // check instead of throwing. fail's AssertionError is not an Exception, so it passes
            // this catch.
            assertTrue(String.valueOf(e.getMessage()).contains("must be a typed array"));
        }
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void debugToolsReportsMemory() throws Exception {
        TestApp.load();
        ShadowLog.clear();
        // PSS must equal the 2048 set by ShadowProcessMemory, while USED and FREE are checked only
        // against TOTAL.
        assertEquals(true, run("var d = createObject('DebugTools'), m = d.getMemoryInfo(); d.logMemoryInfo('Tick');"
                + "m.PSS == 2048 && m.USED > 0 && m.USED + m.FREE <= m.TOTAL;"));
        boolean bLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            bLogged |= item.msg.startsWith("Tick\r\nMAX");
        assertTrue(bLogged);
    }
}
