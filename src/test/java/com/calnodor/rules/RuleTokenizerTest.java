/*
 * Checks two things on RuleTokenizer: where parenthesised AI markers land among the tokens, and
 * how a payload is split into a main part and an add-on. The first test takes the marker's
 * position from the emitter's TYPE_PREFIX_4 option and checks that the token at that index has the
 * same type. The second reuses one tokenizer on two inputs, so each setInput and splitPayload pair
 * must replace what the last pair left.
 */
package com.calnodor.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        // Parenthesis mode makes the tokenizer read the "(01)" and "(400)" groups as AI markers,
        // not as plain characters.
        settings.setParenthesisMode(true);
        RuleTokenizer tokenizer = new RuleTokenizer();
        tokenizer.setSettings(settings);
        tokenizer.setInput("(01)12345678901231(400)123", "");
        // The option's state holds the token index where the "(400)" marker was recorded, and the
        // test expects 17.
        int position = tokenizer.getEmitter().getOption(RuleTokenizer.TYPE_PREFIX_4).getState();
        assertEquals(17, position);
        assertEquals(RuleTokenizer.TYPE_PREFIX_4, tokenizer.getTokens()[position]);
    }

    @Test
    public void reusedTokenizerSplitsOffAnAddOnOnlyWhenTheInputHasOne() {
        RuleTokenizer tokenizer = new RuleTokenizer();
        tokenizer.setInput("123", "45");
        // With an add-on given to setInput, selectPayload(true) returns the part before the 0 and
        // selectPayload(false) the part after it.
        tokenizer.splitPayload(new int[] { 1, 2, 3, 0, 4, 5 });
        assertArrayEquals(new int[] { 1, 2, 3 }, tokenizer.selectPayload(true));
        assertArrayEquals(new int[] { 4, 5 }, tokenizer.selectPayload(false));
        // The same tokenizer is given an input with no add-on, so the add-on half from the
        // previous split must not survive: the whole payload is main and the add-on is null.
        tokenizer.setInput("12345", "");
        tokenizer.splitPayload(new int[] { 1, 2, 3, 4, 5 });
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, tokenizer.selectPayload(true));
        assertNull(tokenizer.selectPayload(false));
    }
}
