/*
 * Drives the chess screen through the MIDlet's own loop, without a canvas, thread or network
 * connection. Packets are framed as the server sends them and handed in through the reader, and
 * key presses go through Input; each step then runs one tick, so receive, update and send happen
 * in their real order. Sent actions are collected in a byte stream set as the writer. Private
 * fields and the move-marking method of the screen are reached by reflection to check the board,
 * cursor, turn and marked squares.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ChessScreenTest {

    static final String OPENING = "rnbqkbnr/pppppppp/......../......../......../......../PPPPPPPP/RNBQKBNR";
    /**
     * Static because JUnit builds a new test instance for each test, so the emulator is started
     * only once for the class.
     */
    static boolean deviceReady;
    GameMidlet midlet;
    ChessScreen screen;
    ByteArrayOutputStream sent = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        if (!deviceReady) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
            deviceReady = true;
        }
        midlet = new GameMidlet();
        // load is called instead of startApp, so no canvas or loop thread exists and each test
        // calls tick itself.
        midlet.load();
        screen = (ChessScreen) midlet.screen;
        // send frames each queued action into this stream as a kind byte, a 4-byte length and the
        // action's bytes.
        midlet.writer = new DataOutputStream(sent);
    }

    // Board rows from rank 8 down, '/' between them: KQRBNP white, kqrbnp black, '.' empty.
    static byte[] board(String rows) {
        // Each character becomes one cell byte: its index in KQRBNP, with 16 added for black, or
        // 10 for empty; 'r' gives 2 | 16 = 18.
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        for (char c : rows.replace("/", "").toCharArray()) {
            int type = "KQRBNP".indexOf(Character.toUpperCase(c));
            cells.write(type < 0 ? 10 : Character.isLowerCase(c) ? type | 16 : type);
        }
        return cells.toByteArray();
    }

    // The start of a game for white (id 1) or black (id 2), white moving first.
    static byte[] start(String rows, int colour) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: time, then the header readHeader expects (player id, name length 1, "P", two
        // sides with ids 1 and 2), then 64 cells and the colour byte.
        out.writeInt(0);
        // Colour 0 gets id 1; any other colour gets id 2.
        out.writeInt(colour == 0 ? 1 : 2);
        out.writeByte(1);
        out.writeBytes("P");
        out.writeByte(2);
        out.writeInt(1);
        out.writeInt(2);
        out.write(board(rows));
        out.writeByte(colour);
        return bytes.toByteArray();
    }

    static byte[] state(String rows, int fromX, int fromY, int toX, int toY, int message, int side) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A leading 0 for the state's type, four zero bytes, then the last move's from and to
        // squares.
        out.write(new byte[] {0, 0, 0, 0, 0, (byte) fromX, (byte) fromY, (byte) toX, (byte) toY});
        out.write(board(rows));
        out.writeByte(message);
        out.writeInt(side);
        return bytes.toByteArray();
    }

    // Hands the packet to the MIDlet's link as the server frames it, and runs one tick of its loop.
    void receive(int kind, byte[] packet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(kind);
        out.writeInt(packet.length);
        out.write(packet);
        // A new reader for each packet; once it is drained, available() is 0 and the tick's
        // receive loop stops.
        midlet.reader = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        midlet.tick();
    }

    void press(int keyCode, int gameAction) {
        midlet.input.press(keyCode, gameAction);
        midlet.tick();
    }

    Object field(Object owner, String name) throws Exception {
        // getDeclaredField only finds fields declared on the runtime class itself, here
        // ChessScreen, not those inherited from BaseScreen.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void startOfGameLoadsBoardColourAndFirstMover() throws Exception {
        receive(0, start(OPENING, 0));
        byte[][] cells = (byte[][]) field(screen, "board");
        // Cells are indexed [row][column]: a8 holds the black rook (2 | 16), e1 the white king
        // (0), and e4 is empty (10).
        assertEquals(18, cells[0][0]);
        assertEquals(0, cells[7][4]);
        assertEquals(10, cells[4][4]);
        assertEquals(4, midlet.screenId);
        assertTrue(midlet.notifier.texts.contains("You play white"));
        assertEquals(false, field(screen, "waiting"));

        receive(0, start(OPENING, 16));
        assertTrue(midlet.notifier.texts.contains("You play black"));
        assertEquals(true, field(screen, "waiting"));
    }

    @Test
    public void arrowsMoveTheCursorWithinTheBoard() throws Exception {
        receive(0, start(OPENING, 0));
        press(-3, Canvas.LEFT);
        press(-1, Canvas.UP);
        press(-2, Canvas.DOWN);
        press(-2, Canvas.DOWN);
        // The cursor starts on 4,7: left gives 3,7, up 3,6, down 3,7, and the second down is held
        // on the last row.
        assertEquals((byte) 3, field(screen, "cursorX"));
        assertEquals((byte) 7, field(screen, "cursorY"));
    }

    @Test
    public void fireOnAMarkedSquareSendsTheMoveAndElsewhereWarns() throws Exception {
        receive(0, start(OPENING, 0));
        press(-1, Canvas.UP);
        // One up from 4,7 selects the e2 pawn at 4,6; three more ups reach 4,3, beyond its
        // two-step reach, so nothing is sent.
        press(-5, Canvas.FIRE);
        for (int i = 0; i < 3; i++) {
            press(-1, Canvas.UP);
        }
        press(-5, Canvas.FIRE);
        assertTrue(midlet.notifier.texts.contains("Not a move there"));
        assertEquals(0, sent.size());

        press(-2, Canvas.DOWN);
        press(-5, Canvas.FIRE);
        // Kind 2 and length 5, then action type 0 with the move from 4,6 to 4,4, e2 to e4.
        assertArrayEquals(new byte[] {2, 0, 0, 0, 5, 0, 4, 6, 4, 4}, sent.toByteArray());
    }

    @Test
    public void laterStateMovesTheBoardAndTurn() throws Exception {
        receive(0, start(OPENING, 0));
        String moved = "rnbqkbnr/pppppppp/......../......../....P.../......../PPPP.PPP/RNBQKBNR";
        receive(1, state(moved, 4, 6, 4, 4, 1, 2));
        // The white pawn (type 5) is now on e4, and side id 2 is to move, so white waits.
        assertEquals(5, ((byte[][]) field(screen, "board"))[4][4]);
        assertEquals((byte) 4, field(screen, "lastToY"));
        assertEquals(true, field(screen, "waiting"));
        // Type 1 is shown only to the side about to move; type 2 to both.
        assertFalse(midlet.notifier.texts.contains("Check!"));
        receive(1, state(moved, 4, 6, 4, 4, 2, 2));
        assertTrue(midlet.notifier.texts.contains("Castling"));
    }

    @Test
    public void promotionPickerSendsTheChosenPiece() throws Exception {
        receive(0, start(OPENING, 0));
        // Message type 3 with this client (id 1) to move opens the promotion picker, mode 2.
        receive(1, state(OPENING, 0, 1, 0, 0, 3, 1));
        assertEquals(2, screen.mode);
        assertTrue(midlet.notifier.texts.contains("Choose a piece"));
        press(-4, Canvas.RIGHT);
        press(-5, Canvas.FIRE);
        byte[] action = sent.toByteArray();
        // Frame offset 5 is the action type, 2 for a promotion; offset 10 is the action's sixth
        // byte, the chosen type, 2 being a rook in KQRBNP order.
        assertEquals(2, action[5]);
        assertEquals(2, action[10]);
        assertEquals(0, screen.mode);
    }

    @Test
    public void gameOverShowsTheDialogAndFireGoesBack() throws Exception {
        receive(0, start(OPENING, 0));
        // A lone type byte of 1, as the server sends when a game ends.
        receive(1, new byte[] {1});
        assertEquals(1, screen.mode);
        // Painting between the state and the key press follows the loop's order of tick then
        // repaint.
        midlet.paint(Image.createImage(176, 176).getGraphics());
        press(-5, Canvas.FIRE);
        assertEquals(0, midlet.screenId);
    }

    @Test
    public void paintDrawsTheSquaresAndPieces() throws Exception {
        receive(0, start(OPENING, 0));
        // With no notices queued, paint draws no dialog over the board.
        midlet.notifier.texts.removeAllElements();
        Image image = Image.createImage(176, 176);
        midlet.paint(image.getGraphics());
        int[] pixel = new int[1];
        // a8 starts at x 20, y 36; a7 is the cell below, and the black rook fills a8's middle.
        image.getRGB(pixel, 0, 1, 20, 36, 1, 1);
        // a8 is a light square and a7 below it a dark one, so the two colours differ.
        assertEquals(0xf98a42, pixel[0] & 0xffffff);
        image.getRGB(pixel, 0, 1, 20, 47, 1, 1);
        assertEquals(0xc95c1a, pixel[0] & 0xffffff);
        image.getRGB(pixel, 0, 1, 25, 41, 1, 1);
        assertEquals(0x000000, pixel[0] & 0xffffff);
    }

    // Loads rows as the start of a game, then lists the marks of the piece at x, y.
    String marks(String rows, int colour, int x, int y) throws Exception {
        // Each call sends a new start packet, so the marks are made on the board given in rows.
        receive(0, start(rows, colour));
        return marks(x, y);
    }

    // Marks the moves of the piece at x, y and lists the marked squares in board order as "xy".
    String marks(int x, int y) throws Exception {
        Method addPieceMoves = ChessScreen.class.getDeclaredMethod("addPieceMoves", byte.class, byte.class);
        addPieceMoves.setAccessible(true);
        addPieceMoves.invoke(screen, (byte) x, (byte) y);
        byte[][] cells = (byte[][]) field(screen, "board");
        String marked = "";
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                // A marked cell holds a negative value.
                marked += cells[j][i] < 0 ? " " + i + j : "";
            }
        }
        return marked.trim();
    }

    @Test
    public void raysStopAtTheFirstPieceMarkingOnlyEnemies() throws Exception {
        String rows = "......../......../...p..../......../...Q.P../......../.p....../........";
        // From 3,4 the queen marks and stops at the black pawns on 3,2 and 1,6, stops short of its
        // own pawn on 5,4, and runs to the edge elsewhere.
        assertEquals("70 01 61 12 32 52 23 33 43 04 14 24 44 25 35 45 16 36 56 37 67", marks(rows, 0, 3, 4));
    }

    @Test
    public void knightAndKingStayOnTheBoard() throws Exception {
        String rows = "N......./......../......../......../......../......../......../.......K";
        // A knight in a corner has only two squares; a king in the opposite corner has three.
        assertEquals("21 12", marks(rows, 0, 0, 0));
        assertEquals("66 76 67", marks(rows, 0, 7, 7));
    }

    @Test
    public void pawnsStepTwoOnlyFromTheirStartingRowAndTakeOnlyEnemiesOrEnPassant() throws Exception {
        String rows = "......../...p..../......../......../......../..Pp..n./....P.P./........";
        // The pawn on 4,6 steps one or two and takes the black pawn on 3,5.
        assertEquals("44 35 45", marks(rows, 0, 4, 6));
        assertEquals("24", marks(rows, 0, 2, 5));
        // The knight on 6,5 blocks both the one-step and the two-step, and neither diagonal holds
        // an enemy.
        assertEquals("", marks(rows, 0, 6, 6));
        // A black pawn moves down the board even when this client plays white.
        assertEquals("32 33", marks(rows, 0, 3, 1));
        assertEquals("36 46", marks(rows, 16, 3, 5));
        // After black's d7-d5 beside it, the e5 pawn may also take on d6.
        rows = "......../......../......../...pP.../......../......../......../........";
        receive(0, start(rows, 0));
        receive(1, state(rows, 3, 1, 3, 3, 0, 1));
        // The e5 pawn at 4,3 steps to 4,2 and also takes on 3,2.
        assertEquals("32 42", marks(4, 3));
    }

    @Test
    public void kingMarksCastlingOnlyOverEmptySquares() throws Exception {
        assertEquals("36 46 56 27 37 57 67", marks("......../......../......../......../......../......../......../R...K..R", 0, 4, 7));
        // The knight on 1,7 leaves 2,7 unmarked, dropping queen-side castling.
        assertEquals("36 46 56 37 57 67", marks("......../......../......../......../......../......../......../RN..K..R", 0, 4, 7));
        // As black, the king on 4,0 castles to 2,0 and 6,0.
        assertEquals("20 30 50 60 31 41 51", marks("r...k..r/......../......../......../......../......../......../........", 16, 4, 0));
    }

    @Test
    public void brokenPakLeavesLaterImagesEmptyAndIsClosed() throws Exception {
        // pakPath is static, so it is restored in finally for the tests that follow.
        ChessScreen.pakPath = "/broken.pak";
        try {
            Image[] images = (Image[]) field(new ChessScreen(midlet), "images");
            assertNotNull(images[1]);
            assertNull(images[2]);
            // The pak yields the first two images and fails on the third; the screen is still
            // built and the shared stream is left closed.
            assertNull(PakLoader.stream);
        } finally {
            ChessScreen.pakPath = "/128/game.pak";
        }
    }
}
