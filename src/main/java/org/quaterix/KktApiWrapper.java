/*
 * Implements KktApi on top of the proxy: send goes to the internal command queue, and the two
 * subscribe methods register handlers with the interceptor held by the model.
 */
package org.quaterix;

import java.util.Set;

import ru.vallera.dkkt.CommandHandler;
import ru.vallera.dkkt.KktApi;
import ru.vallera.dkkt.TcpHandler;
import ru.vallera.kkt.Command;
import ru.vallera.kkt.ComplexRequest;
import ru.vallera.kkt.ComplexResponse;

public class KktApiWrapper implements KktApi {

    private final QuateRix quateRix;

    public KktApiWrapper(QuateRix quateRix) {
        this.quateRix = quateRix;
    }

    @Override
    public ComplexResponse send(ComplexRequest request) {
        // Always passes true, so these requests take the priority path, skip the checkAllowed test
        // and make plain agent requests give way.
        return quateRix.getModel().getInternalKktCommandQueue().send(request, true);
    }

    @Override
    public void subscribeToCommands(Set<Command> commands, CommandHandler commandHandler) {
        quateRix.getModel().getPosKktInterceptor().registerCommandHandler(commands, commandHandler);
    }

    @Override
    public void subscribeToIsmNotice(TcpHandler tcpHandler) {
        quateRix.getModel().getPosKktInterceptor().registerTcpHandler(tcpHandler);
    }

}
