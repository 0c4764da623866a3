/*
 * Finishes an asynchronous handler request: it marks the Details as SUCCESS or FAILURE from
 * whether the future ended with an exception, optionally mails a notification, and shuts the
 * handler's executor down.
 */
package com.lorveno.agent.handler;

import com.lorveno.agent.bo.Action;
import com.lorveno.agent.event.Details;
import com.lorveno.agent.event.EventHandler;
import com.lorveno.agent.event.EventHandlerImpl;
import com.lorveno.props.PropsUtil;

import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleCompletion {
	
	private EventHandler eventHandler;
	private static final String NOTIF_SERVICE="notification.service";
	private static final String ENABLED="enabled";
	private static final Logger log = LoggerFactory.getLogger(HandleCompletion.class);

	public void handleCompletion(Throwable ex, Details details, ExecutorService executor) {
		if (ex != null) {
			log.warn("Failed to send request after retries. Try Again Later.",ex);
			details.setResponse(Action.FAILURE);
		} else {
			log.trace("Request executed successfully.");
			details.setResponse(Action.SUCCESS);
		}

		// Mail Sending part starts.
		String notificationService = PropsUtil.getValueAsString(NOTIF_SERVICE);
		
		// Mail is attempted only when notification.service equals enabled, ignoring case, and all
		// five SMTP properties are non-null and non-empty; the values are only checked here, not
		// passed to sendMail.
		if(ENABLED.equalsIgnoreCase(notificationService)) {
			String host = PropsUtil.getValueAsString("mail.smtp.host");
			String port = PropsUtil.getValueAsString("mail.smtp.port");
			String username = PropsUtil.getValueAsString("mail.smtp.username");
			String password = PropsUtil.getValueAsString("mail.smtp.password");
			String sender = PropsUtil.getValueAsString("mail.smtp.sender");
			
			// Validate properties
			String[] requiredProps = {host, port, username, password, sender};
			boolean miss = Stream.of(requiredProps).anyMatch(v -> v == null || v.isEmpty());
			if (miss) {
				log.info("Mail settings incomplete. Skipping sending mail.");
			}else {
				eventHandler = new EventHandlerImpl();
				try {
					eventHandler.sendMail(details);
					log.debug("Notification email sent. Details={}", details);
				} catch (Exception e) {
					log.warn("Failed to send notification mail. Details={}" ,details, e);
				}
			}
		}
		// Shutdown lets already submitted tasks finish but accepts no new ones, so the executor
		// takes no further submissions after this.
		executor.shutdown();
	}
}
