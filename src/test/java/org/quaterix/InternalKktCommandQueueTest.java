/*
 * Tests InternalKktCommandQueue on a model whose ports do not exist, so no real printer is
 * involved. The device thread plays the physical side. It peeks at the next agent packet and asks
 * FnExclusiveMode about it. Unless the answer is WAIT, it removes the packet and answers it with
 * field "7" through queue.toAgent, except when answering is off or the packet is cancelled. Each
 * test starts the device thread itself, and AfterEach interrupts it.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quaterix.com.ComConnector;
import org.quaterix.reader.ComPacket;
import org.quaterix.utils.InternalExecutor;

import ru.vallera.agent.agentDataTransfer.utils.DeviceBusyException;
import ru.vallera.agent.agentDataTransfer.utils.NoAnswerException;
import ru.vallera.kkt.ComplexRequest;
import ru.vallera.kkt.ComplexResponse;
import ru.vallera.kkt.InfoCommandRequest;

class InternalKktCommandQueueTest {

    private final ComConnector noPort = new ComConnector("/nonexistent/port", 57600, "T");
    private final ProxyModel model = new ProxyModel(noPort, noPort, "T", "", null,
            new PosKktInterceptor(new InternalExecutor(1)));
    private final InternalKktCommandQueue queue = model.getInternalKktCommandQueue();
    /**
     * Volatile because the test thread switches it while the device thread reads it.
     */
    private volatile boolean answering = true;
    private final Thread device = new Thread(this::playDevice);

    /**
     * Plays the physical thread's part for agent packets, with a printer that answers "7".
     */
    private void playDevice() {
        FnExclusiveMode fnExclusiveMode = model.getModeManager().fnExclusiveMode();
        while (!Thread.currentThread().isInterrupted()) {
            ComPacket packet = model.peekFromAgent();
            // On WAIT the packet stays at the head of the queue and is peeked again on the next
            // pass, about 10 ms later.
            if (packet != null && fnExclusiveMode.sendFromAgent(packet) != FnExclusiveMode.Result.WAIT) {
                model.pollPacketFromAgent();
                // Cancelled packets are taken off the queue but never answered.
                if (answering && !packet.isCancelled()) {
                    ComPacket answer = FnExclusiveModeTest.response(packet.getPacketId(), packet.getPacketCommand(),
                            "00", "7");
                    // The mode hears of the answer only when the queue accepted it for a waiting
                    // agent.
                    if (queue.toAgent(answer)) {
                        fnExclusiveMode.onResponseToAgent(answer);
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static ComplexRequest request(String... commands) {
        // Each command becomes an InfoCommandRequest, the key under which its answer is found in
        // the response.
        return new ComplexRequest("test", Arrays.stream(commands).map(InfoCommandRequest::new).toList());
    }

    @AfterEach
    void stopDevice() {
        device.interrupt();
    }

    @Test
    void everyCommandOfARequestGetsItsAnswer() {
        device.start();
        ComplexResponse response = queue.send(request("00", "04"));
        // Both answers are "7" because the device answers every packet with that field.
        assertEquals("7", response.getResponses().get(new InfoCommandRequest("00")).getString(0));
        assertEquals("7", response.getResponses().get(new InfoCommandRequest("04")).getString(0));
    }

    @Test
    void busyWhileThePosUsesThePrinterUnlessEncryptDecrypt() {
        device.start();
        // Restarting the POS-in-use timer marks the printer as taken by the POS.
        model.frInUseByPosTimerRestart();
        assertThrows(DeviceBusyException.class, () -> queue.send(request("00")));
        // The second argument true lets the request through despite the busy POS, and it still
        // gets its single answer.
        assertEquals(1, queue.send(request("00"), true).getResponses().size());
    }

    @Test
    void plainRequestGivesWayAtOnceToAWaitingEncryptDecrypt() throws Exception {
        answering = false;
        device.start();
        // With answering off this request never gets an answer and holds the queue until it fails.
        CompletableFuture<Void> plain = CompletableFuture.runAsync(() -> queue.send(request("00")));
        // The pause makes sure the plain request is already in the queue before the
        // encrypt/decrypt one arrives.
        Thread.sleep(300);
        CompletableFuture<Void> encryptDecrypt = CompletableFuture.runAsync(() -> queue.send(request("79"), true));
        Thread.sleep(300);
        long start = System.nanoTime();
        // While an encrypt/decrypt request waits, a new plain request fails with
        // DeviceBusyException within a second instead of waiting its turn.
        assertThrows(DeviceBusyException.class, () -> queue.send(request("04")));
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1));

        // An encrypt/decrypt request that never gets the lock gives its priority up again.
        assertThrows(ExecutionException.class, () -> encryptDecrypt.get(5, TimeUnit.SECONDS));
        assertThrows(ExecutionException.class, () -> plain.get(5, TimeUnit.SECONDS));
        answering = true;
        // After all three have failed, nothing is left holding the queue, so a new request gets
        // its answer once the device answers again.
        assertEquals(1, queue.send(request("04")).getResponses().size());
    }

    @Test
    void noAnswerWhenThePrinterIsSilent() {
        answering = false;
        device.start();
        // A device that never answers makes send fail with NoAnswerException instead of blocking.
        assertThrows(NoAnswerException.class, () -> queue.send(request("00")));
    }

    @Test
    void requestWaitsForThePosDocumentToClose() throws Exception {
        device.start();
        FnExclusiveMode fnExclusiveMode = model.getModeManager().fnExclusiveMode();
        // A POS "30" command opens a document, and the agent's request has to wait while it is
        // open.
        fnExclusiveMode.sendFromPos(FnExclusiveModeTest.request(0x40, 0x30, "2"));
        CompletableFuture<ComplexResponse> sent = CompletableFuture.supplyAsync(() -> queue.send(request("00")));
        Thread.sleep(1000);
        // After a second the request is still pending; only the POS's answer to "31" releases it.
        assertFalse(sent.isDone());
        fnExclusiveMode.onResponseToPos(FnExclusiveModeTest.response(0x41, "31", "00", "5"));
        assertEquals(Collections.singleton(new InfoCommandRequest("00")),
                sent.get(3, TimeUnit.SECONDS).getResponses().keySet());
    }
}
