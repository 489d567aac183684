/*
 * Static helpers that test and change bits of an int status word, with bits counted from zero.
 */
package ru.vallera.kkt;

public class ByteUtils {

	private ByteUtils() {
	}

	public static boolean hasBit(int status, int bit) {
		return (status & (1 << bit)) != 0;
	}

	/**
	 * Every mask bit must be set: a status of 7 with mask 5 gives true, but 4 with mask 5 gives
	 * false.
	 */
	public static boolean hasMask(int status, int mask) {
		return (status & mask) == mask;
	}

	public static int setBit(int number, int bit, boolean on) {
		if(!on) {
			return number & ~(1 << bit);
		}
		return number | (1 << bit);
	}
}
