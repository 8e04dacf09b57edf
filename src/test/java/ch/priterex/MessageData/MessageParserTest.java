/*
 * Round-trips a message through MessageParser and checks that keys, values and the event survive
 * any delimiters and backslashes.
 */
package ch.priterex.MessageData;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MessageParserTest {
	@Test
	void textComesBackAsSentWhateverItsDelimitersAndBackslashes() {
		MessageParser parser = new MessageParser();
		MessageData message = new MessageData("ev;,\\");
		String[] values = {"a;b", "a,b", "a\\b", "end\\", "a\\;b", "a\\,b", "\\\\,x", ";\\\\\\,;", ""};
		for(int i = 0; i < values.length; i++) message.set("k" + i + ";,\\", values[i]);

		// Every value, the empty one included, must come back equal, and ";" must be escaped as
		// "\;" in the wire text.
		MessageData back = parser.parse(parser.parse(message));
		assertEquals(message.data, back.data);
		assertTrue(back.isValid());
		assertEquals("e\\;v;event,e\\;v", parser.parse(new MessageData("e;v")));
		assertFalse(parser.parse("k,v").isValid());
	}
}
