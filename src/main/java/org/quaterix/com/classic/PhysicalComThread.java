/*
 * Runs the loop that owns the physical serial port. Each pass reads device bytes, which a
 * PackageReader parses and passes back through command. It then starts at most one settings or
 * agent packet, one POS packet, and flushes the to-physical queue through processPacket. Packets
 * from the device are routed by type: ENQ drives the switch to TCP auto-answer, TCP frames go to
 * the check-mark or FN-key service or on to TCP, and regular answers go to settings, the agent or
 * the virtual port. Image upload works with VirtualComThread through the model's image buffer and
 * rest-size counter. Idle passes wait on the model's data-available condition.
 */
package org.quaterix.com.classic;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jssc.SerialPortException;

import org.quaterix.FnExclusiveMode;
import org.quaterix.InternalQuateRixApi;
import org.quaterix.Mode;
import org.quaterix.ProxyModel;
import org.quaterix.SettingsManager;
import org.quaterix.com.ComConnector;
import org.quaterix.reader.ByteArray;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.reader.TcpHeader;

/**
 * Поток обработки физического COM порта (ФР)
 * <p>
 * Содержит:
 * <br>{@link PhysicalComThread#run()}
 * <br>{@link PhysicalComThread#command(ComPacket)}
 */
public class PhysicalComThread extends ComThreadBase implements Runnable, PackageReaderListener {
    /**
     * Cap on trace lines logged while idle. The counter is reset to this value on every pass that
     * did work, so a run of idle passes logs at most three "skip await" or "await" lines.
     */
    private final static int MAX_LOG_EVENT_COUNTER_LIMIT = 3;
    /**
     * Cool-down mode seen on the previous TCP frame that reached the cool-down check in
     * onTCPPacket. Comparing against it separates a first blocked frame, answered with DC3, from
     * repeated frames to a still-blocked destination, answered with a TCP failure.
     */
    private final AtomicReference<Mode> lastCoolDownMode = new AtomicReference<>();

    public PhysicalComThread(ProxyModel model) {
        this.model = model;
        // The reader flag is false here and true in VirtualComThread. Parsed packets come back
        // through command.
        packageReader = new PackageReader(false, this);
        init(model::signalPhysical);
    }

    @Override
    ComConnector getConnector() {
        return model.getPhysicalConnector();
    }

    @Override
    public void run() {
        model.setLogMarkMdc();
        log.trace("Physical started");
        final SettingsManager settings = model.getSettings();
        // Queued once before the loop, so the settings branch below has state queries to start on
        // the first passes.
        settings.requestAll(); // запросить состояние ККМ

        // ограничение числа trace-сообщений при ожидании
        int logEventCounterLimit = MAX_LOG_EVENT_COUNTER_LIMIT;

        // One buffer is reused for every connector read.
        final byte[] buffer = new byte[4096];
        for (; ; ) { // постоянно читаем и отправляем команды
            // Thread.interrupted clears the flag. Interruption ends the thread here or through the
            // InterruptedException handler below.
            if (Thread.interrupted()) break;
            try {
                // требуется смена режима - поток завершается
                if (waitForReady()) break;

                // физический порт
                boolean needPause = readFromConnector(getConnector(), buffer);

                // небольшая пауза, если активен эксклюзивный режим
                if (model.isExclusiveModeActive()) {
                    // While exclusive mode is active, expired modes are cleared on every pass so
                    // the loop can leave it. Settings, agent, POS, queue flush and waiting are all
                    // skipped for that pass; only a 50 ms sleep is taken when the read reported
                    // nothing.
                    model.deactivateExpiredModes();
                    if (needPause) Thread.sleep(50);
                    continue;
                }

                // Settings and agent packets are only started when no TCP send or image transfer
                // is running. A pending settings packet takes precedence, so agent packets wait
                // until getPacketToSend returns null.
                if (!model.isExclusiveModeActive() && !model.isTcpSendInProcess() && !model.isSendImageMode()) {
                    // Попытка выполнить настройки
                    ComPacket packetToSend = model.getSettings().getPacketToSend();
                    if (packetToSend != null) {
                        model.onNewVirtualCommand(packetToSend.getPacketCommand());
                        model.sendFirstCommandToPhysical(packetToSend, "settings");
                    } else {
                        // обработка пакетов, отправленных из агента
                        if (model.isAvailableToAgent(true)) {
                            // Peeked, not polled: the packet leaves the queue only on DISCARD or
                            // ALLOW. Any other result leaves it at the head to be offered again on
                            // a later pass.
                            final ComPacket packet = model.peekFromAgent();
                            if (packet != null) {
                                FnExclusiveMode fnExclusiveMode =
                                        model.getModeManager().fnExclusiveMode();
                                FnExclusiveMode.Result result = fnExclusiveMode.sendFromAgent(packet);
                                switch (result) {
                                    case DISCARD:
                                        // отброшено: убрать из очереди
                                        model.pollPacketFromAgent();
                                        log.debug("Cancelled: {}", packet);
                                        break;
                                    case ALLOW:
                                        model.pollPacketFromAgent(); // убрать из очереди
                                        // отметить что посылаем команду в ККМ
                                        model.onNewVirtualCommand(packet.getPacketCommand());
                                        // посылаем в устройство
                                        model.sendCommandToPhysical(packet);
                                        break;
                                }
                            }
                        } // конец обработки агента
                    } // конец обработки настроек
                }

                // обработка пакетов, отправленных из кассы
                final ComPacket packet = model.peekFromPos();
                // The POS packet is handled even on a pass that already started a settings or
                // agent packet. If sendFromPos refuses it, it stays at the head of the POS queue
                // and is retried next pass.
                if (packet != null) {
                    FnExclusiveMode fnExclusiveMode = model.getModeManager().fnExclusiveMode();
                    if (fnExclusiveMode.sendFromPos(packet)) {
                        model.pollPacketFromPos(); // убрать
                        model.onCommandFromPos(packet);
                        // отправка пакета в физический порт
                        model.sendCommandToPhysical(packet);
                    }
                }

                // Отправка в физический порт всех пакетов из очереди
                needPause = processPacket(needPause);
                // One image chunk is written per pass, and only after the device has ACKed in
                // image mode, which sets frReadyForImage in onRegularPacket. Because of the
                // continue below, TCP responses and waiting are skipped for as long as image mode
                // lasts, so the loop keeps polling without awaiting.
                if (model.isSendImageMode() && model.isFrReadyForImage()) {
                    if (model.isImageModeExpired()) {
                        log.debug("Image mode expired");
                        model.setSendImageMode(false);
                        continue;
                    }
                    if (!model.getImageBuffer().isEmpty()) {
                        final ByteArray bufferObj = model.pollImageBuffer();
                        if (bufferObj != null) {
                            // The timeout restarts on every chunk, so image mode only expires
                            // after a gap in transfer.
                            model.resetImageModeTimeOut();
                            log.debug("IMAGE TRANSMIT  - : size {}", model.getImageBuffer().size());
                            sendImageBuffer(bufferObj);
                        }
                    }
                    continue;
                }

                // Получить ответы по TCP и отправить их в ФР,
                // только если в этом цикле нечего было делать
                if (needPause) {
                    ComPacket response;
                    // All pending TCP responses are drained, each as header then body with 100 ms
                    // between them.
                    while ((response = model.getTcpResponsePacket()) != null) {
                        // сначала сам пакет, затем его тело
                        sendToConnector(response);
                        Thread.sleep(100);
                        sendToConnector(response.getBodyPacket());
                    }
                }

                if (needPause) {
                    // The lock is held across these checks so that await releases it atomically;
                    // the finally unlocks even on the continue paths.
                    model.getComThreadReadyLock().lock();
                    try {
                        // With the printer gone, the pass goes back to the top, where waitForReady
                        // may reconnect.
                        if (!model.getHardwareChecker().isFiscalPrinterConnected()) {
                            continue;
                        }
                        if (model.hasPacketToPhysic()) { // снаружи добавили пакет в очередь
                            if (logEventCounterLimit > 0) {
                                logEventCounterLimit--;
                                log.trace("skip await hasPacket=true");
                            }
                            continue;
                        }
                        // Counter example: with the limit at 3, only the first three idle passes
                        // after a busy pass log a trace line here or above.
                        if (isHaveData()) { // в порт пришли данные
                            if (logEventCounterLimit > 0) {
                                logEventCounterLimit--;
                                log.trace("await haveData=true");
                            }
                            model.getDataAvailable().await(100, TimeUnit.MILLISECONDS);
                            continue;
                        }

                        // Timed 100 ms waits in busy modes, or while agent or POS packets are
                        // queued. Such packets may become sendable without any signal.
                        if (model.isExclusiveModeActive() || model.isTcpSendInProcess() || model.isSendImageMode()) {
                            model.getDataAvailable().await(100, TimeUnit.MILLISECONDS);
                        } else if (model.hasFromAgent()
                                || model.hasFromPos()) {
                            model.getDataAvailable().await(100, TimeUnit.MILLISECONDS);
                        } else {
                            // An untimed wait is used only when nothing at all is pending; it
                            // relies on a signal to wake.
                            model.getDataAvailable().await();
                        }
                    } finally {
                        model.getComThreadReadyLock().unlock();
                    }
                } else {
                    logEventCounterLimit = MAX_LOG_EVENT_COUNTER_LIMIT;
                }
            } catch (InterruptedException ie) {
                break;
            } catch (Exception e) {
                // Any other failure is logged and the loop retries after one second instead of
                // ending the thread.
                log.error("", e);
                try {
                    log.debug("sleep 1000");
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    break;
                }
            }
        }
        log.debug("Physical finished");
    }

    // ********************************************************************************************

    /**
     * @return <pre>
     *     true  - требуется смена режима
     *     false - можно продолжать работу</pre>
     */
    private boolean waitForReady() throws Exception {
        // Returns false when the printer is connected or the hardware checker has not started.
        // Only the reconnect path can return true, which makes run leave its loop and end the
        // thread.
        if (model.getHardwareChecker().isFiscalPrinterConnected()) {
            return false; // have connect with comport
        }
        if (model.getHardwareChecker().isStarted()) {
            return reconnect();
        }
        return false;
    }

    /**
     * @return <pre>
     *     требуется ли смена режима</pre>
     */
    private boolean reconnect() throws Exception {
        // The port is closed before waiting for the printer; a close failure is only logged.
        if (getConnector().getSerialPort().isOpened()) {
            try {
                getConnector().getSerialPort().closePort(); //close the port
                log.info("closePort {} ", getConnector().getPortName());
            } catch (SerialPortException ex) {
                log.error("{} error closePort", getConnector().getPortName(), ex);
            }
        }
        model.waitForFRConnected();
        // TODO нужно вместо сброса приложения переоткрыть Com Port?
        if (model.getHardwareChecker().isNeedChangeMode()) {
            // When a mode change is needed, there is a one-second pause, then true ends the thread
            // instead of reopening the port.
            Thread.sleep(1000);
            return true;
        }
        getConnector().reconnect();
        // init is repeated after reconnect with the same signal callback as in the constructor,
        // and the agent API is then told.
        init(model::signalPhysical);

        InternalQuateRixApi quateRixApi = model.getQuateRixApi();
        if (quateRixApi != null) {
            quateRixApi.onReconnect();
        }
        return false;
    }

    /**
     * Отправляет в физический порт пакеты из очереди.
     * <pre>
     * Перед командой, отличной от 0x13 и 0x06, по истечении таймаута TCP режима
     * посылается стоп TCP, если эта команда не получает автоответ.</pre>
     *
     * @return нужна ли пауза
     */
    private boolean processPacket(boolean needPause) throws Exception {
        ComPacket packet;
        // Drains the to-physical queue until it is empty or the thread is interrupted. result
        // starts as the caller's needPause and becomes false once a packet is written, an ACK is
        // skipped or an image command is handled. Check-mark and FN-key commands return right
        // after sending, leaving later packets for the next pass.
        boolean result = needPause;
        while (!Thread.currentThread().isInterrupted()) {
            packet = model.pollPacketToPhysic();
            if (packet == null) {
                break;
            }
            String cmd = packet.getPacketCommand();
            // DC3 and ACK packets never get the stop prefix. Outside auto-answer mode, every other
            // packet sent after the no-TCP timeout is preceded by DC3.
            if (!packet.testCommand((byte) 0x13) && !packet.testCommand((byte) 0x06)) {
                if (model.isNoTcpModeTimeoutExpired()) {
                    // если команда не поддерживает авто-ответ, то отправляем стоп.
                    // In auto-answer mode only a status command (04, 81) gets the stop; the packets of
                    // the printer's TCP exchange, such as a NAK for a bad frame, go without one.
                    if (!model.isAutoAnswerMode() || !model.isNotStatusCommand(cmd)) {
                        log.debug("stop TCP");
                        sendToConnector(ComPacket.DC3_PACKET);
                    }
                }
            }
            // An ACK is dropped unless TCP read mode is on; this still counts as work for the
            // pause decision.
            if (!model.isTcpReadMode() && packet.testCommand((byte) 0x06)) {
                log.debug("skip ACK");
                result = false;
                continue;
            }
            if (isImageCommand(packet)) {
                log.debug("Detected command 0x{} from KKT  - start image mode", cmd);
                model.setSendImageMode(true);
                // Rest size 0 sends the command now. A positive size with image mode not expired
                // requeues the command through sendFirstCommandToPhysical with a 100 ms pause. A
                // positive size after expiry drops the command and leaves image mode.
                int restSize = model.getRestImageSize().get();
                if (restSize == 0) { // изображение уже загружено
                    sendToConnector(packet);
                } else if (!model.isImageModeExpired()) {
                    // отложить команду
                    log.debug("Waiting for image loaded {}", restSize);
                    model.sendFirstCommandToPhysical(packet, "image");
                    Thread.sleep(100);
                } else {  // timeout of restore image
                    log.debug("Waiting for image loaded expired {}", restSize);
                    model.setSendImageMode(false);
                }
                result = false;
                continue;
            }
            // The mode is switched on before the command is written, so TCP frames the device
            // sends in reply are routed by onTCPPacket to the check-mark service.
            if (model.isCheckMarkCommand(packet)) { // self detection
                model.setCheckMarkMode(true, packet.getPacketId());
                sendToConnector(packet);
                return result;
            }
            if (model.isFnKeyModeCommand(packet)) { // self detection
                model.setFnKeyMode(true, packet);
                sendToConnector(packet);
                // State is requested again, keyed to this command, after the FN-key command goes
                // out.
                model.getSettings().requestAll(packet); // дозапросить состояние
                return result;
            }
            sendToConnector(packet);
            result = false;
        } // конец передачи пакетов физ. порта
        return result;
    }

    private void sendImageBuffer(ByteArray bufferObj) throws Exception {
        // The chunk is written raw through the connector, not framed through sendToConnector; the
        // elapsed write time in ms is logged.
        byte[] buffer = bufferObj.getBytes();
        long time = System.currentTimeMillis();
        getConnector().write(buffer);
        log.debug("IMAGE ({}) <-- {} bytes", System.currentTimeMillis() - time, buffer.length);
    }

    /**
     * Обрабатывает пакет из физического порта и настраивает ответы на ENQ
     * && Отсылка пакета в виртуальный порт
     */
    @Override
    public void command(ComPacket result) {
        log.debug("--> {}", result);
        // Every parsed packet resets the answer timeout, including packets whose status matches
        // none of the branches below.
        model.resetKktAnswerTimeout(); // что был ответ
        // The ENQ test comes first, so an ENQ is never treated by its status.
        if (result.testCommand((byte) 0x05)) {
            onENQ();
        } else if (result.getStatus() == ComPacket.STATUS.END) {
            onRegularPacket(result);
        } else if (result.getStatus() == ComPacket.STATUS.ENDTCP) {
            // обработка TCP пакета
            onTCPPacket(result);
        }
    }

    private void onTCPPacket(ComPacket result) {
        // режим проверки марки - отправить пакет в ОИСМ
        if (model.isCheckMarkMode()) {
            model.resetCheckMarkTimeout();
            onCheckMarkTCPPacket(result);
            model.setAutoAnswerMode(false);
            return;
        }
        // режим ключей ФН - отправить пакет в ОКП
        if (model.isFnKeyMode()) {
            model.resetFnKeyTimeOut();
            onFnKeyTCPPacket(result);
            return;
        }
        if (!result.checkTcpCrc()) {
            log.info("tcp crc fail");
            model.sendCommandToPhysical(ComPacket.NAK_PACKET);
            return;
        }

        // A frame arriving while a TCP send is running is dropped with no reply to the device.
        if (model.isTcpSendInProcess()) { // нельзя в одном транспорте открыть две сессии TCP
            log.info("skip tcp because tcp already in process");
            return;
        }

        // проверка режима охлаждения для адреса назначения
        TcpHeader tcpHeader = result.getTcpHeader();
        Mode coolDownMode = model.getModeManager().getCoolDownMode(tcpHeader.getDstIp(), tcpHeader.getDstPort());
        // getAndSet records the current mode whether or not it is expired. The comparison below
        // uses identity, not equality.
        Mode lastMode = lastCoolDownMode.getAndSet(coolDownMode);

        // Cases: no previous mode gives DC3 first. The same mode object as last time gives a TCP
        // failure. A different previous mode still active gives a failure. A different previous
        // mode already expired gives DC3.
        if (coolDownMode.isNotExpired()) {
            if (lastMode == null) {
                log.debug("skip tcp because of cool down mode for {}", coolDownMode.getModeName());
                model.sendFirstCommandToPhysical(ComPacket.DC3_PACKET);
            } else if (lastMode == coolDownMode) {
                log.debug("skip tcp because of cool down mode for {}", coolDownMode.getModeName());
                model.sendFailTcpCommandToPhysic();
            } else {
                if (lastMode.isNotExpired()) {
                    log.debug("skip tcp because of cool down mode for {} and {}",
                            coolDownMode.getModeName(), lastMode.getModeName());
                    model.sendFailTcpCommandToPhysic();
                } else {
                    log.debug("skip tcp because of cool down mode for {}", coolDownMode.getModeName());
                    // предыдущий режим уже истёк
                    model.sendFirstCommandToPhysical(ComPacket.DC3_PACKET);
                }
            }
            // Auto-answer is turned off in every blocked case.
            model.setAutoAnswerMode(false);
            return;
        }

        // The device is ACKed before the frame is forwarded to TCP.
        model.sendCommandToPhysical(ComPacket.ACK_PACKET);
        model.sendCommandToTCP(result);
    }

    /**
     * Проверка марки
     */
    private void onCheckMarkTCPPacket(ComPacket result) {
        // The ACK must go out before the exchange. If it fails, check-mark mode is switched off
        // and nothing is sent.
        try {
            // бросить ACK в сторону ФР
            sendToConnector(ComPacket.ACK_PACKET);
        } catch (Exception e) {
            log.error("Error on send ACK", e);
            model.setCheckMarkMode(false, null);
            return;
        }

        // The exchange is synchronous. If check-mark mode was turned off while it ran, the
        // response is dropped instead of written. Mode is not switched off here on success.
        ComPacket tcpResponsePacket = model.getTcpService().sendToOism(result);
        if (!model.isCheckMarkMode()) {
            log.error("Not in check mark mode");
            return;
        }

        try {
            // бросить ответ от ОИСМ в сторону ФР
            sendToConnector(tcpResponsePacket);
        } catch (Exception e) {
            log.error("Error on send TCP response", e);
            model.setCheckMarkMode(false, null);
        }
    }

    /**
     * Режим ключей ФН (ОКП)
     */
    private void onFnKeyTCPPacket(ComPacket result) {
        // Same sequence as the check-mark path, but with the FN-key service and mode.
        try {
            // бросить ACK в сторону ФР
            sendToConnector(ComPacket.ACK_PACKET);
        } catch (Exception e) {
            log.error("Error on send ACK", e);
            model.setFnKeyMode(false, null);
            return;
        }

        ComPacket tcpResponsePacket = model.getTcpService().sendToOkp(result);
        if (!model.isFnKeyMode()) {
            log.error("Not in fn key mode");
            return;
        }

        try {
            // бросить ответ от ОКП в сторону ФР
            sendToConnector(tcpResponsePacket);
        } catch (Exception e) {
            log.error("Error on send TCP response", e);
            model.setFnKeyMode(false, null);
        }
    }

    /**
     * Пришёл пакет с командой или ответ от ФР
     */
    private void onRegularPacket(ComPacket result) {
        // Tests run in order and the first match decides: exclusive-mode answer, ACK in image
        // mode, "84", settings answer, agent answer, and otherwise the POS. An image-command
        // answer ends image mode but still falls through to the later tests.
        if (model.processResponseOnExclusiveMode(result)) {
            model.sendCommandToVirtual(result);
            return;
        }
        // This ACK only releases the image transfer in run and is never passed to the POS.
        if (model.isSendImageMode() && result.testCommand((byte) 0x06)) {
            model.setFrReadyForImage(true); // можно передавать изображение
            return;
        }
        // These answers are never passed to the POS; a failed one is only logged.
        if (result.getPacketCommand().equals("84")) {
            log.debug("Skip command to virtual");
            if (!result.isSuccessResponse()) { // ошибка записи ответа TCP в ККТ
                log.error("Error on write TCP response to device ({}):\n{}", result.getErrorCodeValue(), result);
            }
            return;
        }
        if (isImageCommand(result)) {
            if (!result.isSuccessResponse()) {
                try {
                    // A 500 ms pause follows a failed image command. Interruption restores the
                    // flag instead of being swallowed.
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                }
            }
            model.setSendImageMode(false);
        }

        if (model.getSettings().processResponse(result)) {
            // ответ используется прокси, разбудить оба потока
            model.signalPhysical();
            model.signalVirtual();
            return;
        }

        // Agent answers never reach the virtual port. POS answers first update the cached status
        // values used for auto-answers in VirtualComThread.
        if (model.getInternalKktCommandQueue().toAgent(result)) {
            model.getModeManager().fnExclusiveMode().onResponseToAgent(result);
            return;
        } else {
            saveAutoAnswerValues(result);
            // перенаправляем ответ в виртуальный порт
            model.getModeManager().fnExclusiveMode().onResponseToPos(result);
            model.sendCommandToVirtual(result);
        }
    }

    private void onENQ() {
        // In exclusive mode the ACK is written directly, bypassing the to-physical queue. In image
        // mode the ENQ gets no answer at all.
        if (model.isExclusiveModeActive()) {
            try {
                sendToConnector(ComPacket.ACK_PACKET);
            } catch (Exception ex) {
                log.error("{}", ex.getMessage());
            }
        } else if (model.isSendImageMode()) {
            log.trace("Ignore ENQ (image mode)");
        } else {
            if (model.isTcpSendInProcess()) {
                model.sendFirstStopTcp("TCP exchange in progress");
                return;
            }
            // If TCP read mode is reached, ENQ is ACKed and auto-answer turns on; otherwise, or
            // while a send is running, the device is told to stop TCP.
            model.trySwitchToTCPMode();
            if (model.isTcpReadMode()) { // Активируем авто-ответ
                model.sendCommandToPhysical(ComPacket.ACK_PACKET);
                model.setAutoAnswerMode(true);
            } else {
                model.sendFirstStopTcp("");
            }
        }
    }

    private void saveAutoAnswerValues(ComPacket result) {
        // Only "04" and "81" answers are cached; the value must parse as an int, or the
        // NumberFormatException leaves command. A log line is written only when the value changes.
        if (result.getPacketCommand().equals("04")) {
            int newStatus = Integer.parseInt(result.getPacketValue());
            if (newStatus != model.getDeviceStatus()) {
                model.setDeviceStatus(newStatus);
                log.debug("deviceStatus set to {}", newStatus);
            }
        }
        if (result.getPacketCommand().equals("81")) {
            int newStatus = Integer.parseInt(result.getPacketValue());
            if (newStatus != model.getCashDrawerStatus()) {
                model.setCashDrawerStatus(newStatus);
                log.debug("cashDrawerStatus set to {}", newStatus);
            }
        }
    }

} // class PhysicalComThread
