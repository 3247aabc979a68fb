package com.beltavia.efiling.client;

/**
 * This class provides BASE64 encoding and decoding.
 */
public final class Base64 {

	// Table sizes
	private static final int DECODE_TABLE_SIZE = 128;
	/**
	 * Standard alphabet: A-Z, a-z, 0-9, '+', '/'. DECODE_TABLE covers only ASCII and holds -1 for
	 * every other character.
	 */
	private static final int ENCODE_TABLE_SIZE = 64;

	// Constants
	private static final int BITS_PER_BLOCK = 8 * 3;
	private static final int BITS_PER_BYTE = 8;
	private static final int TWO_BYTE_BITS = 2 * 8;
	private static final int NIBBLE_BITS = 0x04;
	/**
	 * NEGATIVE_MASK, URL_SAFE and NIBBLE_BITS are not used by the methods below.
	 */
	private static final int NEGATIVE_MASK = -128;

	private static final char PAD_CHAR = '=';
	private static final boolean URL_SAFE = false;

	// Translation tables
	private static final byte[] DECODE_TABLE = new byte[DECODE_TABLE_SIZE];
	private static final char[] ENCODE_TABLE = new char[ENCODE_TABLE_SIZE];

	static {

		// Initialize the decode table

		for (int index = 0; index < DECODE_TABLE_SIZE; index++) {
			DECODE_TABLE[index] = -1;
		}

		// Initialize the upper case letters

		for (int index = 'Z'; index >= 'A'; index--) {
			DECODE_TABLE[index] = (byte) (index - 'A');
		}

		for (int index = 'z'; index >= 'a'; index--) {
			DECODE_TABLE[index] = (byte) (index - 'a' + 26);
		}

		// Initialize the numbers

		for (int index = '9'; index >= '0'; index--) {
			DECODE_TABLE[index] = (byte) (index - '0' + 52);
		}

		// Initialize the symbols

		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;

		// Initialize the BASE64 Encode Table

		// Upper case letters

		for (int index = 0; index <= 'Z' - 'A'; index++) {
			ENCODE_TABLE[index] = (char) ('A' + index);
		}

		// Lower case letters starting at position 26 in the table

		for (int index = 26, offset = 0; index <= (26 + ('z' - 'a')); index++, offset++) {
			ENCODE_TABLE[index] = (char) ('a' + offset);
		}

		// Numbers starting at position 52 in the table

		for (int index = 52, offset = 0; index <= (52 + ('9' - '0')); index++, offset++) {
			ENCODE_TABLE[index] = (char) ('0' + offset);
		}

		// Special characters

		ENCODE_TABLE[62] = '+';
		ENCODE_TABLE[63] = '/';
	}

	/*
	 * Check if the character is a white space character.
	 */
	protected static boolean isWhiteSpace(char character) {
		return (character == ' ' || character == '\r' || character == '\n' || character == '\t');
	}

	/*
	 * Checks if the character is a BASE64 pad character.
	 */
	protected static boolean isPad(char character) {
		return (character == PAD_CHAR);
	}

	/*
	 * Check if the character is a valid BASE 64 character.
	 */
	protected static boolean isBase64Char(char character) {
		// The bound check comes first so that characters at or above 128 never index past the
		// decode table.
		return (character < DECODE_TABLE_SIZE && DECODE_TABLE[character] != -1);
	}

	/*
	 * Check if the character is valid
	 */
	protected static boolean isValidChar(char character) {
		return isWhiteSpace(character) || isPad(character) || isBase64Char(character);
	}

	/**
	 * Encode the bytes as a BASE64 string.
	 */
	public static String encode(byte[] data) {

		// Check parameters

		if (data == null) {
			return null;
		}

		int length = data.length;
		int bits = BITS_PER_BYTE * length;

		// Check for zero length

		if (bits == 0) {
			return "";
		}

		// Compute number of the block

		int rest = bits % BITS_PER_BLOCK;
		// Each 3-byte block becomes 4 characters; a partial block is padded. Example: 5 bytes = 40
		// bits, one full block plus 16 bits left, so 8 characters ending in one '='.
		int fullBlocks = bits / BITS_PER_BLOCK;
		int blocks = fullBlocks;
		if (rest != 0) {
			blocks++;
		}

		char[] characters = new char[blocks * 4];
		int charCount = 0;
		int index = 0;

		// Encode the normal data

		for (int block = 0; block < fullBlocks; block++) {
			byte byte1 = data[index++];
			byte byte2 = data[index++];
			byte byte3 = data[index++];

			byte low4bitsOfByte2 = (byte) (byte2 & 0x0f);
			byte low2bitsOfByte1 = (byte) (byte1 & 0x03);

			// shift the bytes and filter off the excess sign bits

			byte i1 = ((byte1 & 0xff) == byte1) ? (byte) (byte1 >> 2) : (byte) ((byte1 >> 2) ^ 0xc0);
			byte i2 = ((byte2 & 0xff) == byte2) ? (byte) (byte2 >> 4) : (byte) ((byte2 >> 4) ^ 0xf0);
			byte i3 = ((byte3 & 0xff) == byte3) ? (byte) (byte3 >> 6) : (byte) ((byte3 >> 6) ^ 0xfc);

			characters[charCount++] = ENCODE_TABLE[i1];
			characters[charCount++] = ENCODE_TABLE[i2 | (low2bitsOfByte1 << 4)];
			characters[charCount++] = ENCODE_TABLE[low4bitsOfByte2 << 2 | i3];
			// The low six bits of byte3 index directly; masking keeps the index in 0..63.
			characters[charCount++] = ENCODE_TABLE[byte3 & 0x3f];
		}

		// Handle the last block

		if (rest == BITS_PER_BYTE) {
			byte byte1 = data[index];
			byte low2bitsOfByte1 = (byte) (byte1 & 0x03);

			byte i1 = ((byte1 & 0xff) == byte1) ? (byte) (byte1 >> 2) : (byte) ((byte1 >> 2) ^ 0xc0);

			characters[charCount++] = ENCODE_TABLE[i1];
			characters[charCount++] = ENCODE_TABLE[low2bitsOfByte1 << 4];
			characters[charCount++] = PAD_CHAR;
			characters[charCount++] = PAD_CHAR;

		} else if (rest == TWO_BYTE_BITS) {
			byte byte1 = data[index];
			byte byte2 = data[index + 1];

			byte low4bitsOfByte2 = (byte) (byte2 & 0x0f);
			byte low2bitsOfByte1 = (byte) (byte1 & 0x03);

			byte i1 = ((byte1 & 0xff) == byte1) ? (byte) (byte1 >> 2) : (byte) ((byte1 >> 2) ^ 0xc0);
			byte i2 = ((byte2 & 0xff) == byte2) ? (byte) (byte2 >> 4) : (byte) ((byte2 >> 4) ^ 0xf0);

			characters[charCount++] = ENCODE_TABLE[i1];
			characters[charCount++] = ENCODE_TABLE[i2 | (low2bitsOfByte1 << 4)];
			characters[charCount++] = ENCODE_TABLE[low4bitsOfByte2 << 2];
			characters[charCount++] = PAD_CHAR;
		}

		return new String(characters);
	}

	/**
	 * Decode the BASE64 string to bytes. Returns null if the string is not
	 * valid BASE64 data.
	 */
	public static byte[] decode(String string) {

		// Check if the string is supplied

		if (string == null) {
			return null;
		}

		// Convert the string to a character array and remove whitespace
		// characters. The result is the number of characters in the array.

		char[] characters = string.toCharArray();
		// Whitespace is removed in place, so the array is compacted and only the first count
		// characters are valid.
		int count = removeWhiteSpace(characters);

		// Check for a multiple of four characters

		if ((count % 4) != 0) {
			return null;
		}

		int blocks = count / 4;

		// Check for zero length

		if (blocks == 0) {
			return new byte[0];
		}

		// Allocate the byte array

		byte[] data = new byte[blocks * 3];

		// Decode the characters to bytes (blocks - 1) times.

		int block = 0;
		int index = 0;
		int dataIndex = 0;

		byte byte1;
		byte byte2;
		byte byte3;
		byte byte4;

		char char1;
		char char2;
		char char3;
		char char4;

		// All groups but the last must be four alphabet characters; padding is only allowed in the
		// final group.
		while (block < blocks - 1) {
			char1 = characters[index++];
			char2 = characters[index++];
			char3 = characters[index++];
			char4 = characters[index++];

			if (isBase64Char(char1) && isBase64Char(char2) && isBase64Char(char3) && isBase64Char(char4)) {
				byte1 = DECODE_TABLE[char1];
				byte2 = DECODE_TABLE[char2];
				byte3 = DECODE_TABLE[char3];
				byte4 = DECODE_TABLE[char4];

				data[dataIndex++] = (byte) (byte1 << 2 | byte2 >> 4);
				// The "& 0xf" binds after ">>", keeping two bits of byte3 in the middle byte.
				data[dataIndex++] = (byte) ((byte2 & 0xf) << 4 | byte3 >> 2 & 0xf);
				// The casts to byte drop bits above the low eight, so no further masking is
				// needed.
				data[dataIndex++] = (byte) (byte3 << 6 | byte4);
			} else {
				return null;
			}
			block++;
		}

		char1 = characters[index++];
		char2 = characters[index++];

		if (isBase64Char(char1) && isBase64Char(char2)) {
			byte1 = DECODE_TABLE[char1];
			byte2 = DECODE_TABLE[char2];
		} else {
			return null;
		}

		char3 = characters[index++];
		char4 = characters[index++];

		if (isBase64Char(char3) && isBase64Char(char4)) {
			byte3 = DECODE_TABLE[char3];
			byte4 = DECODE_TABLE[char4];

			data[dataIndex++] = (byte) (byte1 << 2 | byte2 >> 4);
			data[dataIndex++] = (byte) ((byte2 & 0xf) << 4 | byte3 >> 2 & 0xf);
			data[dataIndex++] = (byte) (byte3 << 6 | byte4);

		} else if (isPad(char3) && isPad(char4)) {

			// The last two pad characters indicate the last byte

			if ((byte2 & 0xf) != 0) {
				return null;
			}

			// Exactly one byte follows the full groups; dataIndex equals block * 3 here.
			byte[] last = new byte[block * 3 + 1];
			System.arraycopy(data, 0, last, 0, block * 3);
			last[dataIndex] = (byte) (byte1 << 2 | byte2 >> 4);

			return last;

		} else if (isBase64Char(char3) && isPad(char4)) {

			// The last pad character indicates the last two bytes

			byte3 = DECODE_TABLE[char3];
			// With one pad, the unused low two bits of the third character must be zero; otherwise
			// the input is rejected.
			if ((byte3 & 0x3) != 0) {
				return null;
			}

			byte[] last = new byte[block * 3 + 2];
			System.arraycopy(data, 0, last, 0, block * 3);
			last[dataIndex++] = (byte) (byte1 << 2 | byte2 >> 4);
			last[dataIndex] = (byte) ((byte2 & 0xf) << 4 | byte3 >> 2 & 0xf);

			return last;

		} else {
			return null;
		}

		return data;
	}

	/*
	 * Remove all whitespace characters from the array of characters that
	 * represent the BASE64 encoded data.
	 */
	protected static int removeWhiteSpace(char[] characters) {

		// Check if the character array is NULL

		if (characters == null) {
			return 0;
		}

		// Remove whitespace characters

		int count = 0;
		int length = characters.length;

		for (int index = 0; index < length; index++) {
			char character = characters[index];
			if (!isWhiteSpace(character)) {
				characters[count++] = characters[index];
			}
		}

		return count;
	}
}
