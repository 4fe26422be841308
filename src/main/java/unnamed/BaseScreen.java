package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {

    public GameMidlet midlet;
    public int time;
    public Vector messages = new Vector();
    // Actions made by sendAction, sent to the server in order by the MIDlet's loop.
    public Vector queue = new Vector();
    public byte stateType;
    public Player player = new Player();
    // The players' ids in move order.
    public int[] sides;

    public abstract void update();

    public abstract void paint(Graphics graphics);

    public abstract void restart();

    public abstract int writeState(byte[] output, int offset);

    public abstract int readState(byte[] input, int offset);

    public abstract int loadBoardState(byte[] input, int offset);

    public abstract Image getLogo();

    public abstract String getTitle();

    public abstract String getCaption();

    public abstract byte getScreenId();

    final public void sendAction(byte type) {
        stateType = type;
        // 6 bytes hold the longest action that writeState makes.
        byte[] buffer = new byte[6];
        byte[] action = new byte[writeState(buffer, 0)];
        System.arraycopy(buffer, 0, action, 0, action.length);
        queue.addElement(action);
    }

    /**
     * Layout is the player's 4-byte id, a name length byte and the name, a side count byte and
     * each side's 4-byte id. Returns the header's length.
     */
    final public int readHeader(byte[] input, int offset) {
        int position = offset;
        player.id = GameMidlet.readInt(input, offset);
        offset += 4;
        int length = input[offset++];
        player.name = new String(input, offset, length);
        offset += length;
        sides = new int[input[offset++]];
        for (int i = 0; i < sides.length; i++) {
            sides[i] = GameMidlet.readInt(input, offset);
            offset += 4;
        }
        return offset - position;
    }

    // notify also puts the message's text on the notifier.
    final public void addMessage(Message message, boolean notify) {
        messages.addElement(message);
        if (notify) {
            midlet.notifier.show(message.text);
        }
    }

    // An empty message stands in when there is none, so the status line can always be drawn.
    final public Message currentMessage() {
        if (messages.size() == 0) {
            return new Message("", "", 0, (byte) 0);
        }
        return (Message) messages.lastElement();
    }
}
