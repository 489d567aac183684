package ru.vallera.agent.agentDataTransfer.utils;

import java.nio.charset.Charset;

import ru.vallera.kkt.InfoCommandRequest;

/**
 * Utilities for communication
 *
 */
public class ComUtils {
	private static final String STX = "\u0002";
	private static final String ETX = "\u0003";
	private static final String PASSWORD = "PIRI";
	private static final Charset encoding = Charset.forName("CP866");
	/**
	 * Get bit value
	 * @param number
	 * @param bitNum (0-31)
	 * @return true if the bit is set
	 */
	public static boolean getBit(long number, int bitNum) {
		return (number & (1 << bitNum)) > 0;
	}

	/**
	 * Get bytes array as HEX string
	 * @param bytes
	 * @return HEX string
	 */
	public static String bytesToHex(byte[] bytes) {
		return bytesToHex(bytes, bytes.length);
	}

	/**
	 * Get bytes array as HEX string
	 * @param bytes
	 * @param read
	 * @return HEX string
	 */
	public static String bytesToHex(byte[] bytes, int read) {
		if (bytes == null) return null;
		StringBuilder result = new StringBuilder();
		for (int j = 0; j < read; j++) {
			if (j != 0) {
				result.append(",");
			}
			int value = bytes[j] & 0xFF;
			if (value <= 0x0F) result.append("0");
			result.append(Integer.toHexString(value));
		}
		return result.toString();
	}

	// The id byte (5) is patched in, as CP866 has no character of its own for an id of 0x80 and
	// above.
	private static byte[] encode(String packet, int id) {
		byte[] bytes = packet.getBytes(encoding);
		bytes[5] = (byte) id;
		return bytes;
	}

	// Расчет кс (XOR)
	private static int calculateCrc(String string, int id) {
		int crc = 0;
		byte[] arr = encode(string, id);

		for (int i = 1; i < arr.length; i++) {
			crc = (crc ^ arr[i]) & 0xFF;
		}
		return crc;
	}

	public static byte[] makePiritRequestCommand(int id, InfoCommandRequest request){
		StringBuilder packet = new StringBuilder();

		final char chId = (char) (id & 0xFF);
		packet.append(STX);
		packet.append(PASSWORD);
		packet.append(chId);
		packet.append(request.getPreparedData());
		packet.append(ETX);
		// Добавляем кс
		packet.append(String.format("%02X", calculateCrc(packet.toString(), id)));
		return encode(packet.toString(), id);
	}

	public static byte[] makePiritRequestCommand(int id, String cmd, String data){
		StringBuilder packet = new StringBuilder();

		final char chId = (char) (id & 0xFF);
		packet.append(STX);
		packet.append(PASSWORD);
		packet.append(chId);
		packet.append(cmd);
		packet.append(data);
		packet.append(ETX);
		// Добавляем кс
		packet.append(String.format("%02X", calculateCrc(packet.toString(), id)));
		return encode(packet.toString(), id);
	}

	public static byte[] makePiritCommand(int id, String command, String errorCode, String dataStrParam) {
		byte STX = 0x2;
		byte ETX = 0x3;
		int FS = 0x1C;
		byte[] data = { 0x5 };
		int CRC = 0;

		final char chId = (char) (id & 0xFF);
		String dataStr = "" + (char) STX + chId + command + errorCode + dataStrParam + (char) FS + (char) ETX;

		try {
			data = dataStr.getBytes("cp866");
			data[1] = (byte) id;
		} catch (Exception e) {
			System.out.println("Encoding error");
		}

		for (int i = 1; i < data.length; i++) {
			CRC = (CRC ^ data[i]) & 0xFF;
		}

		dataStr = dataStr + String.format("%02X", CRC);
		try {
			data = dataStr.getBytes("cp866");
			data[1] = (byte) id;
		} catch (Exception e) {
			System.out.println("Encoding error");
		}
		return data;
	}
}
