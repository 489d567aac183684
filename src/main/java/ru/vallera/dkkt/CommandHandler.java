package ru.vallera.dkkt;

import ru.vallera.kkt.CommandResponse;
import ru.vallera.kkt.InfoCommandRequest;

/**
 * Command processor
 *
 */
public interface CommandHandler {

    /**
     * Process commands
     * @param request command request
     * @param response command response
     */
    void handle(InfoCommandRequest request, CommandResponse response);
}
