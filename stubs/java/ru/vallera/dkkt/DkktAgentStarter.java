// Stand-in for the DKKT agent: subscribes to command 31 and marking notices, asks each printer's status once.
package ru.vallera.dkkt;

import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.kkt.Command;
import ru.vallera.kkt.CommandResponse;
import ru.vallera.kkt.ComplexRequest;
import ru.vallera.kkt.ComplexResponse;
import ru.vallera.kkt.InfoCommandRequest;

/**
 * Lambdas only (no inner classes), so the agent jar is this one class file.
 */
public class DkktAgentStarter {
    private static final Logger log = LoggerFactory.getLogger(DkktAgentStarter.class);

    /** Everything the agent saw, e.g. "status 1: [0, 4, 0]", "command 1: 31 [..] -> [..]", "notice 1: [..]". */
    public static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();

    private DkktAgentStarter() {
    }

    public static void startProcess(KktApiProvider provider) {
        List<KktApi> apis = provider.getKktApiList();
        record("started with " + apis.size() + " printer(s)");
        for (int i = 0; i < apis.size(); i++) {
            int number = i + 1;
            KktApi api = apis.get(i);
            api.subscribeToCommands(Set.of(Command.of("31")), (request, response) -> record("command " + number + ": "
                    + request.getCommand() + " " + request.getParams() + " -> " + describe(response)));
            api.subscribeToIsmNotice(response -> record("notice " + number + ": " + describe(response)));
            provider.getPool().submit(() -> askStatus(api, number));
        }
    }

    private static void askStatus(KktApi api, int number) {
        InfoCommandRequest status = new InfoCommandRequest("00");
        try {
            ComplexResponse response = api.send(new ComplexRequest("status", List.of(status)));
            record("status " + number + ": " + describe(response == null ? null : response.getResponses().get(status)));
        } catch (RuntimeException e) {
            log.warn("status {} failed", number, e);
            record("status " + number + " failed: " + e.getClass().getSimpleName());
        }
    }

    private static String describe(CommandResponse response) {
        if (response == null) {
            return "no answer";
        }
        return response.getErrorCode() == null ? response.getParams().toString() : "error " + response.getErrorCode();
    }

    private static void record(String event) {
        log.info("{}", event);
        EVENTS.add(event);
    }
}
