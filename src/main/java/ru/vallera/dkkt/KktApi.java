package ru.vallera.dkkt;

import java.util.Set;

import ru.vallera.kkt.Command;
import ru.vallera.kkt.ComplexRequest;
import ru.vallera.kkt.ComplexResponse;

/**
 * Interface for sending commands to KKT
 *
 */
public interface KktApi {
	/**
	 * Send command and get response
	 * @param request complex request
	 * @return response
	 */
	ComplexResponse send(ComplexRequest request);

	/**
	 * Subscribe to receive agent commands And process them
	 * @param commands set of commands to receive
	 * @param handler Command processor
	 */
	void subscribeToCommands(Set<Command> commands, CommandHandler handler);

	/**
	 * Listen to TCP messages from KKT
	 * @param handler handler for message processing
	 */
	void subscribeToIsmNotice(TcpHandler handler);

}
