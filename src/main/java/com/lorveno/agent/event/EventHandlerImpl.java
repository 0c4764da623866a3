/*
 * Builds a notification mail from a Details record and sends it through MailSenderService, reading
 * the SMTP settings from properties on each call. The subject and body depend on whether the
 * response is SUCCESS, and any failure is logged rather than passed to the caller.
 */
package com.lorveno.agent.event;

import com.lorveno.agent.bo.Action;
import com.lorveno.props.PropsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHandlerImpl implements EventHandler {

	private final static Logger log = LoggerFactory.getLogger(EventHandlerImpl.class);

	@Override
	public void sendMail(Details details) {

		try {
			this.handleMailSender(details);
		} catch (Exception e) {
			// Errors rethrown by handleMailSender stop here, so a failed mail never fails the
			// operation that triggered it.
			log.info("Failed to send email to " + details.getEmail(), e);
		}
	}

	private void handleMailSender(Details details) {

		try {

			String subject = generateSubject(details);
			String message = generateMsgTemplate(details);

			MailSenderService emailSender = new MailSenderService(PropsUtil.getValueAsString("mail.smtp.host"),
					PropsUtil.getValueAsString("mail.smtp.port"), PropsUtil.getValueAsString("mail.smtp.username"),
					PropsUtil.getValueAsString("mail.smtp.password"), PropsUtil.getValueAsString("mail.smtp.sender"));

			emailSender.sendEmail(details.getEmail(), subject, message);

			log.info("Mail Sent Successfully.");

		} catch (Exception e) {
			log.warn("Failed to send email.");
			throw new RuntimeException(e);
		}
	}

	private String generateSubject(Details details) {

		return Action.SUCCESS.equals(details.getResponse()) ? "Operation Performed Successfully"
				: "Operation Failed";
	}

	private String generateMsgTemplate(Details details) {
		
		Action action = details.getResponse();
		boolean isSuccess = Action.SUCCESS.equals(action);
		
		// Any response other than SUCCESS, including FAILURE, takes the failure text.
		return isSuccess ? action.getSuccessMsg(details) : action.getFailureMsg(details);

	}

}
