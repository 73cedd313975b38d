/*
 * Builds Code 93 bar and space sequences, check characters and full-ASCII escape handling from
 * arrays of integer character codes. Static initialization fills a 128-entry table of
 * per-character encodings, the 43-symbol alphabet and 47 six-element width patterns. The row
 * number of each pattern is a symbol index, and escape codes 257 to 260 stand for symbol indices
 * 43 to 46. fromPatternIndices expands characters into plain codes or escape-plus-letter pairs,
 * and addCheckDigits appends two modulo 47 check characters in that same code form. encodeModules
 * maps the codes to indices and writes start, character and stop patterns into BarElement objects,
 * while toFullAscii collapses escape pairs back to single values for the text that buildBarcodes
 * packs. Many methods read ControlFlow.flag once on entry and follow their main path when it is
 * zero.
 */
package com.syderix.writer.core.symbology.linear;

import com.calnodor.rules.RuleTokenizer;
import com.a.a.a.b.BarElement;
import com.a.a.a.b.TextItem;
import com.syderix.writer.core.symbology.AbstractSymbology;
import com.syderix.writer.core.symbology.util.BitPacker;

/**
 * Every table below is static and filled once during class initialization, so all instances share
 * the same alphabet, patterns and encodings. Only the layout fields inherited from
 * AbstractSymbology are per instance, and the constructor and buildBarcodes are the members here
 * that set them.
 */
public class Code93Writer2 extends AbstractSymbology {
   /**
    * Holds the 43 plain symbols in symbol-index order: digits at indices 0 to 9, letters A to Z at
    * 10 to 35, then '-', '.', space, '$', '/', '+' and '%' at 36 to 42. indexOf searches it to
    * find a symbol index, and appendCheckDigit reads it to turn a check value below 43 back into a
    * character code, so its order must match the first 43 rows of charEncodings.
    */
   private static char[] alphabet;
   /**
    * Escape codes sit above 255, so they can never equal a character code in the 0 to 127 range
    * that isValidChar admits. indexOf maps 257 to symbol index 43, and fromPatternIndices writes
    * 257 for table entries whose middle character is '$'.
    */
   private static final int dollarEscape = 257;
   /**
    * indexOf maps 258 to symbol index 44; fromPatternIndices writes it for entries whose middle
    * character is '%', and appendCheckDigit writes it for a check value of 44.
    */
   private static final int percentEscape = 258;
   private static char[] shiftChars;
   /**
    * Indexed by character code 0 to 127. Each entry is either a one-character string equal to the
    * character it indexes, or a three-character string whose middle and last characters
    * fromPatternIndices turns into an escape code followed by a letter code.
    */
   private static String[] asciiEncodings;
   /**
    * indexOf maps 260 to symbol index 46, the last charEncodings row; fromPatternIndices writes it
    * for entries whose middle character is '+'.
    */
   private static final int plusEscape = 260;
   /**
    * Seven widths, one more than a character pattern, summing to 10 modules. Because its length is
    * odd, the symbol ends on an element of the same type as the first one written.
    */
   private static int[] stopPattern;
   private static int spaceMedium;
   /**
    * Six widths summing to 9 modules, the same length as a character row, so element types keep
    * alternating across the boundary into the first character.
    */
   private static int[] startPattern;
   private static int[][] emptyRows;
   /**
    * Row r is the pattern for symbol index r, giving 47 rows for indices 0 to 46. Each row
    * alternates three width* values at even positions with three space* values at odd positions
    * and sums to 9 modules. For example, row 0 is 1,3,1,1,1,2 and row 10 is 2,1,1,1,1,3.
    */
   private static int[][] charEncodings;
   /**
    * Equals the length of every charEncodings row and of startPattern; countElements multiplies it
    * by the number of counted indices, so a row of any other length would make the element array
    * the wrong size.
    */
   private static int elementsPerChar;
   /**
    * Used only as the fifth element of startPattern and stopPattern; no charEncodings row contains
    * it.
    */
   private static int widthD;
   /**
    * indexOf maps 259 to symbol index 45; fromPatternIndices writes it for entries whose middle
    * character is '/', and appendCheckDigit writes it for a check value of 45.
    */
   private static final int slashEscape = 259;
   private static int spaceWide;
   /**
    * The width* and space* fields hold module counts from 1 to 4. The separate names only show
    * which slot each value fills, because writePattern picks the element type from the position in
    * the pattern, not from the field the value came from.
    */
   private static int widthA;
   private static int spaceNarrow;
   private static int widthB;
   private static int spaceWider;
   private static int widthC;

   static {
      // Lookup table indexed by character code; most entries are built from encoded literals.
      String[] table = new String[128];
      // One array is reused for every encoded literal. Each toCharArray call returns a fresh
      // array, so the result of one decode never carries into the next entry.
      char[] chars;
      // Every encoded literal in this block has three characters, and XOR keeps the length, so
      // each built entry is exactly three characters long. fromPatternIndices depends on that when
      // it reads charAt(1) and charAt(2).
      chars = "s\u001a(".toCharArray();

      // Each character is decoded in place by XOR with a key chosen from its position modulo 5.
      // With three-character literals, only the keys for positions 0, 1 and 2 are ever used.
      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         // The five-key cycle 13, 63, 125, 42, 69 restarts at every fifth character. The same
         // switch is copied into every entry below, so changing a key in one copy affects only
         // that entry.
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         // Writing the decoded value back into the same array avoids a second buffer; the String
         // built on the next step reads the decoded characters.
         chars[i] = (char)(current ^ key);
      }

      // intern() returns the pooled instance for an equal string, so entries with equal content
      // share one object. fromPatternIndices reads entries through length() and charAt(), not
      // identity, so sharing does not change any result.
      table[0] = (new String(chars)).intern();
      chars = "s\u001b<".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      // Each following block repeats the same decode for the next character code in ascending
      // order. The table index written must match the position of its literal: swapping two
      // literals would swap what those two characters encode.
      table[1] = (new String(chars)).intern();
      chars = "s\u001b?".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[2] = (new String(chars)).intern();
      chars = "s\u001b>".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[3] = (new String(chars)).intern();
      chars = "s\u001b9".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[4] = (new String(chars)).intern();
      chars = "s\u001b8".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[5] = (new String(chars)).intern();
      chars = "s\u001b;".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[6] = (new String(chars)).intern();
      chars = "s\u001b:".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[7] = (new String(chars)).intern();
      chars = "s\u001b5".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[8] = (new String(chars)).intern();
      chars = "s\u001b4".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[9] = (new String(chars)).intern();
      chars = "s\u001b7".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[10] = (new String(chars)).intern();
      chars = "s\u001b6".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[11] = (new String(chars)).intern();
      chars = "s\u001b1".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[12] = (new String(chars)).intern();
      chars = "s\u001b0".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[13] = (new String(chars)).intern();
      chars = "s\u001b3".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[14] = (new String(chars)).intern();
      chars = "s\u001b2".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[15] = (new String(chars)).intern();
      chars = "s\u001b-".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[16] = (new String(chars)).intern();
      chars = "s\u001b,".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[17] = (new String(chars)).intern();
      chars = "s\u001b/".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[18] = (new String(chars)).intern();
      chars = "s\u001b.".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[19] = (new String(chars)).intern();
      chars = "s\u001b)".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[20] = (new String(chars)).intern();
      chars = "s\u001b(".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[21] = (new String(chars)).intern();
      chars = "s\u001b+".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[22] = (new String(chars)).intern();
      chars = "s\u001b*".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[23] = (new String(chars)).intern();
      chars = "s\u001b%".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[24] = (new String(chars)).intern();
      chars = "s\u001b$".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[25] = (new String(chars)).intern();
      chars = "s\u001b'".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[26] = (new String(chars)).intern();
      chars = "s\u001a<".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[27] = (new String(chars)).intern();
      chars = "s\u001a?".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[28] = (new String(chars)).intern();
      chars = "s\u001a>".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[29] = (new String(chars)).intern();
      chars = "s\u001a9".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[30] = (new String(chars)).intern();
      chars = "s\u001a8".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[31] = (new String(chars)).intern();
      // Code 32 is stored directly as a one-character string, so fromPatternIndices emits it
      // unchanged; space is alphabet symbol 38.
      table[32] = " ";
      chars = "s\u0010<".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[33] = (new String(chars)).intern();
      chars = "s\u0010?".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[34] = (new String(chars)).intern();
      chars = "s\u0010>".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[35] = (new String(chars)).intern();
      chars = "s\u00109".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[36] = (new String(chars)).intern();
      chars = "s\u00108".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[37] = (new String(chars)).intern();
      chars = "s\u0010;".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[38] = (new String(chars)).intern();
      chars = "s\u0010:".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[39] = (new String(chars)).intern();
      chars = "s\u00105".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[40] = (new String(chars)).intern();
      chars = "s\u00104".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[41] = (new String(chars)).intern();
      chars = "s\u00107".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[42] = (new String(chars)).intern();
      chars = "s\u00106".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[43] = (new String(chars)).intern();
      chars = "s\u00101".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[44] = (new String(chars)).intern();
      // Hyphen and period at codes 45 and 46 are plain entries that map to alphabet indices 36 and
      // 37 in encodeModules.
      table[45] = "-";
      table[46] = ".";
      chars = "s\u00102".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[47] = (new String(chars)).intern();
      // Digits 48 to 57 map to themselves, and indexOf later turns these codes into symbol indices
      // 0 to 9.
      table[48] = "0";
      table[49] = "1";
      table[50] = "2";
      table[51] = "3";
      table[52] = "4";
      table[53] = "5";
      table[54] = "6";
      table[55] = "7";
      table[56] = "8";
      table[57] = "9";
      chars = "s\u0010'".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[58] = (new String(chars)).intern();
      chars = "s\u001a;".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[59] = (new String(chars)).intern();
      chars = "s\u001a:".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[60] = (new String(chars)).intern();
      chars = "s\u001a5".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[61] = (new String(chars)).intern();
      chars = "s\u001a4".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[62] = (new String(chars)).intern();
      chars = "s\u001a7".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[63] = (new String(chars)).intern();
      chars = "s\u001a+".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[64] = (new String(chars)).intern();
      // Letters 65 to 90 are plain and map to alphabet indices 10 to 35. Together with space,
      // hyphen, period and the digits they make up the 39 plain entries; every other code from 0
      // to 127 gets an entry built from an encoded literal.
      table[65] = "A";
      table[66] = "B";
      table[67] = "C";
      table[68] = "D";
      table[69] = "E";
      table[70] = "F";
      table[71] = "G";
      table[72] = "H";
      table[73] = "I";
      table[74] = "J";
      table[75] = "K";
      table[76] = "L";
      table[77] = "M";
      table[78] = "N";
      table[79] = "O";
      table[80] = "P";
      table[81] = "Q";
      table[82] = "R";
      table[83] = "S";
      table[84] = "T";
      table[85] = "U";
      table[86] = "V";
      table[87] = "W";
      table[88] = "X";
      table[89] = "Y";
      table[90] = "Z";
      chars = "s\u001a6".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[91] = (new String(chars)).intern();
      chars = "s\u001a1".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[92] = (new String(chars)).intern();
      chars = "s\u001a0".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[93] = (new String(chars)).intern();
      chars = "s\u001a3".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[94] = (new String(chars)).intern();
      chars = "s\u001a2".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[95] = (new String(chars)).intern();
      chars = "s\u001a*".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[96] = (new String(chars)).intern();
      chars = "s\u0014<".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[97] = (new String(chars)).intern();
      chars = "s\u0014?".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[98] = (new String(chars)).intern();
      chars = "s\u0014>".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[99] = (new String(chars)).intern();
      chars = "s\u00149".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[100] = (new String(chars)).intern();
      chars = "s\u00148".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[101] = (new String(chars)).intern();
      chars = "s\u0014;".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[102] = (new String(chars)).intern();
      chars = "s\u0014:".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[103] = (new String(chars)).intern();
      chars = "s\u00145".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[104] = (new String(chars)).intern();
      chars = "s\u00144".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[105] = (new String(chars)).intern();
      chars = "s\u00147".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[106] = (new String(chars)).intern();
      chars = "s\u00146".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[107] = (new String(chars)).intern();
      chars = "s\u00141".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[108] = (new String(chars)).intern();
      chars = "s\u00140".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[109] = (new String(chars)).intern();
      chars = "s\u00143".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[110] = (new String(chars)).intern();
      chars = "s\u00142".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[111] = (new String(chars)).intern();
      chars = "s\u0014-".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[112] = (new String(chars)).intern();
      chars = "s\u0014,".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[113] = (new String(chars)).intern();
      chars = "s\u0014/".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[114] = (new String(chars)).intern();
      chars = "s\u0014.".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[115] = (new String(chars)).intern();
      chars = "s\u0014)".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[116] = (new String(chars)).intern();
      chars = "s\u0014(".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[117] = (new String(chars)).intern();
      chars = "s\u0014+".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[118] = (new String(chars)).intern();
      chars = "s\u0014*".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[119] = (new String(chars)).intern();
      chars = "s\u0014%".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[120] = (new String(chars)).intern();
      chars = "s\u0014$".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[121] = (new String(chars)).intern();
      chars = "s\u0014'".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[122] = (new String(chars)).intern();
      chars = "s\u001a-".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[123] = (new String(chars)).intern();
      chars = "s\u001a,".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[124] = (new String(chars)).intern();
      chars = "s\u001a/".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[125] = (new String(chars)).intern();
      chars = "s\u001a.".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      table[126] = (new String(chars)).intern();
      chars = "s\u001a)".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char current = chars[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 125;
            break;
         case 3:
            key = 42;
            break;
         default:
            key = 69;
         }

         chars[i] = (char)(current ^ key);
      }

      // This last built entry completes all 128 slots, so no index from 0 to 127 is left null. A
      // null entry would throw in fromPatternIndices at encoding.length().
      table[127] = (new String(chars)).intern();
      // The table is stored in the static field only after every slot is filled, and class
      // initialization finishes before any method can read it.
      asciiEncodings = table;
      // The module widths must be assigned before the pattern arrays below, because those array
      // initializers copy the current int values. Moving these assignments after them would store
      // zeros in every pattern, since static ints start at zero.
      widthA = 1;
      widthB = 2;
      widthC = 3;
      widthD = 4;
      spaceNarrow = 1;
      spaceMedium = 2;
      spaceWide = 3;
      spaceWider = 4;
      // Six matches every charEncodings row and startPattern; countElements relies on it to size
      // the element array exactly.
      elementsPerChar = 6;
      // Position in this array is the symbol index: indexOf returns it and appendCheckDigit reads
      // it back. Inserting or reordering a character would shift every later index away from its
      // charEncodings row.
      alphabet = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '-', '.', ' ', '$', '/', '+', '%'};
      shiftChars = new char[]{'$', '%', '/', '+'};
      // Start widths are 1,1,1,1,4,1. Start and stop are the only patterns with a 4-module value
      // in an even, bar-type position.
      startPattern = new int[]{widthA, spaceNarrow, widthA, spaceNarrow, widthD, spaceNarrow};
      // Stop repeats the start widths and adds a final 1, giving 7 elements and 10 modules.
      // encodeModules writes it last.
      stopPattern = new int[]{widthA, spaceNarrow, widthA, spaceNarrow, widthD, spaceNarrow, widthA};
      // Row order must match symbol indices: the alphabet position for 0 to 42, then escape codes
      // 257, 258, 259 and 260 at rows 43 to 46. encodeModules indexes this array directly with
      // values from toIndices, so an index outside 0 to 46 must never reach it.
      charEncodings = new int[][]{
         {widthA, spaceWide, widthA, spaceNarrow, widthA, spaceMedium},
         {widthA, spaceNarrow, widthA, spaceMedium, widthA, spaceWide},
         {widthA, spaceNarrow, widthA, spaceWide, widthA, spaceMedium},
         {widthA, spaceNarrow, widthA, spaceWider, widthA, spaceNarrow},
         {widthA, spaceMedium, widthA, spaceNarrow, widthA, spaceWide},
         {widthA, spaceMedium, widthA, spaceMedium, widthA, spaceMedium},
         {widthA, spaceMedium, widthA, spaceWide, widthA, spaceNarrow},
         {widthA, spaceNarrow, widthA, spaceNarrow, widthA, spaceWider},
         {widthA, spaceWide, widthA, spaceMedium, widthA, spaceNarrow},
         {widthA, spaceWider, widthA, spaceNarrow, widthA, spaceNarrow},
         {widthB, spaceNarrow, widthA, spaceNarrow, widthA, spaceWide},
         {widthB, spaceNarrow, widthA, spaceMedium, widthA, spaceMedium},
         {widthB, spaceNarrow, widthA, spaceWide, widthA, spaceNarrow},
         {widthB, spaceMedium, widthA, spaceNarrow, widthA, spaceMedium},
         {widthB, spaceMedium, widthA, spaceMedium, widthA, spaceNarrow},
         {widthB, spaceWide, widthA, spaceNarrow, widthA, spaceNarrow},
         {widthA, spaceNarrow, widthB, spaceNarrow, widthA, spaceWide},
         {widthA, spaceNarrow, widthB, spaceMedium, widthA, spaceMedium},
         {widthA, spaceNarrow, widthB, spaceWide, widthA, spaceNarrow},
         {widthA, spaceMedium, widthB, spaceNarrow, widthA, spaceMedium},
         {widthA, spaceWide, widthB, spaceNarrow, widthA, spaceNarrow},
         {widthA, spaceNarrow, widthA, spaceNarrow, widthB, spaceWide},
         {widthA, spaceNarrow, widthA, spaceMedium, widthB, spaceMedium},
         {widthA, spaceNarrow, widthA, spaceWide, widthB, spaceNarrow},
         {widthA, spaceMedium, widthA, spaceNarrow, widthB, spaceMedium},
         {widthA, spaceWide, widthA, spaceNarrow, widthB, spaceNarrow},
         {widthB, spaceNarrow, widthB, spaceNarrow, widthA, spaceMedium},
         {widthB, spaceNarrow, widthB, spaceMedium, widthA, spaceNarrow},
         {widthB, spaceNarrow, widthA, spaceNarrow, widthB, spaceMedium},
         {widthB, spaceNarrow, widthA, spaceMedium, widthB, spaceNarrow},
         {widthB, spaceMedium, widthA, spaceNarrow, widthB, spaceNarrow},
         {widthB, spaceMedium, widthB, spaceNarrow, widthA, spaceNarrow},
         {widthA, spaceNarrow, widthB, spaceNarrow, widthB, spaceMedium},
         {widthA, spaceNarrow, widthB, spaceMedium, widthB, spaceNarrow},
         {widthA, spaceMedium, widthB, spaceNarrow, widthB, spaceNarrow},
         {widthA, spaceMedium, widthC, spaceNarrow, widthA, spaceNarrow},
         {widthA, spaceMedium, widthA, spaceNarrow, widthC, spaceNarrow},
         {widthC, spaceNarrow, widthA, spaceNarrow, widthA, spaceMedium},
         {widthC, spaceNarrow, widthA, spaceMedium, widthA, spaceNarrow},
         {widthC, spaceMedium, widthA, spaceNarrow, widthA, spaceNarrow},
         {widthA, spaceNarrow, widthB, spaceNarrow, widthC, spaceNarrow},
         {widthA, spaceNarrow, widthC, spaceNarrow, widthB, spaceNarrow},
         {widthB, spaceNarrow, widthA, spaceNarrow, widthC, spaceNarrow},
         {widthA, spaceMedium, widthA, spaceMedium, widthB, spaceNarrow},
         {widthC, spaceNarrow, widthB, spaceNarrow, widthA, spaceNarrow},
         {widthC, spaceNarrow, widthA, spaceNarrow, widthB, spaceNarrow},
         {widthA, spaceMedium, widthB, spaceMedium, widthA, spaceNarrow}
      };
      emptyRows = new int[0][];
   }

   /**
    * Only instance fields inherited from AbstractSymbology are set here: bar height 5, not
    * inverted, the default placement, centered above, left and right placements, a text gap of 2
    * and no text offset. The static tables are already filled before any constructor runs.
    */
   public Code93Writer2() {
      this.barHeight = 5;
      this.inverted = false;
      this.placement = ALIGN_DEFAULT;
      this.placementAbove = ALIGN_CENTER;
      this.placementLeft = ALIGN_CENTER;
      this.placementRight = ALIGN_CENTER;
      this.textGap = 2;
      this.textOffset = 0;
   }

   /**
    * Computes the length that encodeModules allocates: 6 start elements, 7 stop elements and 6 for
    * each counted index. Three counted indices give 6 + 7 + 3 × 6 = 31, and an empty array gives
    * 13, just start and stop.
    */
   private int countElements(int[] indices) {
      // The flag is read once. At zero the loop visits every index; when it is nonzero the loop
      // stops after the first one, so the count can be at most 1.
      int flag = ControlFlow.flag;
      int i = 0;
      int count = 0;

      while(i < indices.length) {
         if(indices[i] != 126) {
            ++count;
         }

         ++i;
         if(flag != 0) {
            break;
         }
      }

      return startPattern.length + stopPattern.length + count * elementsPerChar;
   }

   // Returns the symbol index of a character or escape code, or -1 if it has none.
   private int indexOf(int ch) {
      int flag = ControlFlow.flag;
      // Codes up to 255 are looked up by linear search in alphabet, so the result is the alphabet
      // position: '0' (48) gives 0, 'A' (65) gives 10 and '%' gives 42. A code up to 255 that is
      // not in the alphabet, such as a lowercase letter or a negative value, returns -1 without
      // reaching the escape switch.
      if(ch <= 255) {
         int i = 0;

         do {
            if(i >= alphabet.length) {
               break;
            }

            if(ch == alphabet[i]) {
               return i;
            }

            ++i;
         } while(flag == 0);

         if(flag == 0) {
            return -1;
         }
      }

      // The four escape codes follow the 43 alphabet symbols, so 257 gives 43 and 260 gives 46,
      // the last charEncodings rows. Any other code above 255, such as 256 or 261, gives -1.
      switch(ch) {
      case 257:
         return 43;
      case 258:
         return 44;
      case 259:
         return 45;
      case 260:
         return 46;
      default:
         break;
      }

      return -1;
   }

   /**
    * Produces the element sequence: the start pattern, one six-element pattern for each data code
    * whose symbol index is 0 to 46, then the stop pattern. Data is in code form, with plain
    * character codes plus escape codes 257 to 260, the form that fromPatternIndices and
    * addCheckDigits return. For a single 'A' (index 10) the array holds 6 + 6 + 7 = 19 elements:
    * 1,1,1,1,4,1, then row 10 as 2,1,1,1,1,3, then the seven stop widths.
    */
   @Override
   public BarElement[] encodeModules(int[] data) {
      int flag = ControlFlow.flag;
      int[] indices = this.toIndices(data);
      // The array is allocated once from countElements so that start, characters and stop fit
      // exactly when every index lies in 0 to 46.
      BarElement[] elements = new BarElement[this.countElements(indices)];

      // Every slot gets its own BarElement before anything is written, because writePattern only
      // calls setters on existing objects and would throw on a null slot.
      int i = 0;
      while(i < elements.length) {
         elements[i] = new BarElement();
         ++i;
         if(flag != 0) {
            AbstractSymbology.counter++;
            break;
         }
      }

      // The start pattern goes at position 0. writePattern returns the next free slot, and that
      // slot is threaded through each later call, so patterns follow one another with no gaps.
      int position = this.writePattern(elements, 0, startPattern, false);

      int j = 0;
      while(j < data.length) {
         int index = this.indexOf(data[j]);
         // The range test calls indexOf again on the raw code, which gives the same value as
         // indices[j] because toIndices used the same method. A code with no symbol index writes
         // nothing and does not advance the position.
         if(index >= 0 && index <= 46) {
            position = this.writePattern(elements, position, charEncodings[indices[j]], false);
         }

         ++j;
         if(flag != 0) {
            break;
         }
      }

      // The stop pattern is written last and its returned position is not kept; when every index
      // is valid it equals elements.length.
      this.writePattern(elements, position, stopPattern, true);
      return elements;
   }

   /**
    * Accepts exactly the 128 codes that have an asciiEncodings entry; a value outside 0 to 127
    * would index past that table in fromPatternIndices.
    */
   @Override
   protected boolean isValidChar(int ch) {
      return ch >= 0 && ch <= 127;
   }

   /**
    * Appends two check characters: first the 'C' one over the data, then the 'K' one over the data
    * with the 'C' character already appended, so K depends on C and the two calls cannot be
    * swapped. Tracing "AB" (indices 10 and 11): the C sum is 11×1 + 10×2 = 31, which gives 'V'. K
    * over "ABV" is 31×1 + 11×2 + 10×3 = 83, and 83 mod 47 = 36 gives '-'. Because the method is
    * final, subclasses cannot change this order.
    */
   @Override
   public final int[] addCheckDigits(int[] data) {
      return this.appendCheckDigit(this.appendCheckDigit(data, 'C'), 'K');
   }

   /**
    * Delegates entirely to the tokenizer, passing true to selectPayload; no range check or
    * conversion happens here.
    */
   @Override
   public int[] getRawData(RuleTokenizer tokenizer) {
      return tokenizer.selectPayload(true);
   }

   // Turns escape code pairs back into plain ASCII values.
   private int[] toFullAscii(int[] codes) {
      int flag = ControlFlow.flag;
      // The output can only be the same length or shorter, since a pair becomes one value and a
      // plain code stays one, so codes.length is a sufficient upper bound. The array is trimmed to
      // count at the end.
      int[] result = new int[codes.length];
      int i = 0;
      int count = 0;

      while(i < codes.length) {
         // A code above 255 is an escape and always consumes the code after it as well, so an
         // escape as the final element would read past the end of the array.
         if(codes[i] > 255) {
            // Slots start at zero and each one is written once, so the += in every branch acts as
            // a plain assignment.
            escapePair: {
               if(codes[i] == 257) {
                  // 257 followed by a letter gives the letter's offset from 'A' plus 1: 257,'A'
                  // becomes 1 and 257,'Z' becomes 26.
                  result[count] += codes[i + 1] - 65 + 1;
                  ++count;
                  if(flag == 0) {
                     break escapePair;
                  }
               }

               if(codes[i] == 259) {
                  // 259 followed by a letter starts at 33: 259,'A' gives 33 and 259,'Z' gives 58.
                  result[count] += codes[i + 1] - 65 + 33;
                  ++count;
                  if(flag == 0) {
                     break escapePair;
                  }
               }

               if(codes[i] == 260) {
                  // 260 followed by a letter starts at 97: 260,'A' gives 97 and 260,'Z' gives 122.
                  result[count] += codes[i + 1] - 65 + 97;
                  ++count;
                  if(flag == 0) {
                     break escapePair;
                  }
               }

               // Any other escape above 255, 258 included, falls through to these range checks on
               // the second code. Letters A to E give 27 to 31; for example, 258,'B' (66) gives 66
               // − 65 + 27 = 28.
               if(codes[i + 1] >= 65 && codes[i + 1] <= 69) {
                  result[count] += codes[i + 1] - 65 + 27;
                  ++count;
                  if(flag == 0) {
                     break escapePair;
                  }
               }

               if(codes[i + 1] >= 70 && codes[i + 1] <= 74) {
                  // F to J give 59 to 63; 'F' (70) gives 59 and 'J' (74) gives 63.
                  result[count] += codes[i + 1] - 70 + 59;
                  ++count;
                  if(flag == 0) {
                     break escapePair;
                  }
               }

               if(codes[i + 1] >= 75 && codes[i + 1] <= 79) {
                  // K to O give 91 to 95.
                  result[count] += codes[i + 1] - 75 + 91;
                  ++count;
                  if(flag == 0) {
                     break escapePair;
                  }
               }

               if(codes[i + 1] >= 80 && codes[i + 1] <= 84) {
                  // P to T give 123 to 127.
                  result[count] += codes[i + 1] - 80 + 123;
                  ++count;
                  if(flag == 0) {
                     break escapePair;
                  }
               }

               // U gives 0, V gives 64 and W gives 96. Any other second code, such as a digit, X
               // to Z or a lowercase letter, reaches the else branch and gives 127.
               if(codes[i + 1] == 85) {
                  result[count] += 0;
                  ++count;
                  if(flag == 0) {
                     break escapePair;
                  }
               }

               if(codes[i + 1] == 86) {
                  result[count] += 64;
                  ++count;
                  if(flag == 0) {
                     break escapePair;
                  }
               }

               if(codes[i + 1] == 87) {
                  result[count] += 96;
                  ++count;
                  if(flag != 0) {
                     result[count] += 127;
                     ++count;
                  }
               } else {
                  result[count] += 127;
                  ++count;
               }
            }

            // This increment steps over the second code of the pair; together with the increment
            // at the end of the loop it moves past both codes.
            ++i;
            if(flag != 0) {
               result[count] += codes[i];
               ++count;
            }
         } else {
            // Codes up to 255 are copied unchanged, one output value per input value.
            result[count] += codes[i];
            ++count;
         }

         ++i;
         if(flag != 0) {
            break;
         }
      }

      int[] trimmed = new int[count];
      System.arraycopy(result, 0, trimmed, 0, count);
      return trimmed;
   }

   // Appends a modulo 47 check character; 'C' and 'K' select the weight range.
   private int[] appendCheckDigit(int[] data, char type) {
      int flag = ControlFlow.flag;
      // Weights are applied to symbol indices, not character codes, so escape codes count as 43 to
      // 46 and a check character appended earlier takes part in the next sum.
      int[] indices = this.toIndices(data);
      int i = 0;
      int sum = 0;
      int weight = 1;

      while(i < indices.length) {
         // The loop walks from the last character back to the first, so the rightmost character
         // always gets weight 1 and the leftmost the largest weight.
         sum += indices[indices.length - 1 - i] * weight;
         ++weight;
         // Each weight is incremented after use and wraps to 1 once it passes the limit, so C
         // weights cycle through 1 to 20 and K weights through 1 to 15. With 21 characters under
         // 'C', the leftmost character gets weight 1 again.
         if(type == 'C' && weight > 20 || type == 'K' && weight > 15) {
            weight = 1;
         }

         ++i;
         if(flag != 0) {
            break;
         }
      }

      // For a non-negative sum the remainder is 0 to 46, one value per charEncodings row.
      int check = sum % 47;
      // The input array is copied, not modified; the check character takes the one new slot at the
      // end.
      int[] result = new int[data.length + 1];
      System.arraycopy(data, 0, result, 0, data.length);
      // Values 0 to 42 are stored as the alphabet character's code, so the result stays in the
      // same code form as the input. For example, 31 becomes 'V' (86) and 36 becomes '-'.
      if(check < 43) {
         result[data.length] = alphabet[check];
         if(flag == 0) {
            return result;
         }
      }

      // Values 43 to 46 become escape codes 257 to 260, the inverse of indexOf's switch. 43 and 46
      // are written inside the switch, 44 breaks out of the switch to the 258 assignment, and 45
      // leaves the labeled block to reach the 259 assignment.
      checkEscape: {
         switch(check) {
         case 43:
            result[data.length] = 257;
            if(flag != 0) {
               break;
            }

            return result;
         case 44:
            break;
         case 45:
            break checkEscape;
         case 46:
            result[data.length] = 260;
            return result;
         default:
            return result;
         }

         result[data.length] = 258;
         if(flag == 0) {
            return result;
         }
      }

      result[data.length] = 259;
      if(flag == 0) {
         return result;
      }

      result[data.length] = 260;
      return result;
   }

   /**
    * Maps each code through indexOf into a new array of the same length, so positions stay aligned
    * with the data; unknown codes become -1 rather than being dropped.
    */
   private int[] toIndices(int[] data) {
      int flag = ControlFlow.flag;
      int[] indices = new int[data.length];
      int i = 0;

      while(i < data.length) {
         indices[i] = this.indexOf(data[i]);
         ++i;
         if(flag != 0) {
            break;
         }
      }

      return indices;
   }

   /**
    * Copies one width pattern into consecutive elements starting at position and returns the slot
    * after the last one written. A six-element pattern at position 6 fills slots 6 to 11 and
    * returns 12. Because the start and character patterns have even length, element types keep
    * alternating across pattern boundaries.
    */
   private int writePattern(BarElement[] elements, int position, int[] pattern, boolean isStop) {
      int flag = ControlFlow.flag;
      int i = 0;

      while(i < pattern.length) {
         // Even pattern positions get type 0 and odd ones type 1, which puts the width* values on
         // type 0 and the space* values on type 1 in every table.
         if(i % 2 == 0) {
            elements[position].setType(0);
            if(flag != 0) {
               elements[position].setType(1);
            }
         } else {
            elements[position].setType(1);
         }

         elements[position].setWidth(pattern[i]);
         // Every element, including those of the start and stop patterns, is marked as not a
         // guard.
         elements[position].setGuard(false);
         ++position;
         ++i;
         if(flag != 0) {
            break;
         }
      }

      return position;
   }

   // Expands each character into its escape code and letter where the lookup table gives one.
   @Override
   public int[] fromPatternIndices(int[] data) {
      int flag = ControlFlow.flag;
      // The tokens returned by the tokenizer are used directly as character codes, so each one
      // must be in 0 to 127 to index asciiEncodings.
      int[] tokens = RuleTokenizer.filterPlainTokens(data);
      // Each token yields at most two codes, an escape and a letter, so twice the token count is
      // always enough; the array is trimmed at the end.
      int[] codes = new int[tokens.length * 2];
      int i = 0;
      int count = 0;

      while(i < tokens.length) {
         String encoding = asciiEncodings[tokens[i]];
         character: {
            // One-character entries are plain alphabet symbols and are copied as their character
            // code; for example, 'A' stays 65 and space stays 32.
            if(encoding.length() == 1) {
               codes[count] = encoding.charAt(0);
               ++count;
               if(flag == 0) {
                  break character;
               }
            }

            // In three-character entries, charAt(0) is not read: charAt(1) selects the escape code
            // and charAt(2) supplies the code that follows it.
            char escape = encoding.charAt(1);
            int next;
            escapeWritten: {
               slashSelected: {
                  // With the flag at zero, the nested tests map '$' to 257, '%' to 258, '+' to 260
                  // and '/' to 259. next is the slot after the escape, where the letter goes.
                  if(escape != '$') {
                     if(escape != '%') {
                        if(escape != '+') {
                           if(escape != '/') {
                              // A middle character that is none of the four writes no escape, so
                              // the last character alone is emitted into the current slot.
                              next = count;
                              break escapeWritten;
                           }

                           break slashSelected;
                        }

                        next = count + 1;
                        codes[count] = 260;
                        break escapeWritten;
                     }
                  } else {
                     next = count + 1;
                     codes[count] = 257;
                     if(flag == 0) {
                        break escapeWritten;
                     }

                     count = next;
                  }

                  next = count + 1;
                  codes[count] = 258;
                  if(flag == 0) {
                     break escapeWritten;
                  }

                  count = next;
               }

               next = count + 1;
               codes[count] = 259;
               if(flag != 0) {
                  count = next;
                  next = count + 1;
                  codes[count] = 260;
               }
            }

            // The letter goes at next and count moves one past it, so an escaped entry adds two
            // codes and an unescaped one adds one. An entry whose middle character is '+'
            // therefore emits 260 and then the code of its last character.
            count = next + 1;
            codes[next] = encoding.charAt(2);
         }

         ++i;
         if(flag != 0) {
            break;
         }
      }

      int[] trimmed = new int[count];
      System.arraycopy(codes, 0, trimmed, 0, count);
      return trimmed;
   }

   /**
    * Returns a single TextItem. Its text comes from BitPacker.pack applied to the data after
    * toFullAscii collapses the escape pairs, and its offsetY is the inherited caption value. For
    * input 65, 260, 65, the values passed to pack are 65 and 97.
    */
   @Override
   public TextItem[] buildBarcodes(int[] data, boolean withCheckDigits) {
      TextItem[] items = new TextItem[]{new TextItem()};
      int[] ascii = this.toFullAscii(data);
      items[0].text = BitPacker.pack(ascii);
      items[0].offsetY = this.caption;
      return items;
   }
}
