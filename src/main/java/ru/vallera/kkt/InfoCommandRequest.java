/*
 * Describes one text command to the device and turns its raw reply into a CommandResponse. The
 * constructor builds the wire text once and encodes it in cp866. Equality ignores the prepared
 * text and uses command, extended command and parameters, so requests can key the reply map in
 * ComplexResponse.
 */
package ru.vallera.kkt;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class InfoCommandRequest {
	public static final String FS = "\u001C";
	public static final Charset CP_866 = Charset.forName("cp866");
	private final String command;
	private final String extCommand;
	private final List<String> params;
	private final String preparedData;
	private final byte[] preparedDataBytes;

	public InfoCommandRequest(String command, String extCommand, List<String> params) {
		this.command = command;
		this.extCommand = extCommand;
		this.params = params;
		// With no parameters and no extended command, the text is the bare command with no
		// separator. Otherwise, command A, extended B and parameters x, y give A B FS x FS y FS,
		// with A and B joined directly.
		if (params.isEmpty() && extCommand == null) {
			this.preparedData = command;
		} else {
			StringBuilder sb = new StringBuilder(command);
			if (extCommand != null) {
				sb.append(extCommand).append(FS);
			}

			for (String s : params) {
				sb.append(s).append(FS);
			}

			preparedData = sb.toString();
		}

		// Characters that cp866 cannot encode become the charset's replacement byte, as
		// String.getBytes does.
		this.preparedDataBytes = preparedData.getBytes(CP_866);
	}

	public InfoCommandRequest(String command) {
		this(command, null, Collections.emptyList());
	}

	public InfoCommandRequest(String command, String extCommand) {
		this(command, extCommand, Collections.emptyList());
	}

	public InfoCommandRequest(String command, List<String> params) {
		this(command, null, params);
	}

	public String getCommand() {
		return command;
	}

	public String getExtCommand() {
		return extCommand;
	}

	public List<String> getParams() {
		return params;
	}

	public String getPreparedData() {
		return preparedData;
	}

	public byte[] getPreparedDataBytes() {
		return preparedDataBytes;
	}

	/**
	 * Reads the first reply parameter; for a plain command, this is the text after the status.
	 */
	public String getValue(CommandResponse resp) {
		return resp.getStringSafe(0);
	}

	public int getIntValue(CommandResponse resp) {
		return resp.getInt(0);
	}

	public long getLongValue(CommandResponse resp) {
		return resp.getLong(0);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof InfoCommandRequest)) return false;
		InfoCommandRequest that = (InfoCommandRequest) o;
		return Objects.equals(command, that.command) &&
			   Objects.equals(extCommand, that.extCommand) &&
			   Objects.equals(params, that.params);
	}

	@Override
	public int hashCode() {
		return Objects.hash(command, extCommand, params);
	}

	/**
	 * Splits on FS and keeps empty tokens, so positions stay aligned and a trailing separator adds
	 * a final empty parameter. The first token must have at least four characters. Characters at
	 * positions 2 and 3 are the status, and any status other than 00 becomes an error response
	 * carrying it.
	 */
	public CommandResponse toResponse(String responseString) {
		final String[] dataParts = StringUtils.splitPreserveAllTokens(responseString, FS);
		String status = dataParts[0].substring(2, 4);
		if (!status.equals("00")) {
			return CommandResponse.withError(status);
		}
		// For a plain command, the text after the status starts the parameter list. For example, a
		// reply of ab0042, FS, 7 gives the parameters 42 and 7.
		if (extCommand == null) {
			String value = dataParts[0].substring(4);
			if (dataParts.length == 1) {
				return CommandResponse.with(value);
			}
			List<String> list = new ArrayList<>();
			list.add(value);
			for (int i = 1; i < dataParts.length; i++) {
				list.add(dataParts[i]);
			}
			return CommandResponse.with(list);
		} else {
			// For an extended command, the rest of the first token is dropped and only the later
			// tokens become parameters. The result is a view over a fixed-size list backed by the
			// array.
			return CommandResponse.with(Arrays.asList(dataParts).subList(1, dataParts.length));
		}
	}

	@Override
	public String toString() {
		return "InfoCommandRequest{" +
						"command='" + command + '\'' +
						", extCommand='" + extCommand + '\'' +
						", params=" + params +
						'}';
	}
}
