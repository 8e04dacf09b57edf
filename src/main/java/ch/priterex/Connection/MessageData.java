package ch.priterex.Connection;

import java.util.HashMap;

/**
 * An event name plus string key/value pairs. Typed setters store the String form of the value, and
 * typed getters parse it back.
 */
public class MessageData {
    /**
     * Kept when no event is given, as with the empty constructor.
     */
    private String event = "default";
    private HashMap<String, String> data = new HashMap<>();

    /**
     * Returns the HashMap in which the data is stored
     * @return The HashMap
     */
    public HashMap<String, String> getData() {
        // Returns the map itself, so changes made through it alter this object.
        return data;
    }

    /**
     * Returns the amount of data values
     * @return Count
     */
    public int getDataCount() {
        return data.size();
    }

    /**
     * Returns the value for a string
     * @param key The key of the value
     * @return The value of the key
     */
    public String get(String key) {
        return data.get(key);
    }

    /**
     * Returns the value of the key as an int
     * @param key The key of the value
     * @return The value of the key
     */
    public int getInt(String key) {
        // A missing key or non-numeric text throws NumberFormatException. getLong behaves the same
        // way.
        return Integer.valueOf(data.get(key));
    }

    /**
     * Returns the value of the key as an long
     * @param key The key of the value
     * @return The value of the key
     */
    public long getLong(String key) {
        return Long.valueOf(data.get(key));
    }

    /**
     * Returns the value of the key as an byte
     * @param key The key of the value
     * @return The value of the key
     */
    public byte getByte(String key) {
        // Values outside -128..127, such as "200", throw NumberFormatException.
        return Byte.valueOf(data.get(key));
    }

    /**
     * Returns the value of the key as an float
     * @param key The key of the value
     * @return The value of the key
     */
    public float getFloat(String key) {
        // A missing key throws NullPointerException here, not NumberFormatException. getDouble
        // behaves the same way.
        return Float.valueOf(data.get(key));
    }

    /**
     * Returns the value of the key as an double
     * @param key The key of the value
     * @return The value of the key
     */
    public double getDouble(String key) {
        return Double.valueOf(data.get(key));
    }

    /**
     * Returns the value of the key as an boolean
     * @param key The key of the value
     * @return The value of the key
     */
    public boolean getBoolean(String key) {
        // Never throws. A missing key, or any text other than "true" in any letter case, yields
        // false.
        return Boolean.parseBoolean(data.get(key));
    }

    /**
     * Sets the string with the key
     * @param key key of the string
     * @param value string
     * @return The object
     */
    public MessageData set(String key, String value) {
        // A repeated key replaces the earlier value.
        data.put(key, value);
        return this;
    }

    /**
     * Sets the int with the key
     * @param key key of the int
     * @param value int
     * @return The object
     */
    public MessageData set(String key, int value) {
        return set(key, String.valueOf(value));
    }

    /**
     * Sets the long with the key
     * @param key key of the long
     * @param value long
     * @return The object
     */
    public MessageData set(String key, long value) {
        return set(key, String.valueOf(value));
    }

    /**
     * Sets the byte with the key
     * @param key key of the byte
     * @param value byte
     * @return The object
     */
    public MessageData set(String key, byte value) {
        return set(key, String.valueOf(value));
    }

    /**
     * Sets the float with the key
     * @param key key of the float
     * @param value float
     * @return The object
     */
    public MessageData set(String key, float value) {
        return set(key, String.valueOf(value));
    }

    /**
     * Sets the double with the key
     * @param key key of the double
     * @param value double
     * @return The object
     */
    public MessageData set(String key, double value) {
        return set(key, String.valueOf(value));
    }

    /**
     * Sets the boolean with the key
     * @param key key of the boolean
     * @param value boolean
     * @return The object
     */
    public MessageData set(String key, boolean value) {
        return set(key, String.valueOf(value));
    }

    /**
     * Returns the event of the data object
     * @return event String
     */
    public String getEvent() {
        return event;
    }

    /**
     * Sets the event of this object
     * @param event String event
     * @return this object
     */
    public MessageData setEvent(String event) {
        this.event = event;
        return this;
    }

    /**
     * Creates an object and sets the mappes keys and values
     * @param event The event
     * @param names The keys
     * @param values The values
     */
    public MessageData(String event, String[] names, String[] values) {
        this.event = event;
        // Pairs by index and stops at the shorter array, so extra names or values are dropped.
        for(int i = 0; i < names.length && i < values.length; i++) {
            set(names[i], values[i]);
        }
    }

    /**
     * Creates an object with mapped key-value options: String key, String value | String key, String value | ...
     * @param event The Event of this object
     * @param strings The map
     */
    public MessageData(String event, String... strings){
        this.event = event;
        // With an odd count the last string has no partner and is ignored. For example,
        // ("a","1","b") stores only a=1.
        for(int i = 0; i < strings.length - 1; i += 2) {
            set(strings[i], strings[i + 1]);
        }
    }

    /**
     * Creates an empty Object
     */
    public MessageData() { }

    /**
     * Creates an String representation
     * @return String representation
     */
    @Override
    public String toString() {
        // Produces the same text that send() writes.
        return MessageParser.dataToString(this);
    }
}
