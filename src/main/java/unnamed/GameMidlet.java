package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final public class GameMidlet extends MIDlet implements Runnable {

    public static String rootPath = "";
    public static String language = "/en";
    public static String[] strings;

    // Raised by key presses through input; a screen lowers each flag it handles.
    public boolean keyUp, keyDown, keyLeft, keyRight, keyFire, keyBack;
    public Input input = new Input(this);
    public Notifier notifier = new Notifier();
    // 14 is the banner.
    public Image[] images = new Image[15];
    public BaseScreen screen;
    // 4 shows the game; any other id shows the game's logo and caption.
    int screenId = 0;
    private Canvas canvas;
    DataInputStream reader;
    DataOutputStream writer;

    public void startApp() {
        // startApp runs again after a pause, so everything is made once.
        if (screen != null) {
            return;
        }
        load();
        canvas = new Canvas() {
            protected void paint(Graphics graphics) {
                GameMidlet.this.paint(graphics);
            }

            protected void keyPressed(int keyCode) {
                input.press(keyCode, getGameAction(keyCode));
            }
        };
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    void load() {
        strings = loadTexts(rootPath + language, "strings");
        // The banner is the pak's entry after the game screen's 15 images.
        PakLoader.open(rootPath + ChessScreen.pakPath, 268634500);
        try {
            PakLoader.skip(15, false);
            byte[] buffer = PakLoader.readEntry();
            images[14] = Image.createImage(buffer, 0, buffer.length);
        } catch (Exception ex) {
            System.out.println("=>\t load: " + ex);
        }
        PakLoader.close();
        screen = new ChessScreen(this);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void run() {
        try {
            StreamConnection connection = (StreamConnection) Connector.open(getAppProperty("Game-Server"));
            reader = connection.openDataInputStream();
            writer = connection.openDataOutputStream();
        } catch (Exception ex) {
            System.out.println("=>\t connect: " + ex);
        }
        synchronized (this) {
            screen.restart();
        }
        while (true) {
            tick();
            canvas.repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
        }
    }

    // Packets, update and paint share the MIDlet's lock, so a screen never changes mid-paint.
    synchronized void tick() {
        receive();
        screen.update();
        send();
    }

    // A packet both ways is a kind byte, a 4-byte length and that many bytes. Only packets that
    // have begun to arrive are read, so the loop goes on while the server is quiet.
    private void receive() {
        try {
            while (reader != null && reader.available() > 0) {
                byte kind = reader.readByte();
                byte[] packet = new byte[reader.readInt()];
                reader.readFully(packet);
                handle(kind, packet);
            }
        } catch (Exception ex) {
            System.out.println("=>\t receive: " + ex);
            reader = null;
        }
    }

    // Kind 0 is the start of a game, kind 1 a later state.
    void handle(byte kind, byte[] packet) {
        if (kind == 0) {
            screen.loadBoardState(packet, 0);
            showScreen(4);
        } else {
            screen.readState(packet, 0);
        }
    }

    // Actions go out in the order sendAction queued them, as kind 2.
    private void send() {
        try {
            while (screen.queue.size() > 0) {
                byte[] action = (byte[]) screen.queue.elementAt(0);
                screen.queue.removeElementAt(0);
                writer.writeByte(2);
                writer.writeInt(action.length);
                writer.write(action);
                writer.flush();
            }
        } catch (Exception ex) {
            System.out.println("=>\t send: " + ex);
        }
    }

    final public synchronized void paint(Graphics graphics) {
        TextRenderer.graphics = graphics;
        graphics.setColor(0);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        if (screenId == 4) {
            screen.paint(graphics);
        } else {
            Image logo = screen.getLogo();
            graphics.drawImage(logo, 64, 30, Graphics.HCENTER | Graphics.TOP);
            TextRenderer.draw(screen.getCaption(), 64, 34 + logo.getHeight(), Graphics.HCENTER);
        }
        String notice = notifier.current();
        if (notice != null) {
            drawDialog(graphics, "", notice);
        }
    }

    final public void showScreen(int id) {
        screenId = id;
    }

    final public void goBack() {
        screenId = 0;
    }

    final public void drawDialog(Graphics graphics, String title, String text) {
        int height = 2 * TextRenderer.getHeight() + 8;
        int y = 80 - height / 2;
        graphics.setColor(0x202020);
        graphics.fillRect(4, y, 120, height);
        drawHighlight(graphics, 0xf98a42, 4, y, 120, height);
        TextRenderer.draw(title, 64, y + 4, Graphics.HCENTER);
        TextRenderer.draw(text, 64, y + 4 + TextRenderer.getHeight(), Graphics.HCENTER);
    }

    public static void drawHighlight(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    // Repeats the strip of image that starts at sourceX, sourceY and is sourceWidth wide across
    // width, so a narrow image fills the line.
    public static void drawRegion(Graphics graphics, Image image, int x, int y, int width, int height, int sourceX, int sourceWidth, int sourceY, int transform) {
        for (int i = 0; i < width; i += sourceWidth) {
            graphics.drawRegion(image, sourceX, sourceY, Math.min(sourceWidth, width - i), height, transform, x + i, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
    }

    // The resource path/name holds one UTF-8 text a line.
    public static String[] loadTexts(String path, String name) {
        Vector lines = new Vector();
        try {
            InputStream stream = GameMidlet.class.getResourceAsStream(path + "/" + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = stream.read()) != -1) {
                bytes.write(b);
            }
            stream.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0, end;
            while ((end = text.indexOf('\n', start)) != -1) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
        } catch (Exception ex) {
            System.out.println("=>\t loadTexts: " + ex);
        }
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        return texts;
    }
}
