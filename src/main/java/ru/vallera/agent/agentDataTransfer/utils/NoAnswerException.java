/*
 * Unchecked, message-less exception that the tests expect when the printer stays silent.
 */
package ru.vallera.agent.agentDataTransfer.utils;

public class NoAnswerException extends RuntimeException {

	public NoAnswerException() {
		super();
	}
}
