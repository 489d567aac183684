/*
 * Arbitrates device access between a POS and an agent, so that an agent's command-79
 * encrypt/decrypt exchange (values 7917 and 7918) does not interleave with POS documents or mark
 * checks. POS packets feed three timed modes (open document, validate, add position), and an agent
 * packet gets WAIT while any of them is active. Agent packets feed the encrypt/decrypt mode, which
 * in turn blocks unsafe POS packets. The response hooks end modes on success codes or failures,
 * and one lock guards each check-then-change so the POS and agent threads see consistent state.
 */
package org.quaterix;

import com.google.common.collect.ImmutableSet;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.quaterix.reader.ComPacket;

import ru.vallera.kkt.ComplexRequest;
import ru.vallera.kkt.InfoCommandRequest;

public class FnExclusiveMode {

    public static final String VALIDATE_791 = "791";
    public static final String INCLUDE_7915 = "7915";
    public static final String ADD_POSITION = "42";

    public static final String ACCEPT_792 = "792";
    public static final String ACCEPT_792_OK_RESPONSE = "2";

    public static final String OPEN_DOC = "30";
    public static final String CLOSE_DOC = "31";

    public static final String ANNUL_DOC = "32";
    public static final String DELAY_DOC = "33";

    public static final String MARK_CMD = "79";

    public static final String DECRYPT_7918 = "7918";
    public static final String DECRYPT_7918_OK_RESPONSE = "18";
    public static final String ENCRYPT_7917 = "7917";

    /**
     * Only these commands take part in mode bookkeeping; any other command, including a null one,
     * counts as safe and passes straight through.
     */
    private static final Set<String> ENCRYPT_UNSAFE = ImmutableSet.of(
            MARK_CMD,
            ADD_POSITION,
            OPEN_DOC,
            CLOSE_DOC,
            ANNUL_DOC,
            DELAY_DOC);

    /**
     * A response to any of these ends the open document mode and the add position mode, whether it
     * succeeds or fails.
     */
    private static final Set<String> DOC_CLOSE_COMMANDS = ImmutableSet.of(
            CLOSE_DOC,
            ANNUL_DOC,
            DELAY_DOC
    );

    private final ReentrantLock fnModeLock = new ReentrantLock();

    private final InternalKktCommandQueue queue;
    private final SimpleTimedMode encryptDecryptMode;
    /**
     * Set when the agent sends 7917 and cleared by its 7918, so a cancelled 7918 that follows an
     * encrypt is still let through to complete the pair.
     */
    private final AtomicBoolean awaitForDecrypt = new AtomicBoolean(false);
    private final SimpleTimedMode validateMode;
    private final SimpleTimedMode openDocMode;

    private final SimpleTimedMode addPositionMode;
    private ComplexRequest reset;

    public FnExclusiveMode(InternalKktCommandQueue queue, Duration encryptTimeout, Duration validateTimeout, Duration graceTimeout) {
        this.queue = queue;
        // Request sent to the device when an encrypt/decrypt mode has expired: command 79 with
        // value 2 and the single argument 0.
        this.reset = new ComplexRequest("reset", Collections.singletonList(new InfoCommandRequest(MARK_CMD,"2", Collections.singletonList("0"))));
        this.encryptDecryptMode = new SimpleTimedMode("encryptDecrypt", encryptTimeout);
        this.validateMode = new SimpleTimedMode("validate", validateTimeout, graceTimeout);
        // The open document mode has a fixed ten-second timeout and no grace period, unlike
        // validate and add position, which share the validate timeout and grace.
        this.openDocMode = new SimpleTimedMode("openDoc", Duration.ofSeconds(10));
        this.addPositionMode = new SimpleTimedMode("addPosition", validateTimeout, graceTimeout);
    }

    /**
     * Returns false when the POS packet must not go to the device now. Packets without a command
     * or id, and safe commands, are allowed without taking the lock.
     */
    public boolean sendFromPos(ComPacket packet) {
        if (packet.getPacketCommand() == null || packet.getPacketId() == null) {
            return true;
        }
        String packetCommand = packet.getPacketCommand();
        if (isFnSafeCommand(packetCommand)) {
            return true;
        }
        fnModeLock.lock();
        try {
            // While the agent's encrypt/decrypt mode runs, unsafe POS packets are refused; once it
            // has expired, this packet is still refused, but a reset is started.
            if (encryptDecryptMode.isActiveWithoutReasetTimeout()) {
                if (!encryptDecryptMode.isExipred()) {
                    return false;
                }
                // The mode is restarted before the reset is submitted, and it is deactivated only
                // in the finally block, after the reset send returns or throws.
                encryptDecryptMode.restart();
                if (queue != null) {
                    CommonResources.getInstance().getPool().submit(() -> {
                        try {
                            return queue.send(reset, true);
                        } finally {
                            encryptDecryptMode.deactivate();
                        }
                    }, "reset");
                }
                return false;
            } else {
                processUnsafeCommandFromPos(packet);
                return true;
            }
        } finally {
            fnModeLock.unlock();
        }
    }

    /**
     * Records the POS command in the modes. 30 opens the document mode, and 42 ends add position
     * and restarts the document timer. 79 goes by its value. 31, 32 and 33 change nothing until
     * their response arrives.
     */
    private void processUnsafeCommandFromPos(ComPacket packet) {
        String packetCommand = packet.getPacketCommand();
        if (packetCommand.equals(OPEN_DOC)) {
            openDocMode.activate(packet);
        } else {
            if (packetCommand.equals(MARK_CMD)) {
                processMarkFromPos(packet);
            } else if (packetCommand.equals(ADD_POSITION)) {
                addPositionMode.deactivate();
                openDocMode.restart();
            }
        }
    }

    private void processMarkFromPos(ComPacket packet) {
        String packetValue = packet.getPacketValue();
        // The packet value must not be null here, because a switch on a null String throws
        // NullPointerException. 791 starts validation, 792 updates it, and 7915 starts add
        // position and restarts the document timer; other values change nothing.
        switch (packetValue) {
            case VALIDATE_791:
                validateMode.activate(packet);
                break;
            case ACCEPT_792:
                validateMode.update(packet);
                break;
            case INCLUDE_7915:
                addPositionMode.activate(packet);
                openDocMode.restart();
                break;
            default:
                break;
        }
    }

    /**
     * Agent packets wait while any POS mode is active or still within its grace period.
     */
    private boolean isNotAllowedForAgent() {
        return
                validateMode.isActiveWithGrace()
                || openDocMode.isActiveWithGrace()
                || addPositionMode.isActiveWithGrace();
    }

    /**
     * A successful open document response leaves the mode running until a close command arrives; a
     * failed one ends it. Only command 79 responses get past the close-command check.
     */
    public void onResponseToPos(ComPacket packet) {
        String packetCommand = packet.getPacketCommand();
        if (isFnSafeCommand(packetCommand)) {
            return;
        }
        fnModeLock.lock();
        try {
            boolean success = packet.isSuccessResponse();
            if (packetCommand.equals(OPEN_DOC)) {
                if (!success) {
                    openDocMode.deactivate();
                }
                return;
            }
            if (DOC_CLOSE_COMMANDS.contains(packetCommand)) {
                openDocMode.deactivate();
                addPositionMode.deactivate();
                return;
            }
            if (!is79Command(packet)) {
                return;
            }
            // A command 79 success whose value is 2 (the accept result) ends validation. A failure
            // ends validation only if validateMode.get for the packet id returns 791 or 792, and
            // ends add position only if addPositionMode.get returns 7915.
            if (success) {
                if (ACCEPT_792_OK_RESPONSE.equals(packet.getPacketValue())) {
                    validateMode.deactivate();
                }
            } else {
                if (validateMode.isActive()) {
                    String packetValueValidate = validateMode.get(packet.getPacketId());
                    if (VALIDATE_791.equals(packetValueValidate) || ACCEPT_792.equals(packetValueValidate)) {
                        validateMode.deactivate();
                    }
                }
                if (addPositionMode.isActive() && INCLUDE_7915.equals(addPositionMode.get(packet.getPacketId()))) {
                    addPositionMode.deactivate();
                }
            }
        } finally {
            fnModeLock.unlock();
        }
    }

    /**
     * Returns WAIT while the POS holds the device, DISCARD for a cancelled packet and ALLOW
     * otherwise, with two twists for command 79. A cancelled 7917 also ends the encrypt/decrypt
     * mode. A cancelled 7918 is allowed if a 7917 preceded it: encrypt followed by a cancelled
     * decrypt gives ALLOW for both. A cancelled 7918 with no pending encrypt ends the mode and is
     * discarded.
     */
    public Result sendFromAgent(ComPacket packet) {
        fnModeLock.lock();
        try {
            if (isNotAllowedForAgent()) {
                return Result.WAIT;
            }
            if (!is79Command(packet)) {
                return packet.isCancelled() ? Result.DISCARD : Result.ALLOW;
            }
            String packetValue = packet.getPacketValue();
            if (ENCRYPT_7917.equals(packetValue)) {
                if (packet.isCancelled()) {
                    encryptDecryptMode.deactivate();
                    return Result.DISCARD;
                }
                encryptDecryptMode.activate(packet);
                awaitForDecrypt.compareAndSet(false, true);
                return Result.ALLOW;
            }
            if (DECRYPT_7918.equals(packetValue)) {
                if (packet.isCancelled()) {
                    if (awaitForDecrypt.compareAndSet(true, false)) {
                        encryptDecryptMode.activate(packet);
                        return Result.ALLOW;
                    }
                    encryptDecryptMode.deactivate();
                    return Result.DISCARD;
                }
                encryptDecryptMode.activate(packet);
                awaitForDecrypt.compareAndSet(true, false);
                return Result.ALLOW;
            }
            return packet.isCancelled() ? Result.DISCARD : Result.ALLOW;
        } finally {
            fnModeLock.unlock();
        }
    }

    /**
     * Only command 79 responses received while the encrypt/decrypt mode is active count. A success
     * ends the mode only with value 18, the decrypt result. A failure ends it only when
     * encryptDecryptMode.get for the packet id returns 7918.
     */
    public void onResponseToAgent(ComPacket packet) {
        if (!is79Command(packet)) {
            return;
        }
        fnModeLock.lock();
        try {
            if (!encryptDecryptMode.isActive()) {
                return;
            }
            if (packet.isSuccessResponse()) {
                if (DECRYPT_7918_OK_RESPONSE.equals(packet.getPacketValue())) {
                    encryptDecryptMode.deactivate();
                }
                return;
            }
            String packetValue = encryptDecryptMode.get(packet.getPacketId());
            if (DECRYPT_7918.equals(packetValue)) {
                encryptDecryptMode.deactivate();
            }
        } finally {
            fnModeLock.unlock();
        }
    }

    private static boolean isFnSafeCommand(String packetCommand) {
        return !ENCRYPT_UNSAFE.contains(packetCommand);
    }

    private static boolean is79Command(ComPacket packet) {
        return MARK_CMD.equals(packet.getPacketCommand());
    }

    /**
     * Informational requests are allowed only while no encrypt/decrypt exchange is active.
     */
    public boolean allowedInfo() {
        fnModeLock.lock();
        try {
            return ! encryptDecryptMode.isActive();
        } finally {
            fnModeLock.unlock();
        }
    }

    /**
     * True for the POS packets that start a mode: 30, and 79 with value 791 or 7915. 792 and 42
     * are not counted, since they only update or end modes; no lock is taken.
     */
    public boolean isPosActivationCommand(ComPacket comPacket) {
        String packetCommand = comPacket.getPacketCommand();
        if (packetCommand == null || comPacket.getPacketId() == null) {
            return false;
        }
        if (OPEN_DOC.equals(packetCommand)) {
            return true;
        } else if (MARK_CMD.equals(packetCommand)) {
            String packetValue = comPacket.getPacketValue();
            return VALIDATE_791.equals(packetValue) || INCLUDE_7915.equals(packetValue);
        }
        return false;
    }

    /**
     * Verdict for an agent packet, as returned by sendFromAgent.
     */
    public enum Result {
        ALLOW, WAIT, DISCARD;
    }
}
