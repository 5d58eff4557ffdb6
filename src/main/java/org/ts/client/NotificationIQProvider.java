/*
 * Turns a notification IQ element into a NotificationIQ by scanning the child start tags and
 * copying the text of id, apiKey, title, message and uri into it.
 */
package org.ts.client;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

/**
 * 解析通知IQ的id、apiKey、title、message、uri
 */
public class NotificationIQProvider extends IQProvider<NotificationIQ> {

	@Override
	public NotificationIQ parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
			throws XmlPullParserException, IOException {
		NotificationIQ notification = new NotificationIQ();
		// nextText leaves the parser on the child's end tag. Unknown children are skipped, and
		// their end tags lie deeper than initialDepth, so the loop stops only at the closing
		// notification tag. Missing children leave their fields null.
		while (true) {
			XmlPullParser.Event event = parser.next();
			if (event == XmlPullParser.Event.START_ELEMENT) {
				String name = parser.getName();
				if ("id".equals(name)) {
					notification.setId(parser.nextText());
				} else if ("apiKey".equals(name)) {
					notification.setApiKey(parser.nextText());
				} else if ("title".equals(name)) {
					notification.setTitle(parser.nextText());
				} else if ("message".equals(name)) {
					notification.setMessage(parser.nextText());
				} else if ("uri".equals(name)) {
					notification.setUri(parser.nextText());
				}
			} else if (event == XmlPullParser.Event.END_ELEMENT
					&& parser.getDepth() == initialDepth) {
				break;
			}
		}
		return notification;
	}
}
