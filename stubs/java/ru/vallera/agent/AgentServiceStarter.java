// Stand-in for the agent service: listens to each proxy instance and asks its printer's status once.
package ru.vallera.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.quaterix.CommonResources;
import org.quaterix.ProxyModel;
import org.quaterix.QuateRixApi;
import org.quaterix.QuateRixApiHolder;
import org.quaterix.QuateRixPacketListener;

import ru.vallera.kkt.CommandResponse;
import ru.vallera.kkt.ComplexRequest;
import ru.vallera.kkt.ComplexResponse;
import ru.vallera.kkt.InfoCommandRequest;

/**
 * One object per instance serves as its listener; lambdas only (no inner classes).
 */
public class AgentServiceStarter implements QuateRixPacketListener {

    /** Everything the service saw, e.g. "status 1: [0, 0, 0]", "counters 1", "cash 1", "reconnect 1". */
    public static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();

    private final int number;

    private AgentServiceStarter(int number) {
        this.number = number;
    }

    public static void start(String homePath) {
        QuateRixApi api = QuateRixApiHolder.getApi();
        if (api == null) {
            record("no api (home " + homePath + ")");
            return;
        }
        List<Integer> numbers = new ArrayList<>();
        for (Map.Entry<Integer, ProxyModel> entry : CommonResources.getInstance().entrySet()) {
            numbers.add(entry.getKey());
        }
        record("started (home " + homePath + ") for " + numbers);
        for (int number : numbers) {
            api.addListener(new AgentServiceStarter(number), number);
        }
        QuateRixApiHolder.getPool().submit(() -> {
            for (int number : numbers) {
                askStatus(api, number);
            }
            return null;
        }, "agentService");
    }

    private static void askStatus(QuateRixApi api, int number) {
        InfoCommandRequest status = new InfoCommandRequest("00");
        try {
            ComplexResponse response = api.send(new ComplexRequest("status", List.of(status)), number);
            CommandResponse resp = response == null ? null : response.getResponses().get(status);
            record("status " + number + ": " + (resp == null ? "no answer"
                    : resp.getErrorCode() == null ? resp.getParams().toString() : "error " + resp.getErrorCode()));
        } catch (RuntimeException e) {
            record("status " + number + " failed: " + e.getClass().getSimpleName());
        }
    }

    @Override
    public void onCountersChanged() {
        record("counters " + number);
    }

    @Override
    public void onCashInfoChanged() {
        record("cash " + number);
    }

    @Override
    public void onReconnect() {
        record("reconnect " + number);
    }

    private static void record(String event) {
        System.out.println("[agent] " + event);
        EVENTS.add(event);
    }
}
