package com.pelvera.android.script.runtimeobjects;

import static com.pelvera.android.script.runtimeobjects.JsRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.TestApp;

@RunWith(RobolectricTestRunner.class)
public class ScriptFileObjectsTest {

    @Before
    public void loadApp() throws Exception {
        TestApp.load();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void scriptCopiesZipsUnzipsAndReadsIni() throws Exception {
        String sDir = tmp.getRoot().getAbsolutePath();
        Object result = run("var d = '" + sDir + "';"
                + "var fm = createObject('FileManager');"
                + "fm.saveFile(d + '/app.ini', '[main]\\nHost=127.0.0.1\\nPort=8080\\n');"
                + "var r = [fm.copy(d + '/app.ini', d + '/copy.ini'), fm.zip(d + '/copy.ini', d + '/copy.zip')];"
                + "r.push(fm.delete(d + '/copy.ini'), fm.fileExists(d + '/copy.ini'));"
                + "r.push(fm.unzip(d + '/copy.zip'));"
                + "var ini = createObject('IniParser').parseFromFile(d + '/copy.ini');"
                + "r.push(fm.fileExists(d + '/copy.ini'));"
                + "r.join(',') + '|' + ini.getValueBySection('main', 'Port');");
        assertEquals("0,0,0,-1,0,0|8080", String.valueOf(result));
    }

    @Test
    public void missingFileIsRefused() throws Exception {
        String sDir = tmp.getRoot().getAbsolutePath();
        assertEquals("-1,-1", String.valueOf(run("var fm = createObject('FileManager');"
                + "fm.copy('" + sDir + "/none.txt', '" + sDir + "/b.txt') + ',' + fm.zip('" + sDir + "/none.txt');")));
        try {
            run("createObject('IniParser').parseFromFile('" + sDir + "/none.ini');");
            fail("a missing INI file must throw");
        } catch (Exception e) {
            assertTrue(String.valueOf(e.getMessage()).contains("does not exist"));
        }
    }
}
