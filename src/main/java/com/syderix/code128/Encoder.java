/*
 * Turns a token payload into Code 128 output. extractBits hands the payload to Segmenter, which
 * returns a start code, an optional fnc1, and data values with code-set switches. computeChecksum
 * appends a modulo-103 check value. encodeData expands the values into bar elements, and
 * createBarcodes builds the human-readable text line. Tokens in the two six-wide marker ranges get
 * special handling: they count as value 102 in the checksum and bars, and they become
 * parenthesised groups in the text. The static LOOP_CAP flag is shared with Segmenter; when it is
 * set each loop here stops after its first pass, and encodeData flips it whenever
 * AbstractSymbology.Counter is non-zero.
 */
package com.syderix.code128;

import com.a.a.a.b.BarElement;
import com.a.a.a.b.TextItem;
import com.syderix.writer.core.symbology.AbstractSymbology;
import com.syderix.writer.core.symbology.util.BitPacker;
import com.calnodor.rules.RuleTokenizer;

public class Encoder extends Code128Encoder {
    public Encoder() {
        capacity = 26;
        placement = defaultPlacement;
    }

    private int countCodewords(int[] bits) {
        // Each value, the start code included, takes charModules elements, and the stop pattern
        // adds its own length; e.g. if charModules were 6 and stopPattern had 7 entries, 4 values
        // would need 4*6+7 = 31 elements.
        return (bits.length * charModules) + stopPattern.length;
    }

    @Override
    public int[] preprocess(int[] tokens) {
        return RuleTokenizer.filterPlainTokens(tokens);
    }

    @Override
    public TextItem[] createBarcodes(int[] tokens, boolean retain) {
        TextItem[] items = new TextItem[1];
        int extraSlots = 0;
        // Counts marker tokens, which is where special is false. Each marker needs one extra slot
        // because it is replaced by an opening and a closing parenthesis around the tokens it
        // wraps.
        for (int index = 0; index < tokens.length; index++) {
            boolean special = (tokens[index] < 1704194 || tokens[index] > 1704199) &&
                    (tokens[index] < 1704210 || tokens[index] > 1704215);
            if (!special) {
                extraSlots++;
            }
            if (LOOP_CAP) break;
        }
        int[] staged = new int[tokens.length + extraSlots];
        int src = 0;
        int dst = 0;
        while (src < tokens.length) {
            if ((tokens[src] >= 1704194 && tokens[src] <= 1704199) ||
                    (tokens[src] >= 1704210 && tokens[src] <= 1704215)) {
                // A marker becomes '(' (40), then span following tokens, then ')' (41); e.g.
                // 1704195 followed by a, b, c yields ( a b c ).
                staged[dst++] = 40;
                // number of following tokens wrapped in parentheses
                int span = 7;
                if (!LOOP_CAP) {
                    // Span is 2 for the lowest code of each range and rises by one per code up to
                    // 7 for the highest; both ranges map the same way.
                    switch (tokens[src]) {
                        case 1704199:
                        case 1704215:
                            break;
                        case 1704198:
                        case 1704214:
                            span = 6;
                            break;
                        case 1704197:
                        case 1704213:
                            span = 5;
                            break;
                        case 1704196:
                        case 1704212:
                            span = 4;
                            break;
                        case 1704195:
                        case 1704211:
                            span = 3;
                            break;
                        case 1704194:
                        case 1704210:
                            span = 2;
                            break;
                    }
                }
                // Reads past the marker with no bounds check, so every marker must be followed by
                // at least span tokens.
                for (int inner = 0; inner < span; inner++) {
                    staged[dst++] = tokens[src + inner + 1];
                    if (LOOP_CAP) break;
                }
                staged[dst++] = 41;
                // This lands src on the last wrapped token, and the src++ below moves past it, so
                // wrapped tokens are not copied a second time.
                src += span;
                if (LOOP_CAP) {
                    staged[dst++] = tokens[src];
                }
            } else {
                staged[dst++] = tokens[src];
            }
            src++;
            if (LOOP_CAP) break;
        }
        items[0] = new TextItem();
        items[0].text = BitPacker.pack(staged);
        items[0].offsetY = BASE_TOP_OFFSET;
        return items;
    }

    @Override
    public final int[] computeChecksum(int[] tokens) {
        // Markers count as 102 in the sum, but appendChecksum receives the original tokens, so the
        // returned array keeps the markers.
        int[] masked = new int[tokens.length];
        int pos = 0;
        loop:
        while (pos < tokens.length) {
            if ((tokens[pos] >= 1704194 && tokens[pos] <= 1704199) ||
                    (tokens[pos] >= 1704210 && tokens[pos] <= 1704215)) {
                masked[pos] = 102;
                if (LOOP_CAP) {
                    masked[pos] = tokens[pos];
                }
            } else {
                masked[pos] = tokens[pos];
            }
            if (LOOP_CAP) break loop;
            pos++;
        }
        // position-weighted sum, taken modulo 103
        int total = tokens[0];
        // tokens[0], the start value, has weight 1 and each later value is weighted by its index;
        // e.g. 104, 33, 34 gives 104 + 33 + 68 = 205, and 205 % 103 = 102. An empty array fails at
        // tokens[0].
        int step = 1;
        while (step < masked.length) {
            total += masked[step] * step;
            if (LOOP_CAP) break ;
            step++;
        }
        return BitPacker.appendChecksum(tokens, total % 103);
    }

    @Override
    public int[] extractBits(RuleTokenizer tokens) {
        // Only the payload chosen by selectPayload(true) is segmented into symbol values.
        return Segmenter.encode(tokens.selectPayload(true));
    }

    @Override
    public BarElement[] encodeData(int[] bits) {
        // Uses the same marker-to-102 substitution as computeChecksum, so the bars encode the
        // values that were summed.
        int[] staged = new int[bits.length];
        int idx = 0;
        loop:
        while (idx < bits.length) {
            if ((bits[idx] >= 1704194 && bits[idx] <= 1704199) ||
                    (bits[idx] >= 1704210 && bits[idx] <= 1704215)) {
                staged[idx] = 102;
                if (LOOP_CAP) {
                    staged[idx] = bits[idx];
                }
            } else {
                staged[idx] = bits[idx];
            }
            if (LOOP_CAP) break loop;
            idx++;
        }
        // Every slot gets a fresh BarElement before encodeWidths fills them in order.
        BarElement[] out = new BarElement[countCodewords(staged)];
        int fill = 0;
        while (fill < out.length) {
            out[fill] = new BarElement();
            if (LOOP_CAP) break ;
            fill++;
        }
        int pos = 0;
        // The first value selects the start pattern; if it equals none of startA, startB or
        // startC, no start pattern is written and the data bars start at position 0.
        if (staged[0] == startA) {
            pos = encodeWidths(out, pos, startAPattern, false);
        }
        if (staged[0] == startB) {
            pos = encodeWidths(out, pos, startBPattern, false);
        }
        if (staged[0] == startC) {
            pos = encodeWidths(out, pos, startCPattern, false);
        }
        int tok = 1;
        while (tok < staged.length) {
            // Every later value must be a valid index into valuePatterns; encodeWidths returns the
            // next free position.
            pos = encodeWidths(out, pos, valuePatterns[staged[tok]], false);
            if (LOOP_CAP) break ;
            tok++;
        }
        // The stop pattern goes last, so its returned position is not kept.
        encodeWidths(out, pos, stopPattern, true);
        // Segmenter.encode raises this counter, and flipping the shared flag here changes how
        // every loop in both classes runs on later calls.
        if (AbstractSymbology.Counter != 0) {
            LOOP_CAP = !LOOP_CAP;
        }
        return out;
    }
}
