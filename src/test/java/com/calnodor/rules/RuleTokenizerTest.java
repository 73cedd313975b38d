package com.calnodor.rules;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tokens GS1-128 data is read into, as the EAN128 barcode tokenizes it.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleTokenizerTest {

    @Test
    public void parenthesisedAiMarkersAreRecordedAtTheirTokenPositions() {
        Settings2 settings = new Settings2();
        settings.setParenthesisMode(true);
        RuleTokenizer tokenizer = new RuleTokenizer();
        tokenizer.setSettings(settings);
        tokenizer.setInput("(01)12345678901231(400)123", "");
        int position = tokenizer.getEmitter().getOption(RuleTokenizer.TYPE_PREFIX_4).getState();
        assertEquals(17, position);
        assertEquals(RuleTokenizer.TYPE_PREFIX_4, tokenizer.getTokens()[position]);
    }
}
