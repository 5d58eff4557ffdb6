/*
 * Holds one push notification and writes it back as XML. The five string fields are filled by
 * NotificationIQProvider, read by NotificationService, and written as child elements by
 * getIQChildElementBuilder.
 */
package org.ts.client;

import org.jivesoftware.smack.packet.IQ;

/**
 * 推送服务器发来的通知：&lt;notification xmlns="androidpn:iq:notification"&gt;
 */
public class NotificationIQ extends IQ {

	public static final String ELEMENT = "notification";
	public static final String NAMESPACE = "androidpn:iq:notification";

	private String id;
	private String apiKey;
	private String title;
	private String message;
	private String uri;

	public NotificationIQ() {
		super(ELEMENT, NAMESPACE);
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// Closes the opening notification tag. optElement writes a child only for a non-null
		// value, so a notification with only a title yields the notification element containing
		// just a title child.
		xml.rightAngleBracket();
		xml.optElement("id", id);
		xml.optElement("apiKey", apiKey);
		xml.optElement("title", title);
		xml.optElement("message", message);
		xml.optElement("uri", uri);
		return xml;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
