package com.evrozo.client;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

/**
 * Receives one message from a connection and starts processing it.
 */
public final class MessageProcessor implements Runnable {
	public MessageConnection connection;
	// text of the received message, if any
	public String payload;
	public final SyncAgent agent;

	public MessageProcessor(final SyncAgent agent, final MessageConnection connection) {
		this.agent = agent;
		payload = null;
		this.connection = connection;
	}

	public final void run() {
		try {
			agent.addMessage("MessageProcessor run", 2);
			final Message message = connection.receive();
			payload = SyncAgent.extractMessageText(message);
			agent.addMessage(new StringBuffer("msg ").append(message).toString(), 2);
			if (SyncAgent.getSession(agent) == null || payload == null) {
				return;
			}
			SyncAgent.getSession(agent).enqueueMessage(payload); // counted by pendingCount: a push start exits when none is left
		} catch (Exception e) {
			agent.logError(e);
		}
	}
}
