/*
 * Maps each info command request to the device's reply and gives callers values taken from it.
 * Each accessor first looks up the reply by request; this works because InfoCommandRequest
 * compares by command, extended command and parameters. A missing reply, or an error reply when
 * errors are not forcibly ignored, is logged as a warning and turns into null.
 */
package ru.vallera.kkt;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComplexResponse {
	private final Map<InfoCommandRequest, CommandResponse> responses;

	private final static Logger log = LoggerFactory.getLogger(ComplexResponse.class);

	public ComplexResponse(Map<InfoCommandRequest, CommandResponse> responses) {
		this.responses = responses;
	}

	public Map<InfoCommandRequest, CommandResponse> getResponses() {
		return responses;
	}

	/**
	 * Returns null without calling the mapper when there is no usable reply.
	 */
	public <C extends InfoCommandRequest, T> T getValue(C command, BiFunction<C, CommandResponse, T> mapper) {
		CommandResponse resp = extractValidResponse(command, false);
		if (resp == null) return null;
		return mapper.apply(command, resp);
	}

	/**
	 * The consumer is always called, with null when there is no usable reply. As a result, the
	 * target is overwritten with null rather than left unchanged.
	 */
	public <C extends InfoCommandRequest, T> void extractValue(C command, BiFunction<C, CommandResponse, T> mapper, Consumer<T> dataConsumer) {
		extractValue(command, mapper, dataConsumer, false);
	}

	/**
	 * Same as extractValue, except that the mapper sees only the reply and not the request.
	 */
	public <C extends InfoCommandRequest, T> void extractRawValue(C command, Function<CommandResponse, T> mapper, Consumer<T> dataConsumer) {
		extractRawValue(command, mapper, dataConsumer, false);
	}

	/**
	 * When forceIgnoreErrors is set, an error reply reaches the mapper. Its parameter list is
	 * empty, so indexed reads in the mapper throw.
	 */
	public <C extends InfoCommandRequest, T> void extractRawValue(C command, Function<CommandResponse, T> mapper, Consumer<T> dataConsumer, boolean forceIgnoreErrors) {
		CommandResponse commandResponse = extractValidResponse(command, forceIgnoreErrors);
		if (commandResponse == null) {
			dataConsumer.accept(null);
			return;
		}
		T result = mapper.apply(commandResponse);
		dataConsumer.accept(result);
	}

	public <C extends InfoCommandRequest, T> void extractValue(C command, BiFunction<C, CommandResponse, T> mapper, Consumer<T> dataConsumer, boolean forceIgnoreErrors) {
		CommandResponse commandResponse = extractValidResponse(command, forceIgnoreErrors);
		if (commandResponse == null) {
			dataConsumer.accept(null);
			return;
		}
		T result = mapper.apply(command, commandResponse);
		dataConsumer.accept(result);
	}

	/**
	 * A reply counts as an error when its error code is non-null. A request absent from the map
	 * counts as having no reply.
	 */
	private <C extends InfoCommandRequest> CommandResponse extractValidResponse(C command, boolean forceIgnoreErrors) {
		CommandResponse commandResponse = getResponses().get(command);
		if (commandResponse == null) {
			log.warn("No response for {}", command);
			return null;
		}

		if (commandResponse.getErrorCode() != null && !forceIgnoreErrors) {
			log.warn("Error response ({}) for {}", commandResponse.getErrorCode(), command);
			return null;
		}
		return commandResponse;
	}
}
