package ch.priterex.MessageData;

import java.util.ArrayList;
import java.util.Map;

/**
 * Wire format: entries separated by ';', key and value by ','. Either delimiter or a backslash
 * inside text is preceded by a backslash.
 */
public class MessageParser {
	private static final char entryDelimitter = ';';
	private static final char keyValueDelimitter = ',';
	private static final char escapeChar = '\\';
	
	/**
	 * Parses a MessageData from a String
	 * @param s
	 * @return the parsed MessageData
	 */
	public MessageData parse(String s) {
		MessageData message = new MessageData();
		
		ArrayList<String> entries = splitByDelimitter(s, entryDelimitter);
		for(String entry:entries) {
			ArrayList<String> fields = splitByDelimitter(entry, keyValueDelimitter);
			// Entries with fewer than two fields are dropped, such as the leading event field;
			// fields after the second are ignored.
			if(fields.size() >= 2) message.set(deEscape(fields.get(0)), deEscape(fields.get(1)));
		}
		
		return message;
	}
	
	/**
	 * Parses a MessageData to a String
	 * @param message
	 * @return the serialized String
	 */
	public String parse(MessageData message) {
		StringBuilder b = new StringBuilder();
		// The event is written first as a bare field. The message must hold an event, because
		// escape reads the string's length.
		b.append(escape(message.getString("event")));
		
		// Entry order follows the HashMap, so the output order can differ between runs.
		for(Map.Entry<String, String> entry:message.data.entrySet()) {
			b.append(entryDelimitter);
			b.append(escape(entry.getKey()));
			b.append(keyValueDelimitter);
			b.append(escape(entry.getValue()));
		}
		
		return b.toString();
	}
	
	private static ArrayList<String> splitByDelimitter(String s, char delimitter) {
		ArrayList<String> list = new ArrayList<>();
		
		for(int i = 0; i < s.length(); ++i) {
			if(s.charAt(i) == delimitter) {
				// A delimiter after an odd number of backslashes is escaped text and does not split.
				// After an even number it splits: "a\\;b" becomes "a\\" and "b".
				int escapes = 0;
				while(escapes < i && s.charAt(i-1-escapes) == escapeChar) ++escapes;
				if(escapes % 2 == 1) continue;
				
				list.add(s.substring(0, i));
				s = s.substring(i+1);
				i = 0;
			}
		}
		
		list.add(s);
		return list;
	}

	private static String escape(String s) {
		StringBuilder b = new StringBuilder();

		for(int i = 0; i < s.length(); ++i) {
			if(s.charAt(i) == entryDelimitter || s.charAt(i) == keyValueDelimitter || s.charAt(i) == escapeChar) b.append(escapeChar);
			b.append(s.charAt(i));
		}

		return b.toString();
	}

	private static String deEscape(String s) {
		StringBuilder b = new StringBuilder();
		
		boolean esc = false;
		for(int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			
			// A backslash is dropped and the next character is kept as is: "a\,b" becomes "a,b".
			esc = c == escapeChar && !esc;
			if(!esc) b.append(c);
		}
		
		return b.toString();
	}
}
