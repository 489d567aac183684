/*
 * Holds a marking-code check result parsed from a list of strings, and reduces the check-result
 * bits to a "0" or "1" status.
 */
package ru.vallera.dkkt;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class KmAddResult {
	String km;
	int itemAssignedStatus;
	int itemProcessingMode;
	int itemInfoCheckResult;
	int itemUnits;
	
	/**
	 * Needs at least five elements: the code, then four integers. A short list throws
	 * IndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException.
	 */
	public static KmAddResult fromCommand(List<String> request) {
		KmAddResult.KmAddResultBuilder result = KmAddResult.builder()
				.km(request.get(0))
				.itemAssignedStatus(Integer.parseInt(request.get(1)))
				.itemProcessingMode(Integer.parseInt(request.get(2)))
				.itemInfoCheckResult(Integer.parseInt(request.get(3)))
				.itemUnits(Integer.parseInt(request.get(4)));
		return result.build();
	}
	
	/**
	 * For example, 0x13 (bits 0, 1 and 4) gives "0". 0x07 (bits 0, 1 and 2) lacks both bit 4 and
	 * bit 3, so it gives "1".
	 */
	public String getOfdStatus() {
		// "0" если установлены биты 0, 1, 4 либо 0, 1, 2, 3 результата проверки
			if (hasBit(itemInfoCheckResult, 0)
					&& hasBit(itemInfoCheckResult, 1)
					&& hasBit(itemInfoCheckResult, 4)
					|| hasBit(itemInfoCheckResult, 0)
					&& hasBit(itemInfoCheckResult, 1)
					&& hasBit(itemInfoCheckResult, 2)
					&& hasBit(itemInfoCheckResult, 3)) {
				return "0";
			} else {
				return "1";
			}
		
	}

	private static boolean hasBit(int value, int bitIndex) {
		return (value & (1L << bitIndex)) > 0;
	}
}
