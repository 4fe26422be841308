package unnamed;

import javax.microedition.lcdui.Canvas;

// The canvas hands each key press here; it raises the MIDlet's flag for that key.
final public class Input {

    private GameMidlet midlet;

    public Input(GameMidlet midlet) {
        this.midlet = midlet;
    }

    final public void press(int keyCode, int gameAction) {
        switch (gameAction) {
            case Canvas.UP:
                midlet.keyUp = true;
                break;
            case Canvas.DOWN:
                midlet.keyDown = true;
                break;
            case Canvas.LEFT:
                midlet.keyLeft = true;
                break;
            case Canvas.RIGHT:
                midlet.keyRight = true;
                break;
            case Canvas.FIRE:
                midlet.keyFire = true;
                break;
        }
        // -7 is the right soft key.
        if (keyCode == -7) {
            midlet.keyBack = true;
        }
    }

    final public void clear() {
        midlet.keyUp = midlet.keyDown = midlet.keyLeft = midlet.keyRight = midlet.keyFire = midlet.keyBack = false;
    }
}
