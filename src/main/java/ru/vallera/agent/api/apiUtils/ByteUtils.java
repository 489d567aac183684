package ru.vallera.agent.api.apiUtils;

public class ByteUtils {
	
	private ByteUtils() {}
	
	/**
	 * Check bit value in int number
	 * @param number
	 * @param bitIndex
	 * @return true if the bit is set
	 */
	public static boolean hasBit(int number, int bitIndex) {
		// Java masks the shift count to 0-31, so bitIndex 32 tests bit 0.
		return (number & (1 << bitIndex)) != 0;
	}
	
	/***
	 * Check bit mask in int value
	 * @param number
	 * @param bitMask
	 * @return true if all mask bits are set
	 */
	public static boolean hasMask(int number, int bitMask) {
		// A zero mask always returns true.
		return (number & bitMask) == bitMask;
	}
	
	/**
	 * set value for bit value
	 * @param number initial number
	 * @param bitIndex bit index
	 * @param bitValue bit value
	 * @return number with bit value
	 */
	public static int setBit(int number, int bitIndex, boolean bitValue) {
		// Example: setBit(5, 1, true) gives 7; setBit(7, 0, false) gives 6.
		if (!bitValue) {
			// Unset bit
			return number & ~(1 << bitIndex);
		} else {
			// set Bit
			return number | (1 << bitIndex);
		}
	}
}
