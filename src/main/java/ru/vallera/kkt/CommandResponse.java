/*
 * Holds one device reply's parameters, or an error code with an empty parameter list, and parses a
 * parameter by index into a typed value. Dates are ddMMyy and times are HHmmss. Readers that check
 * for the 000000 no-date value return null for it. Readers without the Safe suffix throw when the
 * index is out of range or the text does not parse.
 */
package ru.vallera.kkt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class CommandResponse {
	public static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("ddMMyy");
	public static final DateTimeFormatter TIME_PATTERN = DateTimeFormatter.ofPattern("HHmmss");
	public static final DateTimeFormatter DATE_TIME_PATTERN = DateTimeFormatter.ofPattern("ddMMyyHHmmss");
	/**
	 * Последовательность символов, выдаваемая ККТ при отсутствии даты.
	 */
	public static final String NULL_DATE_VALUE = "000000";

	/**
	 * Never null. An error response carries an empty list, so any indexed read on it throws.
	 */
	private final List<String> data;
	/**
	 * Null for a successful reply.
	 */
	private final String errorCode;

	public static CommandResponse with(List<String> data) {
		return new CommandResponse(null, data);
	}

	public static CommandResponse with(String result) {
		return new CommandResponse(null, Collections.singletonList(result));
	}

	public static CommandResponse withError(String errorCode) {
		return new CommandResponse(errorCode, Collections.emptyList());
	}

	public CommandResponse(String errorCode, List<String> data) {
		this.errorCode = errorCode;
		this.data = Objects.requireNonNull(data);
	}

	public List<String> getParams() {
		return data;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getString(int paramIndex) {
		return data.get(paramIndex);
	}

	/**
	 * Returns null only when the index is past the end. A present but empty string is returned as
	 * it is.
	 */
	public String getStringSafe(int paramIndex) {
		return data.size() > paramIndex ? data.get(paramIndex) : null;
	}

	public LocalDate getDate(int paramIndex) {
		String value = getString(paramIndex);
		if (NULL_DATE_VALUE.equals(value)) {
			return null;
		}
		return LocalDate.parse(value, DATE_PATTERN);
	}


	public LocalTime getTime(int paramIndex) {
		return LocalTime.parse(getString(paramIndex), TIME_PATTERN);
	}

	/**
	 * Joins the date and time text before parsing. Unlike getDateAndTimeSafe, it does not treat
	 * 000000 as special here, so that value makes the parse throw.
	 */
	public LocalDateTime getDateAndTime(int dateParamIndex, int timeParamIndex) {
		String date = getString(dateParamIndex);
		String time = getString(timeParamIndex);
		return LocalDateTime.parse(date + time, DATE_TIME_PATTERN);
	}

	/**
	 * Returns null for the no-date value. When the time parameter is missing or blank, it returns
	 * the date at midnight. Otherwise the trimmed time is appended to the date and parsed.
	 */
	public LocalDateTime getDateAndTimeSafe(int dateParamIndex, int timeParamIndex) {
		String date = getString(dateParamIndex);
		if (NULL_DATE_VALUE.equals(date)) {
			return null;
		}

		String time = StringUtils.trimToNull(getStringSafe(timeParamIndex));
		if (time == null) {
			return LocalDate.parse(date, DATE_PATTERN).atStartOfDay();
		}
		return LocalDateTime.parse(date + time, DATE_TIME_PATTERN);
	}

	public long getLong(int paramIndex) {
		return Long.parseLong(getString(paramIndex));
	}

	/**
	 * Null only when the index is past the end. An empty string still throws
	 * NumberFormatException.
	 */
	public Long getLongSafe(int paramIndex) {
		String stringSafe = getStringSafe(paramIndex);
		return stringSafe == null ? null : Long.parseLong(stringSafe);
	}

	public Integer getIntSafe(int paramIndex) {
		String stringSafe = getStringSafe(paramIndex);
		return stringSafe == null ? null : Integer.parseInt(stringSafe);
	}

	public int getInt(int paramIndex) {
		return Integer.parseInt(getString(paramIndex));
	}

	public double getDouble(int paramIndex) {
		return Double.parseDouble(getString(paramIndex));
	}

	/**
	 * Проверяет, установлен ли бит в значении.
	 * Биты нумеруются с нуля, т.е. 4-ый бит соответствует значению, равному 8
	 */
	public boolean hasBit(int paramIndex, int bitIndex) {
		// Reads the parameter as a long: for a value of 12, bit 2 is set and bit 0 is not.
		return (getLong(paramIndex) & (1L << bitIndex)) > 0;
	}

	/**
	 * Returns null for null, for the no-date value, or for text that fails to parse, so it never
	 * throws. It does not read any reply data.
	 */
	public static LocalDate parseDateSafe(String date) {
		if (date == null) {
			return null;
		}

		if (NULL_DATE_VALUE.equals(date)) {
			return null;
		}

		try {
			return LocalDate.parse(date, DATE_PATTERN);
		} catch (Exception e) {
			//ignore
		}
		return null;
	}
}
