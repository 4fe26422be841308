package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class TextRenderer {

    // Set by the MIDlet before each paint, so screens draw text without handing the Graphics on.
    public static Graphics graphics;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // HCENTER centres the text on x; any other anchor starts it at x.
    public static void draw(String text, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, (anchor == Graphics.HCENTER ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
    }

    public static int getHeight() {
        return font.getHeight();
    }
}
