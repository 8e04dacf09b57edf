package ch.priterex.MessageData;

import java.util.HashMap;

/**
 * Holds a message as text values keyed by name. Typed getters parse the text on every read, and
 * setters store the text form. A message is valid only when it has an "event" entry.
 */
public class MessageData {
	
	public HashMap<String, String> data = new HashMap<String, String>();

	/**
	 * Get the data corresponding with name as a integer
	 *
	 * @param name
	 * @return name as a integer
	 */
	public int getInt(String name){
		// A missing name throws NumberFormatException here and in getLong and getByte.
		return Integer.valueOf(data.get(name));
	}

	/**
	 * Get the data corresponding with name as a long
	 *
	 * @param name
	 * @return name as a long
	 */
	public long getLong(String name){
		return Long.valueOf(data.get(name));
	}

	/**
	 * Get the data corresponding with name as a byte
	 *
	 * @param name
	 * @return name as a byte
	 */
	public byte getByte(String name){
		// Only -128 to 127 parse; "200" throws NumberFormatException.
		return Byte.valueOf(data.get(name));
	}

	/**
	 * Get the data corresponding with name as a float
	 *
	 * @param name
	 * @return name as a float
	 */
	public float getFloat(String name){
		// A missing name throws NullPointerException here and in getDouble.
		return Float.valueOf(data.get(name));
	}

	/**
	 * Get the data corresponding with name as a double
	 *
	 * @param name
	 * @return name as a double
	 */
	public double getDouble(String name){
		return Double.valueOf(data.get(name));
	}

	/**
	 * Get the data corresponding with name as a String
	 *
	 * @param name
	 * @return name as a String
	 */
	public String getString(String name){
		return data.get(name);
	}

	/**
	 * Get the data corresponding with name as a boolean
	 *
	 * @param name
	 * @return name as a boolean
	 */
	public boolean getBoolean(String name){
		// A missing name, or any text other than "true" in any case, gives false.
		return Boolean.parseBoolean(data.get(name));
	}
	
	/**
	 * Set the data corresponding with name
	 *
	 * @param name
	 * @param s
	 */
	public MessageData set(String name, String s) {
		// An existing value under the same name is replaced. Returning this allows chained calls.
		data.put(name, s);
		return this;
	}

	/**
	 * Set the data corresponding with name
	 *
	 * @param name
	 * @param i
	 */
	public MessageData set(String name, int i) {
		return set(name, String.valueOf(i));
	}

	/**
	 * Set the data corresponding with name
	 *
	 * @param name
	 * @param l
	 */
	public MessageData set(String name, long l) {
		return set(name, String.valueOf(l));
	}

	/**
	 * Set the data corresponding with name
	 *
	 * @param name
	 * @param b
	 */
	public MessageData set(String name, byte b) {
		return set(name, String.valueOf(b));
	}

	/**
	 * Set the data corresponding with name
	 *
	 * @param name
	 * @param f
	 */
	public MessageData set(String name, float f) {
		return set(name, String.valueOf(f));
	}

	/**
	 * Set the data corresponding with name
	 *
	 * @param name
	 * @param d
	 */
	public MessageData set(String name, double d) {
		return set(name, String.valueOf(d));
	}

	/**
	 * Set the data corresponding with name
	 *
	 * @param name
	 * @param b
	 */
	public MessageData set(String name, boolean b) {
		return set(name, String.valueOf(b));
	}
	
	/**
	 * Check if the MessageData is valid.
	 * @return true if an event is set
	 */
	public boolean isValid() {
		return data.containsKey("event");
	}
	
	/**
	 * Initialise the object with an event-string
	 *
	 * @param event
	 */
	public MessageData(String event) {
		set("event", event);
	}

	public MessageData() {}
}
