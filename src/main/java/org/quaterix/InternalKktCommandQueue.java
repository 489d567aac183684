/*
 * Runs batches of commands against the device on behalf of the agent, one command at a time, and
 * collects their answers. send makes callers take turns on lock and waits until the model reports
 * the device available and any TCP read mode has ended. It then stops TCP and feeds commands
 * through a one-slot queue, so each command waits until the one before it is answered. toAgent
 * receives incoming packets, and processToAgent turns a matching packet into a response, frees the
 * slot and signals allProcessed. Requests flagged encryptDecrypt raise incomingPriority, and plain
 * requests give way to them.
 */
package org.quaterix;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.quaterix.reader.ComPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.agent.agentDataTransfer.utils.ComUtils;
import ru.vallera.agent.agentDataTransfer.utils.DeviceBusyException;
import ru.vallera.agent.agentDataTransfer.utils.NoAnswerException;
import ru.vallera.kkt.CommandResponse;
import ru.vallera.kkt.ComplexRequest;
import ru.vallera.kkt.ComplexResponse;
import ru.vallera.kkt.InfoCommandRequest;
import ru.vallera.utils.time.Timer;

public class InternalKktCommandQueue {
    /**
     * Packets with an id below this value are taken as answers to commands sent from here; every
     * id in PACKET_IDS is below it.
     */
    private static final int USER_MIN_PACKET_ID = 0x20;
    /**
     * Handed out to a batch in turn, starting again from the first after the last; because the
     * queue holds one command, an id is reused only after its earlier command was answered or
     * cleared.
     */
    private static final int[] PACKET_IDS = { 0x19, 0x1a, 0x1b, 0x1d, 0x1e, 0x1f };
    private static final Logger log = LoggerFactory.getLogger(InternalKktCommandQueue.class);

    /**
     * Covers the lock wait and the availability wait in send together, because one timer is
     * started before the lock is tried.
     */
    private final Duration availableTimeout = Duration.ofSeconds(3);
    /**
     * Restarted on every successful submit and every signal, so it limits the quiet time between
     * steps of progress, not the length of a whole batch; it starts expired.
     */
    private final Timer requestTotalTimer = Timer.expired(Duration.ofSeconds(5));
    private final Timer availableTcpTimer = Timer.expired(Duration.ofSeconds(5));

    /**
     * Set while an encryptDecrypt request is waiting for lock; while it is set, plain requests
     * fail in checkAllowed or stop waiting for the device.
     */
    private final AtomicBoolean incomingPriority = new AtomicBoolean(false);
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * send holds this while it waits on allProcessed; await releases it, so processToAgent can
     * take it to poll and signal.
     */
    private final ReentrantLock queryLock = new ReentrantLock();
    /**
     * Held while a response is matched and while the queue and map are cleared, so a clear in send
     * cannot interleave with a response being stored.
     */
    private final ReentrantLock awaitQueryModificationLock = new ReentrantLock();
    private final Condition allProcessed = queryLock.newCondition();

    /**
     * Capacity one: each offer blocks until processToAgent polls the answered command, so a batch
     * reaches the device strictly one command at a time.
     */
    private final LinkedBlockingQueue<RequestedCommand> awaitedRequests = new LinkedBlockingQueue<>(1);
    /**
     * Keyed by the request object; send copies it into its result and then clears it.
     */
    private final Map<InfoCommandRequest, CommandResponse> receivedResponses = new ConcurrentHashMap<>();

    private final ProxyModel model;

    public InternalKktCommandQueue(ProxyModel model) {
        this.model = model;
    }

    /**
     * Returns true for any packet with a command and an id below 0x20, even one that matches no
     * awaited command, so the caller treats it as consumed; every other packet returns false.
     */
    public boolean toAgent(ComPacket packet) {
        if (packet.getPacketCommand() != null
                && packet.getPacketId() != null
                && packet.getPacketId() < USER_MIN_PACKET_ID) {
            processToAgent(packet);
            return true;
        }
        return false;
    }

    private void processToAgent(ComPacket packet) {
        // This unlocked peek skips locking when nothing is awaited; the check is repeated under
        // the lock because a clear in send may empty the queue in between.
        if (awaitedRequests.peek() == null) {
            return;
        }

        lock(awaitQueryModificationLock, "awaitQueryModificationLock");

        try {
            RequestedCommand awaited = awaitedRequests.peek();

            if (awaited == null) {
                return;
            }

            // Only the head of the queue is compared; a packet with another id or command is
            // ignored here but was still reported as consumed by toAgent.
            if (awaited.getPacketId() == packet.getPacketId()
                    && awaited.getRequest().getCommand().equals(packet.getPacketCommand())) {
                CommandResponse response = awaited.getRequest()
                        .toResponse(packet.getPacketValueOnly());

                // Stored before the poll, so by the time send sees an empty queue the map already
                // holds this response.
                receivedResponses.put(awaited.getRequest(), response);
                lock(queryLock, "queryLock");

                try {
                    awaitedRequests.poll();
                    // A "79"/"18" response queues a "79"/"2" command under the same packet id. The
                    // queue was just polled, but the sending thread may take the freed place first;
                    // the offer then waits, and queryLock is released even if it fails. Once the
                    // offer succeeds, the queue is non-empty, so no signal is sent.
                    if ("79".equals(awaited.getRequest().getCommand())
                            && "18".equals(awaited.getRequest().getExtCommand())) {
                        submitCommand(new RequestedCommand(packet.getPacketId(),
                                new InfoCommandRequest("79", "2", Collections.singletonList("0"))), true);
                    }

                    if (awaitedRequests.isEmpty()) {
                        allProcessed.signal();
                    }
                } finally {
                    queryLock.unlock();
                }
            }
        } finally {
            awaitQueryModificationLock.unlock();
        }
    }

    /**
     * Tries once without blocking so that contention is logged, then waits without responding to
     * interrupts.
     */
    private void lock(ReentrantLock lock, String message) {
        if (!lock.tryLock()) {
            log.debug("Trying to acquire {} lock (in use now)", message);
            lock.lock();
            log.debug("{} lock acquired", message);
        }
    }

    /**
     * encryptDecrypt callers always pass; plain callers pass only if no priority request is
     * pending and the mode manager's exclusive mode allows info; otherwise DeviceBusyException is
     * thrown.
     */
    private void checkAllowed(boolean encryptDecrypt) {
        if (encryptDecrypt) {
            return;
        }
        if (!incomingPriority.get()
                && model.getModeManager().fnExclusiveMode().allowedInfo()) {
            return;
        }

        log.debug("Device is not available due to encrypt/decrypt");
        throw new DeviceBusyException();
    }

    /**
     * Plain path: this request yields to encryptDecrypt requests.
     */
    public ComplexResponse send(ComplexRequest request) {
        return send(request, false);
    }

    public ComplexResponse send(ComplexRequest request, boolean encryptDecrypt) {
        log.trace("New request from agent ({})", request.getName());

        if (encryptDecrypt) {
            // Raised before waiting for the lock, and cleared again if the lock is not had.
            // Competing plain requests then fail in checkAllowed or stop waiting in
            // waitForAvailable and waitForAvailableTcpRead.
            setIncomingPriority(false, true);
        }

        // Checked before the lock wait, so a plain request that is already blocked fails at once
        // instead of waiting up to 3 s.
        checkAllowed(encryptDecrypt);

        // дожидаемся освобождения lock-а либо использования устройства программой
        Timer availableTimer = Timer.of(availableTimeout);
        if (!lock.tryLock()) {
            log.debug("Trying to acquire lock (in use now) ({})", request.getName());
            try {
                if (!lock.tryLock(availableTimeout.toMillis(), TimeUnit.MILLISECONDS)) {
                    setIncomingPriority(true, false);
                    throw new DeviceBusyException();
                }
                log.debug("lock acquired in {} ms ({})", availableTimer.getElapsed().toMillis(),
                        request.getName());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                setIncomingPriority(true, false);
                throw new DeviceBusyException();
            }
        } else {
            log.debug("lock acquired ({})", request.getName());
        }
        try {
            // Checked again because the mode or the flag may have changed while this thread waited
            // for the lock.
            checkAllowed(encryptDecrypt);

            if (encryptDecrypt) {
                // The flag is dropped once this request owns lock; plain requests that arrive now
                // wait on lock and are then judged by the mode alone.
                setIncomingPriority(true, false);
            }

            // дожидаемся использования устройства программой
            if (!waitForAvailable(model, availableTimer, encryptDecrypt)) {
                log.warn("Device is not available in {}", availableTimeout);
                throw new DeviceBusyException();
            }
            waitForAvailableTcpRead(model, encryptDecrypt);

            // Empties anything left over so answers from an earlier batch cannot match the new
            // ids.
            clearQuiresWithLock();

            // Eight commands, for example, get ids 0x19, 0x1a, 0x1b, 0x1d, 0x1e, 0x1f, 0x19, 0x1a.
            int packetIdCounter = 0;
            List<RequestedCommand> requests = new ArrayList<>();
            for (InfoCommandRequest command : request.getCommands()) {
                requests.add(new RequestedCommand(PACKET_IDS[packetIdCounter], command));
                packetIdCounter++;

                // бесконечно прокручиваем packet id-шники
                if (packetIdCounter >= PACKET_IDS.length) {
                    packetIdCounter = 0;
                }
            }

            model.sendStopTcp();
            // Restarted so that the first offer has the full 5 s.
            requestTotalTimer.restart();

            // Each submit after the first blocks until the previous command is answered, so this
            // loop ends once the last command is queued, not once it is answered.
            for (RequestedCommand command : requests) {
                submitCommand(command, encryptDecrypt);
            }

            requestTotalTimer.restart();
            lock(queryLock, "queryLock");
            int lastAwaitedRequestsQuerySize = 0;
            try {
                // A signal restarts the timer. The first 100 ms timeout only records the queue
                // size. Later timeouts with no growth first check availability, then the timer, so
                // about 5 s without an answer ends in NoAnswerException.
                while (!awaitedRequests.isEmpty()) {
                    try {
                        if (allProcessed.await(100, TimeUnit.MILLISECONDS)) {
                            requestTotalTimer.restart();
                            continue;
                        }

                        int stillAwaited = awaitedRequests.size();
                        if (lastAwaitedRequestsQuerySize != 0
                                && stillAwaited <= lastAwaitedRequestsQuerySize) {
                            if (!model.isAvailableToAgent(encryptDecrypt)) {
                                cancelCommand();
                                log.error(
                                        "Device is not available: read lock await false: received {} not {}",
                                        receivedResponses.size(), stillAwaited);
                                throw new DeviceBusyException();
                            }
                            if (requestTotalTimer.isNotExpired()) {
                                continue;
                            }
                            cancelCommand();
                            log.error("Not all responses received in time (received {}, not received {})",
                                    receivedResponses.size(), stillAwaited);
                            throw new NoAnswerException();
                        }

                        lastAwaitedRequestsQuerySize = stillAwaited;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
            } finally {
                queryLock.unlock();
            }

            // Copied here because the finally block clears the map.
            return new ComplexResponse(new HashMap<>(receivedResponses));
        } finally {
            // Cleared before unlocking, so the next batch starts empty and late answers to this
            // batch find nothing awaited.
            clearQuiresWithLock();
            lock.unlock();
            log.trace("Request from agent finished ({})", request.getName());
        }
    }

    /**
     * Marks whatever packet is at the head of the model's outgoing queue; does nothing when that
     * queue is empty.
     */
    private void cancelCommand() {
        ComPacket comPacket = model.peekFromAgent();
        if (comPacket != null) {
            comPacket.setCancelled(true);
        }
    }

    /**
     * Compare-and-set: the flag changes and is logged only when it currently equals expected;
     * otherwise the call does nothing.
     */
    private void setIncomingPriority(boolean expected, boolean update) {
        if (incomingPriority.compareAndSet(expected, update)) {
            log.debug("incomingPriority to {}", update);
        }
    }

    /**
     * Tries for 100 ms, then keeps retrying in 100 ms slices, throwing DeviceBusyException if the
     * device becomes unavailable or NoAnswerException once requestTotalTimer expires. The packet
     * is handed to the model only after the command is in the queue, so its answer has an entry to
     * match.
     */
    private void submitCommand(RequestedCommand command, boolean encryptDecrypt) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("Offering #{}", String.format("%02X", command.getPacketId()));
            }
            if (!awaitedRequests.offer(command, 100, TimeUnit.MILLISECONDS)) {
                log.warn("No room for new command {}", command);
                while (!awaitedRequests.offer(command, 100, TimeUnit.MILLISECONDS)) {
                    if (!model.isAvailableToAgent(encryptDecrypt)) {
                        log.error("Device is not available: No room for new command {}",
                                command);
                        throw new DeviceBusyException();
                    }
                    if (requestTotalTimer.isExpired()) {
                        log.error("No room for new command {}", command);
                        throw new NoAnswerException();
                    }
                }
            }

            requestTotalTimer.restart();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }

        // Carries the packet id and command that processToAgent compares against the queue head.
        model.addPacketFromAgent(
                new ComPacket(
                        ComUtils.makePiritRequestCommand(
                                command.getPacketId(),
                                command.getRequest()
                        ),
                        ComPacket.STATUS.PACKET,
                        command.getPacketId(),
                        command.getRequest().getCommand()
                )
        );
    }

    private void clearQuiresWithLock() {
        lock(awaitQueryModificationLock, "awaitQueryModificationLock");

        try {
            awaitedRequests.clear();
            receivedResponses.clear();
        } finally {
            awaitQueryModificationLock.unlock();
        }
    }

    /**
     * Returns at once if the device is available, otherwise polls every 100 ms until it is or
     * availableTimer expires. A plain request returns false as soon as a priority request is
     * pending, and an interrupt returns false with the flag restored; otherwise the last
     * availability check decides.
     */
    private boolean waitForAvailable(ProxyModel model, Timer availableTimer, boolean encryptDecrypt) {
        if (model.isAvailableToAgent(encryptDecrypt)) {
            return true;
        }
        log.trace("Waiting for available device");
        while (!model.isAvailableToAgent(encryptDecrypt)
                && availableTimer.isNotExpired()) {
            if (!encryptDecrypt && incomingPriority.get()) {
                return false;
            }
            try {
                //noinspection BusyWait
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return model.isAvailableToAgent(encryptDecrypt);
    }

    /**
     * Plain requests wait up to 5 s, polling every 100 ms, for TCP read mode to end, stopping
     * early if a priority request appears, and afterwards switch the mode off if it is still on;
     * encryptDecrypt requests switch it off at once without waiting.
     */
    private void waitForAvailableTcpRead(ProxyModel model, boolean encryptDecrypt) {
        if (!model.isTcpReadMode()) {
            return;
        }
        if (encryptDecrypt) {
            if (model.isTcpReadMode()) {
                model.turnOffTcpReadMode();
            }
            return;
        }
        log.trace("Waiting for available device (tcp mode)");
        availableTcpTimer.restart();
        while (model.isTcpReadMode()
                && availableTcpTimer.isNotExpired()
                && !incomingPriority.get()) {
            try {
                //noinspection BusyWait
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        if (model.isTcpReadMode()) {
            model.turnOffTcpReadMode();
        }
    }

}
