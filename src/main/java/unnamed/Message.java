/*
 * Holds a message's text and count for the screen's message list.
 */
package unnamed;

final public class Message {

    public String text;
    public int count;

    public Message(String text, String author, int count, byte screenId) {
        this.text = text;
        this.count = count;
    }
}
