/*
 * Holds one outgoing message (sender, recipient list, subject, body and whether the body is plain
 * text or HTML), set once in a constructor and read back through getters.
 */
package dk.au.hum.imv.mail;

import java.util.Arrays;
import java.util.List;

public class Mail {
	public enum MailType{
		PLAIN_TEXT, HTML;
	}
	
	private String from;
	private List<String> to;
	
	private String subject;
	private String content;
	private MailType type;
	
	public Mail(String from, String to, String subject, String content, MailType mailType) {
		// The single recipient becomes a one-element, fixed-size list.
		this(from, Arrays.asList(to), subject, content, mailType);
	}
	
	public Mail(String from, List<String> to, String subject, String content, MailType mailType) {
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.content = content;
		this.type = mailType;
	}
	
	public String getFrom() {
		return from;
	}
	public List<String> getTo() {
		return to;
	}
	public String getFirstTo() {
		// A null or empty recipient list yields null rather than an exception.
		if (to == null || to.isEmpty()) {
			return null;
		}
		return to.get(0);
	}
	public String getSubject() {
		return subject;
	}
	public String getContent() {
		return content;
	}
	public MailType getType() {
		return type;
	}
}
