/*
 * Unchecked, message-less exception that the tests expect while the printer is busy.
 */
package ru.vallera.agent.agentDataTransfer.utils;

public class DeviceBusyException extends RuntimeException {

	public DeviceBusyException() {
		super();
	}
}
