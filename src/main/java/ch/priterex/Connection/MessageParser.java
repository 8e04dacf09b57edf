package ch.priterex.Connection;

/**
 * Converts a MessageData to the wire format of ch.priterex.MessageData.MessageParser and back.
 * The event travels under the "event" key.
 */
public class MessageParser {
    private static final ch.priterex.MessageData.MessageParser parser = new ch.priterex.MessageData.MessageParser();

    /**
     * Creates the wire text of a MessageData
     * @param data The MessageData
     * @return The text
     */
    public static String dataToString(MessageData data) {
        ch.priterex.MessageData.MessageData message = new ch.priterex.MessageData.MessageData();
        message.data.putAll(data.getData());
        message.set("event", data.getEvent());
        return parser.parse(message);
    }

    /**
     * Reads a MessageData from its wire text
     * @param string The text
     * @return The MessageData
     */
    public static MessageData parse(String string) {
        MessageData data = new MessageData();
        data.getData().putAll(parser.parse(string).data);
        return data.setEvent(data.getData().remove("event"));
    }
}
