/*
 * Pairs requests from the POS with the KKT's replies so that registered handlers see each
 * completed exchange. onCommandFromPos stores a request only if a handler is registered for its
 * command, or for an extended command named by its first parameter. It keys the request by
 * command, ext command and packet id; onResponseToPos builds the same key from the reply, removes
 * the request and passes the pair to each handler of that command. Command handlers and the TCP
 * mark-notice handler run on a sequential executor over the shared pool, so they never run
 * concurrently with each other.
 */
package org.quaterix;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.quaterix.reader.ComPacket;
import org.quaterix.tcp.InternalExecutorApi;

import ru.vallera.dkkt.CommandHandler;
import ru.vallera.dkkt.TcpHandler;
import ru.vallera.kkt.Command;
import ru.vallera.kkt.CommandResponse;
import ru.vallera.kkt.InfoCommandRequest;

/**
 * Класс предназначен для перехвата и анализа входящих и исходящих потоков данных,
 * между POS и ККТ. Запросы поступающие из POS, парсятся и сохраняются в памяти для ожидания ответа от ККТ.
 * После получения ответа от ККТ, предпринимается попытка обработки пары запрос-ответ.
 */
public class PosKktInterceptor {

    /**
     * Several handlers may share a command; each one receives every matching exchange, submitted
     * in registration order.
     */
    private final Map<Command, List<CommandHandler>> commandHandlers = new HashMap<>();
    /**
     * Base command of each registered extended command, so packets with that base are parsed to
     * find the ext code in their first parameter.
     */
    private final Set<Command> baseCommandsWithExtHandlers = new HashSet<>();
    /**
     * Pending requests awaiting a reply; a matching response removes an entry, and an unmatched
     * one stays until a request with the same key replaces it.
     */
    private final Map<String, InfoCommandRequest> requested = new HashMap<>();
    private final Executor pool;
    private TcpHandler tcpHandler;

    public PosKktInterceptor(InternalExecutorApi pool) {
        // Обработчики выполняются последовательно в общем пуле потоков
        this.pool = MoreExecutors.newSequentialExecutor(pool.getPool());
    }

    public void registerCommandHandler(Set<Command> commands, CommandHandler handler) {
        for (Command command : commands) {
            commandHandlers.computeIfAbsent(command, key -> new ArrayList<>()).add(handler);
            if (command.getExtCommand() != null) {
                baseCommandsWithExtHandlers.add(command.getBaseCommand());
            }
        }
    }

    public void registerTcpHandler(TcpHandler handler) {
        this.tcpHandler = handler;
    }

    public void onCommandFromPos(ComPacket packet) {
        if (packet.getPacketId() == null || packet.getPacketCommand() == null) {
            return;
        }

        InfoCommandRequest request = extractRequest(packet);

        if (request == null) {
            return;
        }

        // A null ext command is rendered as "null" by string concatenation, which is exactly the
        // key onResponseToPos builds for plain commands.
        requested.put(request.getCommand() + request.getExtCommand() + packet.getPacketId(), request);
    }

    private InfoCommandRequest extractRequest(ComPacket packet) {
        Command packetCommand = Command.of(packet.getPacketCommand());

        // A directly registered command is taken only if isApplicable accepts the packet; a
        // rejected packet can still match through the extended-command path below.
        if (commandHandlers.containsKey(packetCommand)
                && isApplicable(packet)
        ) {
            return packet.toRequest();
        }

        if (!baseCommandsWithExtHandlers.contains(packetCommand.getBaseCommand())) {
            return null;
        }

        InfoCommandRequest request = packet.toRequest();
        List<String> params = request.getParams();

        if (params.isEmpty()) {
            return null;
        }

        // The first parameter names the extended command and is stripped from the stored
        // parameters, e.g. [X, a, b] becomes [a, b] and a lone [X] becomes empty.
        Command extCommand = Command.of(packetCommand.getCommand(), params.get(0));

        if (!commandHandlers.containsKey(extCommand)) {
            return null;
        }

        return new InfoCommandRequest(
                extCommand.getCommand(),
                extCommand.getExtCommand(),
                params.size() == 1 ? Collections.emptyList() : params.subList(1, params.size())
        );
    }

    private boolean isApplicable(ComPacket packet) {
        // Для команды 30 обрабатываются только документы типов 2, 3, 6 и 7
        if ("30".equals(packet.getPacketCommand())) {
            // The first value minus its first two characters is parsed as a decimal number whose
            // low four bits give the document type. For example, 18 & 0xF = 2 is kept and 20 & 0xF
            // = 4 is skipped; a non-numeric value throws NumberFormatException out of
            // onCommandFromPos.
            int docType = (Integer.parseInt(packet.getPacketValueByIndex(0).substring(2)) & 0xF);
            return docType == 2 || docType == 3 || docType == 6 || docType == 7;
        } else {
            return true;
        }
    }

    public void onResponseToPos(ComPacket packet) {
        if (packet.getPacketId() == null || packet.getPacketCommand() == null) {
            return;
        }
        Command packetCommand = Command.of(packet.getPacketCommand());

        if (commandHandlers.containsKey(packetCommand)) {
            // Plain commands are looked up with "null" in the ext position, matching how
            // onCommandFromPos keyed them; a reply with no pending request is dropped.
            InfoCommandRequest removed = requested.remove(packet.getPacketCommand() + "null" + packet.getPacketId());
            if (removed == null) {
                return;
            }
            CommandResponse response = packet.toResponse();

            for (CommandHandler commandHandler : commandHandlers.get(packetCommand)) {
                handle(commandHandler, removed, response);
            }
        } else if (baseCommandsWithExtHandlers.contains(packetCommand.getBaseCommand())) {
            // Replies to extended commands also carry the ext code as their first parameter; it is
            // stripped the same way as in extractRequest before the handlers see it.
            CommandResponse response = packet.toResponse();
            List<String> params = response.getParams();

            if (params.isEmpty()) {
                return;
            }

            Command extCommand = Command.of(packetCommand.getCommand(), params.get(0));

            if (!commandHandlers.containsKey(extCommand)) {
                return;
            }

            InfoCommandRequest removed = requested.remove(packet.getPacketCommand() + extCommand.getExtCommand() + packet.getPacketId());
            if (removed == null) {
                return;
            }

            CommandResponse commandResponse = new CommandResponse(
                    response.getErrorCode(),
                    params.size() == 1 ? Collections.emptyList() : params.subList(1, params.size())
            );

            for (CommandHandler commandHandler : commandHandlers.get(extCommand)) {
                handle(commandHandler, removed, commandResponse);
            }
        }
    }

    /**
     * The response is discarded when no TCP handler has been registered.
     */
    public void onResponseTCP(CommandResponse response) {
        if (tcpHandler == null) {
            return;
        }

        pool.execute(() -> tcpHandler.handleMarkNotice(response));
    }

    private void handle(CommandHandler commandHandler, InfoCommandRequest removed, CommandResponse commandResponse) {
        pool.execute(() -> commandHandler.handle(removed, commandResponse));
    }
}
