package ru.vallera.dkkt;

import ru.vallera.kkt.CommandResponse;

/**
 * Обработчик уведомлений по маркировке, поступающих по TCP
 */
public interface TcpHandler {

	/**
	 * Обработка уведомления по марке
	 */
	void handleMarkNotice(CommandResponse resp);
}
