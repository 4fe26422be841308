package unnamed;

import java.util.Vector;

final public class Notifier {

    // Texts wait here in order; the first is the one shown.
    Vector texts = new Vector();
    private long shownAt = 0;

    final public void show(String text) {
        texts.addElement(text);
    }

    // The first text stays up for 1.5 seconds from its first paint, then the next takes its
    // place. Returns null when there is nothing to show.
    final public String current() {
        long now = System.currentTimeMillis();
        if (shownAt > 0 && now - shownAt > 1500) {
            texts.removeElementAt(0);
            shownAt = 0;
        }
        if (texts.size() == 0) {
            return null;
        }
        if (shownAt == 0) {
            shownAt = now;
        }
        return (String) texts.elementAt(0);
    }
}
