package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A pak is the number given to open, then its entries in order, each a 4-byte length and that
 * many bytes. Nothing in it is encoded.
 */
final public class PakLoader {

    static DataInputStream stream;

    // Never throws: a pak that is missing or starts with another number is closed at once, so the
    // next readEntry fails inside the caller's try.
    public static void open(String path, int number) {
        try {
            stream = new DataInputStream(PakLoader.class.getResourceAsStream(path));
            if (stream.readInt() != number) {
                close();
            }
        } catch (Exception ex) {
            close();
        }
    }

    public static byte[] readEntry() throws IOException {
        byte[] entry = new byte[stream.readInt()];
        stream.readFully(entry);
        return entry;
    }

    // close ends the pak after the skipped entries.
    public static void skip(int count, boolean close) throws IOException {
        for (int i = 0; i < count; i++) {
            stream.skipBytes(stream.readInt());
        }
        if (close) {
            close();
        }
    }

    public static void close() {
        try {
            stream.close();
        } catch (Exception ex) {
        }
        stream = null;
    }
}
