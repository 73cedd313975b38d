/*
 * Converts a run of character values into packed data words: each character becomes a position
 * 0..29 in one of four 30-entry rows (upper, lower, digit, symbol), with extra positions emitted
 * to shift for one character or to latch into another row. encode walks the input once and tracks
 * the current row as a single flag bit. The membership helpers build a bitmask of the rows holding
 * each character, isSymbolSwitch and pickMode choose between a shift and a latch, and indexInTable
 * and findInTable turn characters and switch entries into positions. The positions are padded to
 * an even count and joined pairwise in base 30 behind a leading count. Behaviour also depends on
 * Pdf417Encoder.sCompatFlag, a static shared with that class, which encode reads once and may
 * raise.
 */
package com.evnerio.encoder;

import com.syderix.writer.core.symbology.AbstractSymbology;

/**
 * Holds only static members, so every call shares TABLES and the external flag.
 */
class TextPacker
{
	/**
	 * Distinct powers of two, so a character's membership in several rows can be OR-ed into one
	 * mask and tested with &; current_mode holds one of these bits, or 0 when pickMode found none.
	 */
	private static int UPPER_FLAG = 1;
	private static int LOWER_FLAG = 2;
	private static int DIGIT_FLAG = 4;
	private static int SYMBOL_FLAG = 8;
	/**
	 * Rows are indexed 0 upper, 1 lower, 2 digit, 3 symbol, matching findInTable; every row has
	 * exactly 30 entries, so any position found fits one base-30 digit.
	 */
	private static int[][] TABLES;
	private static int TAB_CHAR = 9;
	private static int LINE_FEED_CHAR = 10;
	private static int CARRIAGE_RETURN_CHAR = 13;
	/**
	 * Sentinels above 256 stored in the rows as switch entries; encode never emits them, only
	 * their positions via findInTable, e.g. CODE_DIGIT_SHIFT sits at 28 in the upper and lower
	 * rows.
	 */
	private static int CODE_START = 257;
	private static int CODE_LOWER_SHIFT = 258;
	private static int CODE_UPPER_SHIFT = 259;
	private static int CODE_DIGIT_SHIFT = 260;
	private static int CODE_SYMBOL_SHIFT = 261;
	private static int CODE_END = 262;
	/**
	 * Filler appended when the code count is odd so the last pair is complete.
	 */
	private static int PAD_CODE = 29;
	
	static
	{
		TABLES = (new int[][] 
		{
			{
				65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
				75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 
				85, 86, 87, 88, 89, 90, 32, CODE_UPPER_SHIFT, CODE_DIGIT_SHIFT, CODE_END
			},
			{
				97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 
				107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 
				117, 118, 119, 120, 121, 122, 32, CODE_LOWER_SHIFT, CODE_DIGIT_SHIFT, CODE_END
			},
			{
				48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 
				38, CARRIAGE_RETURN_CHAR, TAB_CHAR, 44, 58, 35, 45, 46, 36, 47, 
				43, 37, 42, 61, 94, CODE_SYMBOL_SHIFT, 32, CODE_UPPER_SHIFT, CODE_START, CODE_END
			},
			{
				59, 60, 62, 64, 91, 92, 93, 95, 96, 126, 
				33, CARRIAGE_RETURN_CHAR, TAB_CHAR, 44, 58, LINE_FEED_CHAR, 45, 46, 36, 47,
				34, 124, 42, 40, 41, 63, 123, 125, 39, CODE_START
			}
		});

	} // end static{}

	public static int[] encode(int[] codes, int offset, int length)
	{
		// Read once per call; the branches below test this local copy, so a change made at the end
		// only affects later calls.
		int compat_flag = Pdf417Encoder.sCompatFlag;
		
		// Each character adds at most three codes: up to two switch positions plus its own.
		int[] result = new int[length * 3];
		int current_mode = UPPER_FLAG;
		int result_count = 0;
		
		// When the compat flag is set, the branches below fall through instead of ending early
		for(int c = 0; c < length; c++)
		{
			int index = offset + c;
			char char_current = (char) codes[index];
			// The mode argument does not change the mask; e.g. 0x20 gets UPPER|LOWER|DIGIT because
			// it appears in those three rows.
			int flags_current = charFlagsForMode(char_current, current_mode);
			
			charDone:
			{
				if ((flags_current & current_mode) > 0)
				{
					// Character exists in the current mode
					result[result_count++] = indexInTable(char_current, current_mode);
					
					if (compat_flag == 0) { break charDone; }
				}
				
				// Check next char: a single shift is enough when it fits the current mode again
				boolean next_in_mode;
				// The look-ahead is only made when at least two characters follow this one;
				// otherwise next_in_mode is taken as true.
				if (c + 1 < length - 1)
				{
					next_in_mode = (charFlagsForMode((char) codes[index + 1], current_mode) & current_mode) != 0;
				}
				else
				{
					next_in_mode = true;
				}
				
				// Shift when the next character fits the current mode and this one is a symbol-row
				// character or an upper character met in lower mode; current_mode stays unchanged.
				// In lower mode 0x42 emits 27 then 1.
				if (next_in_mode && isSymbolSwitch(current_mode, flags_current))
				{
					// Shift for this char only
					int new_mode = pickMode(flags_current, true);
					
					result[result_count++] = shiftCode(current_mode, new_mode);
					
					// Add char in the shifted mode
					result[result_count++] = indexInTable(char_current, new_mode);
					
					if (compat_flag == 0) { break charDone; }
				}
				
				// Otherwise latch; a character in no row gives new_mode 0.
				int new_mode = pickMode(flags_current, false);
				
				latchDone:
				{
					// With the flag at 0 each case emits its switch positions and stops: upper to
					// lower 27, upper to digit 28, upper to symbol 28 then 25.
					if (current_mode == UPPER_FLAG)
					{
						if (new_mode == LOWER_FLAG)
						{
							// Latch to lower mode
							result[result_count++] = findInTable(CODE_UPPER_SHIFT, UPPER_FLAG);
							
							if (compat_flag == 0) { break latchDone; }
						}
						
						if (new_mode == DIGIT_FLAG)
						{
							// Latch to digit mode
							result[result_count++] = findInTable(CODE_DIGIT_SHIFT, UPPER_FLAG);
							
							if (compat_flag == 0) { break latchDone; }
						}
						
						// Latch to digit mode
						result[result_count++] = findInTable(CODE_DIGIT_SHIFT, UPPER_FLAG);
						
						// Latch to symbol mode
						result[result_count++] = findInTable(CODE_SYMBOL_SHIFT, DIGIT_FLAG);
						
						if (compat_flag == 0) { break latchDone; }
					}
					
					// Lower to upper goes through digit mode as 28 then 28; lower to digit is 28;
					// lower to symbol 28 then 25.
					if (current_mode == LOWER_FLAG)
					{
						if (new_mode == UPPER_FLAG)
						{
							// Latch to upper mode through digit mode
							result[result_count++] = findInTable(CODE_DIGIT_SHIFT, LOWER_FLAG);
							result[result_count++] = findInTable(CODE_START, DIGIT_FLAG);
							
							if (compat_flag == 0) { break latchDone; }
						}
						
						if (new_mode == DIGIT_FLAG)
						{
							// Latch to digit mode
							result[result_count++] = findInTable(CODE_DIGIT_SHIFT, LOWER_FLAG);
							
							if (compat_flag == 0) { break latchDone; }
						}
						
						// Latch to symbol mode through digit mode
						result[result_count++] = findInTable(CODE_DIGIT_SHIFT, LOWER_FLAG);
						result[result_count++] = findInTable(CODE_SYMBOL_SHIFT, DIGIT_FLAG);
						
						if (compat_flag == 0) { break latchDone; }
					}
					
					// Digit to upper is 28, digit to lower 27, anything else 25.
					if (current_mode == DIGIT_FLAG)
					{
						if (new_mode == UPPER_FLAG)
						{
							// Latch to upper mode
							result[result_count++] = findInTable(CODE_START, DIGIT_FLAG);
							
							if (compat_flag == 0) { break latchDone; }
						}
						
						if (new_mode == LOWER_FLAG)
						{
							// Latch to lower mode
							result[result_count++] = findInTable(CODE_UPPER_SHIFT, DIGIT_FLAG);
							
							if (compat_flag == 0) { break latchDone; }
						}
						
						// Latch to symbol mode
						result[result_count++] = findInTable(CODE_SYMBOL_SHIFT, DIGIT_FLAG);
						
						if (compat_flag == 0) { break latchDone; }
					}
					
					// Reached from symbol mode or mode 0: to upper 29, to lower 29 then 27,
					// otherwise 29 then 28.
					if (new_mode == UPPER_FLAG)
					{
						// Latch to upper mode
						result[result_count++] = findInTable(CODE_START, SYMBOL_FLAG);
						
						if (compat_flag == 0) { break latchDone; }
					}
					
					if (new_mode == LOWER_FLAG)
					{
						// Latch to lower mode through upper mode
						result[result_count++] = findInTable(CODE_START, SYMBOL_FLAG);
						result[result_count++] = findInTable(CODE_UPPER_SHIFT, UPPER_FLAG);
						
						if (compat_flag == 0) { break latchDone; }
					}
					
					// Latch to digit mode through upper mode
					result[result_count++] = findInTable(CODE_START, SYMBOL_FLAG);
					result[result_count++] = findInTable(CODE_DIGIT_SHIFT, UPPER_FLAG);
				}
				
				// Now add the character
				result[result_count++] = indexInTable(char_current, new_mode);
				current_mode = new_mode;
			}
			
			if (compat_flag != 0) { break; }
		}
		
		// Pad to an even number of codes
		if (result_count % 2 != 0)
		{
			result[result_count++] = PAD_CODE;
		}
		
		// Example: codes 7, 4, 11 are padded to 7, 4, 11, 29, giving count 2, then 7*30+4 = 214
		// and 11*30+29 = 359.
		int dataWords = result_count / 2;
		
		// Slot 0 holds the pair count, which excludes itself.
		int[] data_words = new int[dataWords + 1];
		
		// Assign data words length
		data_words[0] = dataWords;
		
		// Each data word combines two codes in base 30
		for(int cc = 0; cc < dataWords; cc++)
		{
			int dw_array_idx = cc * 2;
			data_words[cc + 1] = result[dw_array_idx] * 30 + result[dw_array_idx + 1];

			if (compat_flag != 0) { break; }
		} 
		
		// Raising the shared flag changes how later encode calls and every table scan behave,
		// since they read it afresh.
		if (AbstractSymbology.guardFlag != 0)
		{
			Pdf417Encoder.sCompatFlag = compat_flag + 1;
		}
			
		return data_words;

	} // end encode(int[], int, int)

	/**
	 * Builds the membership mask for one character, one bit per row that holds it; 0 means no row
	 * does.
	 */
	private static int charFlags(char char_in)
	{
		int result = 0;
		
		if (isUpperOrSpace(char_in))
		{
			result |= UPPER_FLAG;
		}
		
		if (isLowerOrSpace(char_in))
		{
			result |= LOWER_FLAG;
		}
		
		if (isDigitOrPunct(char_in))
		{
			result |= DIGIT_FLAG;
		}
		
		if (isSymbolChar(char_in))
		{
			result |= SYMBOL_FLAG;
		}
		
		return result;
		
	} // end charFlags(char)
	
	/**
	 * Yields the same mask as charFlags; the mode argument is not read.
	 */
	private static int charFlagsForMode(char char_in, int mode)
	{
		int result = 0;
		
		if (isUpperOrSpace(char_in))
		{
			result |= UPPER_FLAG;
		}
		
		if (isLowerOrSpace(char_in))
		{
			result |= LOWER_FLAG;
		}
		
		if (isDigitOrPunct(char_in))
		{
			result |= DIGIT_FLAG;
		}
		
		if (isSymbolChar(char_in))
		{
			result |= SYMBOL_FLAG;
		}
		
		return result;
		
	} // end charFlagsForMode(char, int)
	
	private static boolean isUpperOrSpace(char char_in)
	{
		if (((char_in >= 0x41) && (char_in <= 0x5A)) || (char_in == 0x20))
		{
			return true;
		}
		
		return false;
		
	} // end isUpperOrSpace(char)
	
	private static boolean isLowerOrSpace(char char_in)
	{
		if (((char_in >= 0x61) && (char_in <= 0x7A)) || (char_in == 0x20))
		{
			return true;
		}
		
		return false;
		
	} // end isLowerOrSpace(char)
	
	/**
	 * Digits are tested by range, then the rest of the digit row is scanned, which finds 0x20 at
	 * position 26, so a space counts as a digit-mode character too.
	 */
	private static boolean isDigitOrPunct(char char_in)
	{
		int compat_flag = Pdf417Encoder.sCompatFlag;
	
		if ((char_in >= 0x30) && (char_in <= 0x39))
		{
			return true;
		}
		
		// Digits occupy the first 10 entries of the digit table
		int index = 10;
		
		// With the flag at 0 the do-while scans to the end of the row; with it set, only one entry
		// is tested before returning false.
		do
		{
			if (index >= TABLES[2].length)
			{
				return false;
			}
			
			if (char_in == TABLES[2][index])
			{
				return true;
			}
			
			index++;
		} while (compat_flag == 0);
	
		return false;
		
	} // end isDigitOrPunct(char)
	
	private static boolean isSymbolChar(char char_in)
	{
		int compat_flag = Pdf417Encoder.sCompatFlag;
		
		int index = 0;
		
		do
		{
			if (index >= TABLES[3].length)
			{
				return false;
			}
			
			if (char_in == TABLES[3][index])
			{
				return true;
			}
			
			index++;
		} while (compat_flag == 0);
		
		return false;
		
	} // end isSymbolChar(char)
	
	/**
	 * Maps a single mode bit to the character's position in that row; any other mode value,
	 * including 0, gives -1.
	 */
	private static int indexInTable(char char_in, int table)
	{
		if (table == UPPER_FLAG)
		{
			return upperIndex(char_in);
		}
		
		if (table == LOWER_FLAG)
		{
			return lowerIndex(char_in);
		}
		
		if (table == DIGIT_FLAG)
		{
			return digitIndex(char_in);
		}
		
		if (table == SYMBOL_FLAG)
		{
			return symbolIndex(char_in);
		}
		
		return -1;
		
	} // end indexInTable(char, int)

	/**
	 * Offset from 0x41, so 0x41 gives 0 and 0x5A gives 25, matching the row order, with 0x20 at
	 * slot 26.
	 */
	private static int upperIndex(char char_in)
	{
		if ((char_in >= 0x41) && (char_in <= 0x5A))
		{
			return char_in - 0x41;
		}
		
		if (char_in == 0x20)
		{
			// return index of space
			return 26;
		}
		
		return -1;
		
	} // end upperIndex(char)
	
	private static int lowerIndex(char char_in)
	{
		if ((char_in >= 0x61) && (char_in <= 0x7A))
		{
			return char_in - 0x61;
		}
		
		if (char_in == 0x20)
		{
			// return index of space
			return 26;
		}
		
		return -1;
		
	} // end lowerIndex(char)
	
	/**
	 * Returns the first matching position, e.g. 0x30 gives 0, or -1 when absent.
	 */
	private static int digitIndex(char char_in)
	{
		int compat_flag = Pdf417Encoder.sCompatFlag;
	
		int counter = 0;
		
		do
		{
			if (counter >= TABLES[2].length)
			{
				return -1;
			}
			
			if (char_in == TABLES[2][counter])
			{
				return counter;
			}
			
			counter++;
		} while (compat_flag == 0);
		
		return -1;
		
	} // end digitIndex(char)
	
	private static int symbolIndex(char char_in)
	{
		int compat_flag = Pdf417Encoder.sCompatFlag;
		
		int counter = 0;
		
		do
		{
			if (counter >= TABLES[3].length)
			{
				return -1;
			}
			
			if (char_in == TABLES[3][counter])
			{
				return counter;
			}
			
			counter++;
		} while (compat_flag == 0);
		
		return -1;
		
	} // end symbolIndex(char)
	
	/**
	 * True for any symbol-row character, or for an upper-row character while in lower mode; only
	 * these cases let encode shift instead of latching.
	 */
	private static boolean isSymbolSwitch(int current_mode, int flags)
	{
		if ((flags & SYMBOL_FLAG) != 0)
		{
			return true;
		}
		
		if ((current_mode != LOWER_FLAG) ||
			((flags & UPPER_FLAG) == 0))
		{
			return false;
		}
		
		return true;
		
	} // end isSymbolSwitch(int, int)
	
	/**
	 * Latching tries upper, lower, digit, symbol in that order, but shifting only upper then
	 * symbol, so TAB_CHAR, held by both digit and symbol rows at position 12, latches to digit yet
	 * shifts to symbol.
	 */
	private static int pickMode(int flags, boolean for_shift)
	{
		if (for_shift == false)
		{
			if ((flags & UPPER_FLAG) > 0)
			{
				return UPPER_FLAG;
			}
			
			if ((flags & LOWER_FLAG) > 0)
			{
				return LOWER_FLAG;
			}
			
			if ((flags & DIGIT_FLAG) > 0)
			{
				return DIGIT_FLAG;
			}
			
			if ((flags & SYMBOL_FLAG) > 0)
			{
				return SYMBOL_FLAG;
			}
		}
		else
		{
			if ((flags & UPPER_FLAG) > 0)
			{
				return UPPER_FLAG;
			}
			
			if ((flags & SYMBOL_FLAG) > 0)
			{
				return SYMBOL_FLAG;
			}
		}
		
		return 0;
		
	} // end pickMode(int, boolean)
	
	/**
	 * Returns the position of the shift entry: 29 for symbol, 27 for upper, -1 for other targets;
	 * current_mode is not consulted.
	 */
	private static int shiftCode(int current_mode, int new_mode)
	{
		if (new_mode == SYMBOL_FLAG)
		{
			return 29;
		}
		
		if (new_mode == UPPER_FLAG)
		{
			return 27;
		}
		
		return -1;
		
	} // end shiftCode(int,int)
	
	/**
	 * True from digit mode to anything, into digit from upper or lower, and from symbol to upper.
	 */
	private static boolean isLatchable(int current_mode, int new_mode)
	{
		if (current_mode == DIGIT_FLAG)
		{
			return true;
		}
		
		if ((current_mode == UPPER_FLAG) &&
			(new_mode == DIGIT_FLAG))
		{
			return true;
		}
		
		if ((current_mode == LOWER_FLAG) &&
			(new_mode == DIGIT_FLAG))
		{
			return true;
		}
			
		if ((current_mode == SYMBOL_FLAG) &&
			(new_mode == UPPER_FLAG))
		{
			return true;
		}
			
		return false;
		
	} // end isLatchable(int, int)
	
	/**
	 * Returns where a value, usually a switch sentinel, sits in the row for mode_value; e.g.
	 * (CODE_SYMBOL_SHIFT, DIGIT_FLAG) gives 25 and (CODE_START, SYMBOL_FLAG) gives 29.
	 */
	private static int findInTable(int char_value, int mode_value)
	{
		int compat_flag = Pdf417Encoder.sCompatFlag;
		int mode = 1;
		int counter = 0;
		
		// Select the table for the mode
		selectTable:
		{
			// Both flag values select the same row: upper 0, lower 1, digit 2, symbol 3, and any
			// other mode_value falls to row 0.
			if ((mode_value == UPPER_FLAG) && (compat_flag == 0))
			{
				mode = 0;
			}
			else
			{
				if (mode_value == LOWER_FLAG)
				{
					if (compat_flag == 0) { break selectTable; }
				}
				else
				{
					mode = 0;
				}
				
				if (mode_value == DIGIT_FLAG)
				{
					mode = 2;
					
					if (compat_flag == 0) { break selectTable; }
				}
				
				if (mode_value == SYMBOL_FLAG)
				{
					mode = 3;
				}
			}
		}
		
		// Returns -1 when the row lacks the value.
		do
		{
			if (counter >= TABLES[mode].length)
			{
				return -1;
			}
			
			if (TABLES[mode][counter] == char_value)
			{
				return counter;
			}
			
			counter++;
		} while (compat_flag == 0);
		
		return -1;
		
	} // end findInTable(int, int)
}
