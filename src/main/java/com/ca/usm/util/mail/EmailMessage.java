/*
 * Holds the fields of one outgoing email and offers two ways to fill them: setters on the message
 * itself, and the nested Builder, which writes the private fields directly and cleans its input.
 * The Builder trims and splits recipient strings, turns a null subject or body into an empty
 * string, skips null attachments, and copies its attachment list into the message only in build.
 */
package com.ca.usm.util.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An email message for EmailSender. Recipient lists and attachments are never null; the body is
 * HTML unless another mime type is set.
 */
public class EmailMessage {

	/**
	 * Shared empty array that setTo and the field defaults use in place of null.
	 */
	private static final String[] NONE = new String[0];

	private String[] to = NONE;

	private String[] cc = NONE;

	private String[] bcc = NONE;

	private String from;

	private String fromName;

	private String subject = "";

	private String body = "";

	private String mimeType = "text/html; charset=UTF-8";

	private Attachment[] attachments = new Attachment[0];

	public String[] getTo() {
		return to;
	}

	public void setTo(String[] to) {
		this.to = to == null ? NONE : to;
	}

	public String[] getCc() {
		return cc;
	}

	public String[] getBcc() {
		return bcc;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromName() {
		return fromName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Attachment[] getAttachments() {
		return attachments;
	}

	/**
	 * Builds a message step by step. Recipients given as one string are split at ';'.
	 */
	public static class Builder {

		/**
		 * The one message every call fills; build returns this same instance each time.
		 */
		private final EmailMessage msg = new EmailMessage();

		private final List<Attachment> attachments = new ArrayList<Attachment>();

		public Builder from(String address, String name) {
			msg.from = address;
			msg.fromName = name;
			return this;
		}

		/**
		 * Each call replaces the earlier recipient list rather than adding to it.
		 */
		public Builder to(String... to) {
			msg.to = split(to);
			return this;
		}

		public Builder cc(String... cc) {
			msg.cc = split(cc);
			return this;
		}

		public Builder bcc(String... bcc) {
			msg.bcc = split(bcc);
			return this;
		}

		public Builder subject(String subject) {
			msg.subject = subject == null ? "" : subject;
			return this;
		}

		public Builder body(String body) {
			msg.body = body == null ? "" : body;
			return this;
		}

		public Builder mimeType(String mimeType) {
			msg.mimeType = mimeType;
			return this;
		}

		public Builder attach(Attachment attachment) {
			if (attachment != null)
				attachments.add(attachment);
			return this;
		}

		public EmailMessage build() {
			// Copies the collected attachments into the message; attach calls made after build
			// reach the message only through a later build.
			msg.attachments = attachments.toArray(new Attachment[attachments.size()]);
			return msg;
		}

		/**
		 * With {"a@x; ;b@y", null} the tokens "a@x", " " and "b@y" trim to "a@x", "" and "b@y", so
		 * the result is {"a@x", "b@y"}; a null array, or null entries, add nothing.
		 */
		private static String[] split(String[] addresses) {
			List<String> list = new ArrayList<String>();
			if (addresses != null) {
				for (String address : addresses) {
					if (address != null) {
						StringTokenizer parts = new StringTokenizer(address, ";");
						while (parts.hasMoreTokens()) {
							String part = parts.nextToken().trim();
							if (part.length() > 0)
								list.add(part);
						}
					}
				}
			}
			return list.toArray(new String[list.size()]);
		}
	}
}
