/*
 * Builds one mail session at construction from the SMTP host, port and account, with
 * authentication and STARTTLS switched on. Every sendEmail call reuses that session to send one
 * plain-text message from the fixed sender address.
 */
package com.lorveno.agent.event;

import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends mail over SMTP, logging in with the account of the settings.
 */
public class MailSenderService {

	private final Session session;
	private final String sender;

	public MailSenderService(String host, String port, String username, String password, String sender) {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		// The authenticator returns the constructor's username and password whenever the session
		// asks for credentials.
		this.session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, password);
			}
		});
		this.sender = sender;
	}

	public void sendEmail(String to, String subject, String message) throws MessagingException {
		MimeMessage mail = new MimeMessage(session);
		mail.setFrom(new InternetAddress(sender));
		// InternetAddress.parse accepts a comma-separated list, so one call can reach several
		// recipients. A malformed address throws a MessagingException.
		mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		mail.setSubject(subject);
		mail.setText(message);
		// Transport.send connects, sends and closes within the call, so each mail opens its own
		// SMTP connection.
		Transport.send(mail);
	}
}
