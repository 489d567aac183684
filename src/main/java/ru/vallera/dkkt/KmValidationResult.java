/*
 * Builds an immutable mark-code check result from two string lists returned by a device command.
 * The details list gives the code and four item fields. The results list gives two required check
 * codes, then up to three optional operator codes.
 */
package ru.vallera.dkkt;

import java.util.List;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.Value;
import org.apache.commons.lang.StringUtils;

/**
 * Результат функции проверки КМ
 */
@Value
@Builder
public class KmValidationResult {

	String km;

	int imcModeProcessing;
	int itemEstimatedStatus;
	String itemQuantity;
	int itemUnits;

	int itemInfoCheckResult;
	int fmCheckErrorReason;

	Integer markOperatorResponse;
	Integer markOperatorResponseResult;
	Integer markOperatorItemStatus;

	/**
	 * Needs at least five details and two results, or it throws IndexOutOfBoundsException.
	 * Non-numeric entries throw NumberFormatException, except itemQuantity, which is kept as raw
	 * text.
	 */
	public static KmValidationResult fromCommand(List<String> details, List<String> results) {
		KmValidationResultBuilder result = KmValidationResult.builder()
			.km(details.get(0))
			.imcModeProcessing(Integer.parseInt(details.get(1)))
			.itemEstimatedStatus(Integer.parseInt(details.get(2)))
			.itemQuantity(details.get(3))
			.itemUnits(Integer.parseInt(details.get(4)))
			.itemInfoCheckResult(Integer.parseInt(results.get(0)))
			.fmCheckErrorReason(Integer.parseInt(results.get(1)));

		processResponseIfPresent(results, 2, result::markOperatorResponse);
		processResponseIfPresent(results, 3, result::markOperatorResponseResult);
		processResponseIfPresent(results, 4, result::markOperatorItemStatus);
		return result.build();
	}

	/**
	 * Sets the field only when the position exists and is not blank. For example, a three-entry
	 * results list sets markOperatorResponse and leaves the other two null.
	 */
	private static void processResponseIfPresent(List<String> results, int position, Consumer<Integer> processor) {
		if (results.size() > position && StringUtils.isNotBlank(results.get(position))){
			processor.accept(Integer.parseInt(results.get(position)));
		}
	}
}
