/*
 * Acts as the shared hub between the threads that relay Pirit-style packets among the physical
 * device port, a virtual port facing the POS, a TCP service and an agent. Producers put packets on
 * one of several queues and, for the physical and virtual sides, signal the matching lock
 * condition so the waiting consumer thread can poll them. Atomic flags hold the TCP read,
 * auto-answer, image, CHECKMARK and FN key modes, and Timer fields measure inactivity or expire
 * those modes. Static makeCommand builds the framed command bytes used for internal requests.
 */
package org.quaterix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Getter;
import lombok.Setter;
import org.quaterix.com.ComConnector;
import org.quaterix.config.ProxyConfig;
import org.quaterix.reader.ByteArray;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.ImagePackageReader;
import org.quaterix.tcp.TCPService;
import org.quaterix.utils.ComUtils;
import org.quaterix.utils.HardwareChecker;
import org.quaterix.utils.PiritCommands;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ru.vallera.utils.time.Timer;

public class ProxyModel {
    private static final Logger log = LoggerFactory.getLogger(ProxyModel.class);
    private ComConnector physicalConnector;
    private ComConnector virtualConnector;
    private ComConnector posVirtualConnector;
    private TCPService tcpService;
    /**
     * Очередь к virtual
     */
    private BlockingQueue<ComPacket> virtualQueue = new LinkedBlockingQueue<>();
    /**
     * Очередь к физическому ФР
     */
    private final LinkedBlockingDeque<ComPacket> physicQueue;
    /**
     * Очередь от POS
     */
    private final LinkedBlockingQueue<ComPacket> fromPosQueue = new LinkedBlockingQueue<>();
    /**
     * Обратная очередь
     */
    private LinkedBlockingDeque<byte[]> posQueue = new LinkedBlockingDeque<>();
    /**
     * Filled by sendCommandToIPCashTcp and drained by getCommandToIPCashTcp. Like posQueue, adding
     * never signals a condition, so readers must poll it.
     */
    private LinkedBlockingDeque<byte[]> posTcpQueue = new LinkedBlockingDeque<>();
    /**
     * Очередь запросов по tcp
     */
    private BlockingQueue<ComPacket> tcpRequestQueue = new LinkedBlockingQueue<>();
    /**
     * Очередь ответов по tcp
     */
    private BlockingQueue<ComPacket> tcpResponseQueue = new LinkedBlockingQueue<>();
    /**
     * очередь к Агенту
     */
    private BlockingQueue<ComPacket> toAgentQueue = new LinkedBlockingQueue<>();
    /**
     * Очередь от Агента
     */
    private BlockingQueue<ComPacket> fromAgentQueue = new LinkedBlockingQueue<>();
    /**
     * Changed only through setTcpMode. It becomes true only when trySwitchToTCPMode passes both of
     * its checks, and turnOffTcpReadMode clears it.
     */
    private AtomicBoolean tcpMode = new AtomicBoolean(false);
    /**
     * Set to true together with tcpMode in trySwitchToTCPMode and cleared in turnOffTcpReadMode.
     * setAutoAnswerMode lets other code change it as well.
     */
    private AtomicBoolean autoAnswer = new AtomicBoolean(false);
    /**
     * Only stored and read here through tcpSendInProcess and isTcpSendInProcess.
     */
    private AtomicBoolean isTcpSendInProcess = new AtomicBoolean(false);
    private AtomicBoolean sendImageMode = new AtomicBoolean(false);
    /**
     * Handed out as the AtomicInteger itself through getRestImageSize, so callers update the count
     * in place. This class never reads or writes it.
     */
    private AtomicInteger restImageSize = new AtomicInteger(0); //Остаток байт получения картинки
    private AtomicBoolean frReadyForImage = new AtomicBoolean(false); //Флаг перехода ФР в режим ожидания картинки

    private AtomicBoolean checkMarkMode = new AtomicBoolean(false);
    /**
     * Id of the CHECKMARK command whose response ends the mode. setCheckMarkMode(false, null)
     * resets it to null, and isCheckMarkResponse then matches nothing.
     */
    private AtomicReference<Integer> checkMarkCommandPacketId = new AtomicReference<>(null);
    private AtomicBoolean fnKeyMode = new AtomicBoolean(false);
    /**
     * Command and packet id that isFnKeyResponse matches against. Turning the mode off with a null
     * packet keeps the old values, but processResponseOnExclusiveMode reads them only while the
     * mode is on.
     */
    private AtomicReference<String> fnKeyCommand = new AtomicReference<>(null);
    private AtomicReference<Integer> fnKeyPacketId = new AtomicReference<>(null);


    private ImagePackageReader imagePackageReader;
    /**
     * volatile so a status written by one thread is seen by the others. Only plain get and set are
     * done, never read-modify-write.
     */
    private volatile int deviceStatus;
    private volatile int cashDrawerStatus;
    private HardwareChecker hardwareChecker;
    private String logMark;
    private String printerSerialNumber;
    private int instanceNumber;
    /**
     * Starts true and is changed only through setStopAgentTechProcess.
     */
    private AtomicBoolean stopAgentTechProcess = new AtomicBoolean(true);

    /**
     * Таймер ожидания перед переключением в нетсповый режим
     */
    private final Timer lastCommandTimer = Timer.expired(Duration.ofSeconds(2));
    /**
     * Restarted by resetKktAnswerTimeout and read in isKktAnswerExpired alongside
     * lastCommandTimer.
     */
    private final Timer lastCommandResponseTimer = Timer.expired(Duration.ofSeconds(10));
    /**
     * Таймер ожидания перед переключением в нетсповый режим, в зависимости от того, какая команда была последней(81 или 04)
     */
    private final Timer lastNonStatusCommandTimer = Timer.expired(Duration.ofSeconds(5));
    /**
     * Сброс режима в случае неполучения пакетов картинки
     */
    private final Timer imgModeTimer = Timer.expired(Duration.ofSeconds(5));
    /**
     * CHECKMARK timeout
     */
    private final Timer checkMarkTimer = Timer.expired(Duration.ofSeconds(5));
    /**
     * FnKey timeout
     */
    private final Timer fnKeyTimer = Timer.expired(Duration.ofSeconds(35));
    /**
     * FR is used by POS timeout
     */
    private final Timer frInUseByPosTimer = Timer.expired(Duration.ofSeconds(9));

    /**
     * The first pair is signalled whenever fromPosQueue, physicQueue, fromAgentQueue or
     * tcpResponseQueue receives a packet through the send methods. The second pair is signalled
     * for virtualQueue. The getters expose both so consumer threads can await on the same objects.
     */
    private final ReentrantLock comThreadReadyLock = new ReentrantLock();
    private final Condition dataAvailable = comThreadReadyLock.newCondition();
    private final ReentrantLock virtualThreadReadyLock = new ReentrantLock();
    private final Condition virtualDataAvailable = virtualThreadReadyLock.newCondition();

    @Getter
    private final SettingsManager settings;
    private final ModeManager modeManager;
    private final ProxyConfig proxyConfig;
    @Setter
    @Getter
    private SingleQuateRixApiImpl quateRixApi;

    @Getter
    private InternalKktCommandQueue internalKktCommandQueue;

    @Getter
    private final PosKktInterceptor posKktInterceptor;

    public ProxyModel(
            ComConnector physicalConnector, ComConnector virtualConnector, String logMark,
            String printerSerialNumber, ProxyConfig proxyConfig, PosKktInterceptor posKktInterceptor
    ) {
        log.debug("Create ProxyModel {}", logMark);
        // A null config or a non-positive size gives Integer.MAX_VALUE, so the deque is
        // effectively unbounded. A size of 50 gives capacity 50, and then put and putFirst block
        // while it is full.
        int bufferSize = proxyConfig == null || proxyConfig.getBufferSize() <= 0 ? Integer.MAX_VALUE : proxyConfig.getBufferSize();
        // The config value is in seconds and SettingsManager receives milliseconds, for example 30
        // becomes 30000.
        long settingsResultLifetime = TimeUnit.SECONDS.toMillis(proxyConfig == null ? ProxyConfig.DEFAULT_SETTINGS_RESULT_LIFETIME : proxyConfig.getSettingsResultLifetime());
        settings = new SettingsManager(settingsResultLifetime, this);
        // internalKktCommandQueue has to be built before ModeManager, which takes it as an
        // argument.
        internalKktCommandQueue = new InternalKktCommandQueue(this);
        modeManager = new ModeManager(proxyConfig, settings, internalKktCommandQueue);
        this.proxyConfig = proxyConfig;
        physicQueue = new LinkedBlockingDeque<>(bufferSize);
        this.physicalConnector = physicalConnector;
        this.virtualConnector = virtualConnector;
        this.logMark = logMark;
        this.printerSerialNumber = printerSerialNumber;
        imagePackageReader = ImagePackageReader.getInstance();
        // physicalConnector must be non-null, because its port name is read here.
        hardwareChecker = new HardwareChecker(physicalConnector.getPortName(), this);
        this.posKktInterceptor = posKktInterceptor;
    }

    public ReentrantLock getComThreadReadyLock() {
        return comThreadReadyLock;
    }

    public Condition getDataAvailable() {
        return dataAvailable;
    }

    public ReentrantLock getVirtualThreadReadyLock() {
        return virtualThreadReadyLock;
    }

    public Condition getVirtualDataAvailable() {
        return virtualDataAvailable;
    }

    public void signalVirtual() {
        // Condition.signalAll may only be called while holding the owning lock, otherwise it
        // throws IllegalMonitorStateException. That is why each signal method locks first.
        virtualThreadReadyLock.lock();
        try {
            virtualDataAvailable.signalAll();
        } finally {
            virtualThreadReadyLock.unlock();
        }
    }

    public void signalPhysical() {
        comThreadReadyLock.lock();
        try {
            dataAvailable.signalAll();
        } finally {
            comThreadReadyLock.unlock();
        }
    }

    public ModeManager getModeManager() {
        return modeManager;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    /**
     * @param packetCommand Команда
     */
    public void onNewVirtualCommand(String packetCommand) {
        // Every command restarts the 2 s timer, but only non-status commands restart the 5 s one.
        // A POS that sends "81" every second therefore keeps lastCommandTimer fresh while
        // lastNonStatusCommandTimer lapses after 5 s.
        lastCommandTimer.restart();
        if (isNotStatusCommand(packetCommand)) lastNonStatusCommandTimer.restart();
    }

    /**
     * @param packetCommand Команда
     * @return true, если это не команды получения опроса ККТ 0х81 или 0х04
     */
    public boolean isNotStatusCommand(String packetCommand) {
        // The literal is the receiver of equals, so a null command counts as non-status and does
        // not throw.
        return !"81".equals(packetCommand) && !"04".equals(packetCommand);
    }

    public boolean isFnSafeCommand(ComPacket packet) {
        if (packet == null) return false;
        String packetCommand = packet.getPacketCommand();
        if (packetCommand == null) return false;
        if (PiritCommands.FN_SAFE_COMMANDS.contains(packetCommand)) return true;
        // Command "02" counts as safe only with value "027". Any other "02" request falls through
        // to false.
        if ("02".equals(packetCommand) && "027".equals(packet.getPacketValue())) return true;
        return false;
    }

    /**
     * Возвращает, наступил ли таймаут для переключения в tcp read-режим.
     *
     * @return {@code true} если не было ни одной команды более 2 сек или не было команд, кроме опроса статуса, более 5 сек.
     */
    public boolean isNoTcpModeTimeoutOrStatusOnlyExpired() {
        // With the POS polling only "81" every second, the first part stays false and the second
        // becomes true after 5 s, so TCP mode may start despite steady polling.
        return isNoTcpModeTimeoutExpired() || lastNonStatusCommandTimer.isExpired();
    }

    /**
     * Истекло ли время ожидания перехода в tcp read-режим
     *
     * @return {@code true}, если время ожидания перехода в tcp read-режим истекло
     */
    public boolean isNoTcpModeTimeoutExpired() {
        return lastCommandTimer.isExpired();
    }

    public boolean isStopAgentTechProcess() {
        return stopAgentTechProcess.get();
    }

    public void setStopAgentTechProcess(boolean stopAgentTechProcess) {
        this.stopAgentTechProcess.set(stopAgentTechProcess);
    }


    public int getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(int instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public String getPrinterSerialNumber() {
        return printerSerialNumber;
    }

    public HardwareChecker getHardwareChecker() {
        return hardwareChecker;
    }

    public void setPosVirtualConnector(ComConnector posVirtualConnector) {
        this.posVirtualConnector = posVirtualConnector;
    }

    public boolean isAutoAnswerMode() {
        return autoAnswer.get();
    }

    public void setAutoAnswerMode(boolean autoAnswer) {
        // compareAndSet(!x, x) succeeds only when the value actually changes, so the log line
        // appears once per real transition. The other mode setters use the same pattern.
        if (this.autoAnswer.compareAndSet(!autoAnswer, autoAnswer))
            log.debug("autoAnswer set to {}", autoAnswer);
    }

    public boolean isImageModeExpired() {
        return imgModeTimer.isExpired();
    }

    public boolean isCheckMarkModeExpired() {
        return checkMarkTimer.isExpired();
    }

    public boolean isFnKeyModeExpired() {
        return fnKeyTimer.isExpired();
    }

    public String getLogMark() {
        return logMark;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public int getCashDrawerStatus() {
        return cashDrawerStatus;
    }

    public void setCashDrawerStatus(int cashDrawerStatus) {
        this.cashDrawerStatus = cashDrawerStatus;
    }

    public ComConnector getPhysicalConnector() {
        return physicalConnector;
    }

    public ComConnector getVirtualConnector() {
        return virtualConnector;
    }

    public ComConnector getPosVirtualConnector() {
        return posVirtualConnector;
    }

    public void setCheckMarkMode(boolean mode, Integer packetId) {
        // Setting a mode that is already on returns here. That keeps the first packet id and does
        // not restart the timer.
        if (!checkMarkMode.compareAndSet(!mode, mode)) return;
        log.debug("Set checkMarkMode to {}", mode);
        checkMarkCommandPacketId.set(packetId);
        if (mode) {
            resetCheckMarkTimeout();
        }
    }

    /**
     * Является ли пакет CHECKMARK-командой
     *
     * @param packet пакет
     * @return {@code true} если это CHECKMARK
     */
    public boolean isCheckMarkCommand(ComPacket packet) {
        return "79".equals(packet.getPacketCommand()) && "791".equals(packet.getPacketValue());
    }

    /**
     * Является ли пакет результатом последней CHECKMARK-команды
     *
     * @param packet пакет
     * @return {@code true} если это результат CHECKMARK
     */
    public boolean isCheckMarkResponse(ComPacket packet) {
        // A null stored id never matches, so no response counts while the mode is off.
        return "79".equals(packet.getPacketCommand()) && packet.getPacketId().equals(checkMarkCommandPacketId.get());
    }

    public boolean isOpenDocumentCommand(ComPacket packet) {
        return "30".equals(packet.getPacketCommand());
    }

    public boolean isActivationCommandUpcoming() {
        // Peeks without removing, so the POS command stays queued for the thread that will poll
        // it.
        ComPacket comPacket = peekFromPos();
        return comPacket != null &&
                modeManager.fnExclusiveMode().isPosActivationCommand(comPacket);
    }

    /**
     * Активен ли режим CheckMark?
     *
     * @return {@code true} если режим CheckMark активен
     */
    public boolean isCheckMarkMode() {
        return checkMarkMode.get();
    }

    public void setFnKeyMode(boolean mode, ComPacket packet) {
        if (!fnKeyMode.compareAndSet(!mode, mode)) return;
        log.debug("Set fn key mode to {}", mode);
        // The command and id are stored only for a non-null packet, so turning off with null
        // leaves the previous values.
        if (packet != null) {
            fnKeyCommand.set(packet.getPacketCommand());
            fnKeyPacketId.set(packet.getPacketId());
        }
        if (mode) {
            resetFnKeyTimeOut();
        }
    }

    public boolean isFnKeyModeCommand(ComPacket packet) {
        String cmd = packet.getPacketCommand();
        // && binds tighter than ||, so the result is command "23", or a shift-opening document, or
        // command "79" with value "7953".
        return "23".equals(cmd) || isShiftOpenerDocument(packet)
                || "79".equals(cmd) && "7953".equals(packet.getPacketValue());
    }

    public boolean isShiftOpenerDocument(ComPacket packet) {
        // Once the shift is open, neither "58" nor any document type counts.
        if (getSettings().isShiftOpened()) return false;
        String cmd = packet.getPacketCommand();
        if (cmd == null) return false;
        if (cmd.equals("58")) return true;
        if (isOpenDocumentCommand(packet)) {
            // Drops the first two characters of parameter 0, parses the rest as decimal and keeps
            // the low four bits. "0002" gives 2 and "0018" gives 18 & 15 = 2, both true. A value
            // shorter than two characters or with non-digits after them throws.
            int docType = Integer.parseInt(packet.getPacketValueByIndex(0).substring(2)) & 0xF;
            return docType == 2 || docType == 3 || docType == 6 || docType == 7;
        }
        return false;
    }

    /**
     * Является ли пакет результатом одной из функциональных команд, кроме CHECKMARK
     *
     * @param packet пакет
     * @return {@code true} если это результат функциональной команды
     */
    public boolean isFnKeyResponse(ComPacket packet) {
        return packet.getPacketCommand().equals(fnKeyCommand.get()) && packet.getPacketId().equals(fnKeyPacketId.get());
    }

    /**
     * Находится ли ФР в режиме FN_KEY?
     *
     * @return {@code true} если режим FN_KEY активен
     */
    public boolean isFnKeyMode() {
        return fnKeyMode.get();
    }

    public boolean isSendImageMode() {
        return sendImageMode.get();
    }

    public boolean isFrInUseByPosExpired() {
        return frInUseByPosTimer.isExpired();
    }

    public void frInUseByPosTimerRestart() {
        frInUseByPosTimer.restart();
    }

    /**
     * Доступен ли ФР агенту
     *
     * @param encryptDecrypt команда на работу с ШПД
     * @return {@code true} если ФР доступен агенту
     */
    public boolean isAvailableToAgent(boolean encryptDecrypt) {
        // The agent gets the device only outside image mode and exclusive modes. Beyond that, an
        // encryption or decryption command is allowed at once, while anything else waits until the
        // POS usage timer has expired.
        return !isSendImageMode() && !isExclusiveModeActive()
                && (encryptDecrypt || isFrInUseByPosExpired());
    }

    public void setSendImageMode(boolean sendImageMode) {
        // Clearing the image buffer and the ready flag runs on every false call, even when image
        // mode is already off, because it comes before the compareAndSet.
        if (!sendImageMode) {
            imagePackageReader.getImageBuffer().clear();
            setFrReadyForImage(false);
        }
        // Turning on while already on returns here, so the image timer is not restarted.
        if (!this.sendImageMode.compareAndSet(!sendImageMode, sendImageMode)) return;
        log.debug("Set sendImageMode to {}", sendImageMode);
        if (sendImageMode) {
            resetImageModeTimeOut();
        }
    }

    public AtomicInteger getRestImageSize() {
        return restImageSize;
    }

    public boolean isFrReadyForImage() {
        return frReadyForImage.get();
    }

    public void setFrReadyForImage(boolean frReadyForImage) {
        if (this.frReadyForImage.compareAndSet(!frReadyForImage, frReadyForImage)) {
            log.debug("Set frReadyForImage to {}", frReadyForImage);
        }
    }

    public void resetImageModeTimeOut() {
        imgModeTimer.restart();
    }

    public void resetFnKeyTimeOut() {
        fnKeyTimer.restart();
    }

    public void resetCheckMarkTimeout() {
        checkMarkTimer.restart();
    }

    public BlockingQueue<ByteArray> getImageBuffer() {
        return imagePackageReader.getImageBuffer();
    }

    public ByteArray pollImageBuffer() {
        log.debug("PollImageBuffer size: {}", imagePackageReader.getImageBuffer().size());
        // Returns null when the buffer is empty.
        return imagePackageReader.getImageBuffer().poll();
    }

    public void addToTCPResponseQueue(ComPacket packet) {
        tcpResponseQueue.add(packet);
    }

    public void responseTCP(ComPacket packet) {
        addToTCPResponseQueue(packet);
        // Wakes the physical-side thread so it sees the queued TCP response.
        signalPhysical();
    }

    public void trySwitchToTCPMode() {
        // TCP mode stays off while the POS has been active recently, and also while packets still
        // wait for the device. Only when both checks pass are auto-answer and then tcpMode turned
        // on.
        if (!isNoTcpModeTimeoutOrStatusOnlyExpired()) {
            setTcpMode(false);
            log.info("TCP mode off because last command timer not expired");
            return;
        }
        if (!physicQueue.isEmpty()) {
            setTcpMode(false);
            log.info("TCP mode off because physicQueue isn`t empty: {}", physicQueue.peek());
            return;
        }
        setAutoAnswerMode(true);
        setTcpMode(true);
    }

    public void turnOffTcpReadMode() {
        log.debug("turnOffTcpReadMode");
        // DC3 goes to the tail of physicQueue, behind anything already queued. Then both modes are
        // cleared and any pending TCP responses are discarded.
        sendStopTcp();
        setTcpMode(false);
        setAutoAnswerMode(false);
        if (!tcpResponseQueue.isEmpty()) {
            log.debug("tcpResponseQueue cleared {}", tcpResponseQueue.size());
            tcpResponseQueue.clear();
        }
        try {
            // The 100 ms pause happens after the stop is queued. An interrupt during the pause is
            // logged and the flag restored.
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            log.error("", ex);
            Thread.currentThread().interrupt();
        }
    }

    private void setTcpMode(boolean newValue) {
        if (tcpMode.compareAndSet(!newValue, newValue))
            log.debug("tcpMode set to {}", newValue);
    }

    public void sendCommandFromPos(ComPacket packet) {
        onNewVirtualCommand(packet.getPacketCommand());
        // Activity timers are updated before queuing, so trySwitchToTCPMode sees the command as
        // recent. offer on this unbounded queue always succeeds.
        comThreadReadyLock.lock();
        try {
            fromPosQueue.offer(packet);
            dataAvailable.signalAll();
        } finally {
            comThreadReadyLock.unlock();
        }
    }

    /**
     * Событие приёма команды от POS
     *
     * @param result пакет команды из клиента
     */
    public void onCommandFromPos(ComPacket result) {
        onNewVirtualCommand(result.getPacketCommand()); //обновление времени активности виртуального com
        getSettings().addUserRequest(result);
        getPosKktInterceptor().onCommandFromPos(result);
    }

    public void sendCommandToPhysical(ComPacket packet) {
        comThreadReadyLock.lock();
        try {
            // put blocks while physicQueue is at capacity. An interrupt is turned into
            // IllegalStateException after the interrupt flag is restored.
            physicQueue.put(packet);
            dataAvailable.signalAll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } finally {
            comThreadReadyLock.unlock();
        }
    }

    public void sendStopTcp() {
        log.debug("SendStopTcp");
        sendCommandToPhysical(ComPacket.DC3_PACKET);
    }

    public void sendFirstStopTcp(String reason) {
        log.debug("Ignore new TCP requests: {}", reason);
        // Unlike sendStopTcp, DC3 goes to the front, so it reaches the device before packets that
        // are already waiting.
        sendFirstCommandToPhysical(ComPacket.DC3_PACKET);
    }

    public void sendFirstCommandToPhysical(ComPacket packet, String message) {
        log.debug("Send first to physical ({}): {}", message, packet);
        sendFirstCommandToPhysical(packet);
    }

    public void sendFirstCommandToPhysical(ComPacket packet) {
        comThreadReadyLock.lock();
        try {
            // putFirst puts the packet ahead of everything queued. Two calls in a row therefore
            // leave the second packet first.
            physicQueue.putFirst(packet);
            dataAvailable.signalAll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } finally {
            comThreadReadyLock.unlock();
        }
    }

    public void sendCommandToVirtual(ComPacket packet) {
        // The queue needs no outer lock for add, and signalVirtual takes the virtual lock only for
        // the signal.
        virtualQueue.add(packet);
        signalVirtual();
    }

    public void sendCommandToPos(byte[] packet) {
        // No condition is signalled here, so the POS writer has to poll getCommandToPos.
        posQueue.add(packet);
    }

    public void sendCommandToIPCashTcp(byte[] packet) {
        posTcpQueue.add(packet);
    }

    public void sendCommandToTCP(ComPacket packet) {
        tcpRequestQueue.add(packet);
    }

    public void addPacketToAgent(ComPacket packet) {
        toAgentQueue.add(packet);
    }

    public int getQueueToAgentSize() {
        return toAgentQueue.size();
    }

    public ComPacket getPacketToAgent() {
        return toAgentQueue.poll();
    }

    public void addPacketFromAgent(ComPacket packet) {
        comThreadReadyLock.lock();
        try {
            // Queued and signalled under the same lock as the other physical-side inputs, so a
            // waiting consumer cannot miss it.
            fromAgentQueue.add(packet);
            dataAvailable.signalAll();
        } finally {
            comThreadReadyLock.unlock();
        }
    }

    public boolean hasFromAgent() {
        return !fromAgentQueue.isEmpty();
    }

    public ComPacket pollPacketFromAgent() {
        return fromAgentQueue.poll();
    }

    public ComPacket peekFromAgent() {
        return fromAgentQueue.peek();
    }

    public boolean hasFromPos() {
        return !fromPosQueue.isEmpty();
    }

    public ComPacket pollPacketFromPos() {
        return fromPosQueue.poll();
    }

    public ComPacket peekFromPos() {
        return fromPosQueue.peek();
    }

    public ComPacket pollPacketToPhysic() {
        return physicQueue.poll();
    }

    public boolean hasPacketToPhysic() {
        return !physicQueue.isEmpty();
    }

    public ComPacket getPacketToVirtual() {
        return virtualQueue.poll();
    }

    public boolean hasPacketToVirtual() {
        return !virtualQueue.isEmpty();
    }

    public byte[] getCommandToPos() {
        return posQueue.poll();
    }

    public byte[] getCommandToIPCashTcp() {
        return posTcpQueue.poll();
    }

    public ComPacket getTcpResponsePacket() {
        return tcpResponseQueue.poll();
    }

    public ComPacket getPacketToTcp() throws InterruptedException {
        // Waits up to one minute for a request and returns null on timeout. An interrupt during
        // the wait is thrown to the caller.
        return tcpRequestQueue.poll(1, TimeUnit.MINUTES);
    }

    public boolean isTcpReadMode() {
        return tcpMode.get();
    }

    /**
     * Filled lazily by getTcpErrorPacket and then reused for every failed TCP command.
     */
    private static ComPacket errorComPacket = null;
    private static ComPacket checkKKTVerisonPacket = null;


    /**
     * The frame is byte 2, "PIRI", the low byte of packetId, the command as two uppercase hex
     * digits, the parameters, byte 3, then the CRC text. For example, packetId 300 is written as
     * 44, and command 0x84 becomes "84" while 0 becomes "00".
     */
    public static ComPacket makeCommand(int command, int packetId, ComPacket.STATUS status, String... params) {
        try {
            String commandString = String.format("%02X", command);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(2);
            writePrefix(baos);
            baos.write(packetId & 0xFF);
            baos.write(commandString.getBytes());
            if (params != null && params.length > 0) {
                // Each parameter after the first is preceded by a separator, so an empty one
                // keeps its place: params ("", "a") write FS "a". getBytes() with no charset uses
                // the platform default encoding, as do the prefix and the command text.
                baos.write(String.join("\u001c", params).getBytes());
            }
            baos.write(3);
            // The CRC covers every byte written so far, including the leading 2 and the trailing
            // 3.
            baos.write(ComUtils.createCrc(baos.toByteArray()).getBytes());
            return new ComPacket(baos.toByteArray(), status, packetId, commandString);
        } catch (IOException ex) {
            // ByteArrayOutputStream does not fail on write, but write(byte[]) inherits the checked
            // IOException declaration from OutputStream, so it must be caught.
            throw new IllegalStateException("Unexpected IO exception on ByteArrayOutputStream", ex);
        }
    }

    private static void writePrefix(OutputStream os) throws IOException {
        os.write("PIRI".getBytes());
    }

    public static ComPacket makeGetDevInfoComPacket() {
        // This frame is command "00" with the internal status packet id, status END and no parameters.
        return ProxyModel.makeCommand(0, SettingsManager.INTERNAL_STATUS_PACKET_ID, ComPacket.STATUS.END);
    }

    private static ComPacket makeOFDErrorComPacket() {
        // This frame is command "84" with the internal TCP result packet id, status TCP and the single parameter "0".
        return ProxyModel.makeCommand(0x84, SettingsManager.INTERNAL_TCP_RESULT_PACKET_ID, ComPacket.STATUS.TCP, "0");
    }

    public void sendFailTcpCommandToPhysic() {
        //Если пользователь находится внутри процесса, не подменять команды
        if (isCheckMarkMode() || isFnKeyMode()) return;
        // The error packet is queued at the tail only in TCP read mode.
        if (!isTcpReadMode()) return;
        sendCommandToPhysical(getTcpErrorPacket());
    }

    private static ComPacket getTcpErrorPacket() {
        // Built once on first use and shared afterwards.
        if (errorComPacket == null)
            errorComPacket = makeOFDErrorComPacket();
        return errorComPacket;
    }

    public void tcpSendInProcess(boolean value) {
        isTcpSendInProcess.set(value);
    }

    public boolean isTcpSendInProcess() {
        return isTcpSendInProcess.get();
    }

    public void setLogMarkMdc() {
        // MDC is per thread, so each worker thread has to call this for its own log lines to carry
        // the mark.
        MDC.put("MARK", logMark);
    }

    public void setLogMarkMdc(String suffix) {
        MDC.put("MARK", logMark + suffix);
    }

    public void waitForFRConnected() throws InterruptedException {
        if (getHardwareChecker().isFiscalPrinterConnected()) {
            return;
        }
        log.debug("Wait for device connected... ");
        // Polls every 200 ms with no time limit. An interrupt during the sleep ends the wait with
        // InterruptedException.
        while (!getHardwareChecker().isFiscalPrinterConnected()) {
            Thread.sleep(200);
        }
        log.debug("Device connected");
    }

    public void setTcpService(TCPService tcpService) {
        this.tcpService = tcpService;
    }

    public TCPService getTcpService() {
        return tcpService;
    }

    /**
     * Проверка таймаутов режимов и их отключение
     */
    public void deactivateExpiredModes() {
        if (isCheckMarkMode() && isCheckMarkModeExpired()) {
            log.debug("checkMarkMode expired");
            setCheckMarkMode(false, null);
            // After ending CHECKMARK this returns, so an expired FN key mode is switched off only
            // on a later call.
            return;
        }
        if (isFnKeyMode() && isFnKeyModeExpired()) {
            log.debug("fn key mode expired");
            setFnKeyMode(false, null);
        }
    }

    /**
     * Находится ли пользователь внутри эксклюзивного на конкретную команду режима?
     * Например, CHECKMARK или ограниченного по времени открытия смены
     *
     * @return {@code true}, если активен режим CHECKMARK или FN_KEY
     */
    public boolean isExclusiveModeActive() {
        return isCheckMarkMode() || isFnKeyMode();
    }

    /**
     * Обработка ответа в конкретных режимах: конец режима
     *
     * @param result ответ ФР
     * @return {@code true}, если ответ завершил режим CHECKMARK или функциональный режим
     */
    public boolean processResponseOnExclusiveMode(ComPacket result) {
        // Конец CHECKMARK-режима
        if (isCheckMarkMode() && isCheckMarkResponse(result)) {
            // CHECKMARK is tested first, so one response ends at most one mode.
            setCheckMarkMode(false, null);
            return true;
        }
        // Конец функциональных режимов, включая ограниченный по времени режим открытия смены
        if (isFnKeyMode() && isFnKeyResponse(result)) {
            setFnKeyMode(false, null);
            return true;
        }
        return false;
    }

    /**
     * Сброс таймера последнего ответа ККТ.
     */
    public void resetKktAnswerTimeout() {
        lastCommandResponseTimer.restart();
    }

    public boolean isKktAnswerExpired(long answerTimeoutNs, long lastCommandTimeoutNs) {
        // Returns false when either value is 0. Otherwise it is true only when lastCommand -
        // lastResponse is at least answerTimeoutNs, nanoTime - lastCommand is at most
        // lastCommandTimeoutNs, and nanoTime - lastResponse is at least lastCommandTimeoutNs. With
        // nanoTime 100, lastCommand 95, lastResponse 80, answer 5 and command timeout 10: 15 ≥ 5,
        // 5 ≤ 10 and 20 ≥ 10, so the result is true.
        long lastResponse = lastCommandResponseTimer.getElapsedNanos();
        long lastCommand = lastCommandTimer.getElapsedNanos();
        if (lastResponse == 0 || lastCommand == 0) {
            // Если с начала работы не было команды или ответа.
            return false;
        }
        long lastDifference = lastCommand - lastResponse;
        if ((lastDifference < answerTimeoutNs) ||
                (System.nanoTime() - lastCommand > lastCommandTimeoutNs) ||
                (System.nanoTime() - lastResponse < lastCommandTimeoutNs)) {
            // не все истекло
            return false;
        }
        return true;
    }


}
