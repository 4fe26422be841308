/*
 * Runs the chess screen of a turn-based game whose moves travel as state records. update reads the
 * midlet's key flags and moves a cursor over an 8×8 byte board. It marks the squares the chosen
 * piece can reach and sends the picked move as an action, and paint draws the board, status line
 * and dialogs for the current mode. The board is never changed by a local move: readState replaces
 * the whole board, the last move and whose turn it is from each incoming record, and writeState
 * encodes the outgoing action. loadBoardState sets up a game from a start record, including the
 * local color, and mode picks between play (0), game over (1) and promotion choice (2).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All board logic indexes board[y][x], with x the column a–h from the left and y the row from the
 * top, so row 0 is drawn with the label 8.
 */
final public class ChessScreen extends BaseScreen {

    private static String title = "chess";
    /**
     * Localized texts loaded once for the class; indices 0 to 8 give the caption, the color notice
     * and the move notices.
     */
    private static String[] texts;

    public static String pakPath;
    /**
     * Pixel width and height of one square; every drawing position is centred on a 128 by 160
     * screen from it.
     */
    public byte cellSize = 11;
    /**
     * 0 = playing, 1 = game over dialog, 2 = choosing a promotion piece; update and paint both
     * switch on it.
     */
    public byte mode = 0;
    // low nibble: piece type (10 = empty square), bit 4: black piece, bit 7: reachable-square mark
    private byte[][] board = new byte[8][8];
    private byte cursorX = 0;
    private byte cursorY = 0;
    /**
     * Type code of the selected piece, or 10 (the empty code) when nothing is selected; drawBoard
     * outlines selectedX/selectedY only when it is not 10.
     */
    private byte selectedPiece = 10;
    private byte selectedX = 0;
    private byte selectedY = 0;
    /**
     * Squares of the last move, taken from state; -1 means none, so no square gets the last-move
     * image and isEnPassant cannot match.
     */
    private byte lastFromX = -1;
    private byte lastFromY = -1;
    private byte lastToX = -1;
    private byte lastToY = -1;
    /**
     * Only read by reset, where a value of 1 makes turnSide 0 and the screen wait.
     */
    private byte playerSide = 1;
    private byte turnSide = 1;
    /**
     * True while the other side is to move; in play mode update then ignores every board key.
     */
    private boolean waiting = false;
    /**
     * Local player's color as the value of bit 4 of its pieces, so 0 or 16; isEnemy compares bit 4
     * directly against it.
     */
    private byte color = 0;
    /**
     * Slot in images for each pak entry in order; a negative entry would skip that pak entry. Slot
     * 14 holds the last-move square image.
     */
    private int[] imageIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    private Image[] images = new Image[imageIndices.length];
    /**
     * Piece codes offered on promotion, shown left to right in this order.
     */
    public byte[] promotionPieces = new byte[]{1, 2, 3, 4};
    public int promotionIndex = 0;

    static {
        // Runs once when the class loads, before any screen is built.
        texts = GameMidlet.loadTexts(GameMidlet.rootPath + GameMidlet.language, "GameText");
        pakPath = "/128/game.pak";
    }

    public ChessScreen(GameMidlet midlet) {
        this.midlet = midlet;
        loadGameImages();
        reset();
    }

    /**
     * Handles one frame of input; each handled key flag is cleared so one press acts only once.
     */
    final public void update() {
        switch (mode) {
            case 0: {
                if (!waiting) {
                    // Arrow moves are clamped to columns and rows 0 to 7.
                    if (midlet.keyDown && cursorY < 7) {
                        midlet.keyDown = false;
                        cursorY++;
                    }
                    if (midlet.keyUp && cursorY > 0) {
                        midlet.keyUp = false;
                        cursorY--;
                    }
                    if (midlet.keyRight && cursorX < 7) {
                        midlet.keyRight = false;
                        cursorX++;
                    }
                    if (midlet.keyLeft && cursorX > 0) {
                        midlet.keyLeft = false;
                        cursorX--;
                    }
                    if (midlet.keyFire) {
                        midlet.keyFire = false;
                        // A target square counts only after a piece is selected, and it must carry
                        // the reach mark set by addPieceMoves; otherwise a notice is shown and the
                        // selection stays.
                        if (isEmpty(cursorX, cursorY) || isEnemy(cursorX, cursorY)) {
                            if (selectedPiece != 10) {
                                if (isMarked(cursorX, cursorY)) {
                                    midlet.input.clear();
                                    midlet.input.press(48, -1);
                                    // writeState encodes action 0 as the selected square followed
                                    // by the cursor square; the board changes only when readState
                                    // brings the new position.
                                    sendAction((byte) 0);
                                } else {
                                    midlet.notifier.show(texts[4]);
                                }
                            }
                        } else {
                            // Fire on an own piece: its reach is recomputed, and it becomes the
                            // selection only if it has at least one target. Marks from an earlier
                            // selection are cleared either way.
                            if (addPieceMoves(cursorX, cursorY)) {
                                selectedPiece = pieceAt(cursorX, cursorY);
                                selectedX = cursorX;
                                selectedY = cursorY;
                            }
                        }
                    }
                }
                break;
            }
            case 1: {
                // Back or fire leaves the finished game; the return skips the rest of the frame.
                if (midlet.keyBack || midlet.keyFire) {
                    midlet.keyFire = midlet.keyBack = false;
                    midlet.goBack();
                }
                return;
            }
            case 2: {
                // The promotion choice is clamped to the indices of promotionPieces.
                if (midlet.keyRight && promotionIndex < promotionPieces.length - 1) {
                    midlet.keyRight = false;
                    promotionIndex++;
                }
                if (midlet.keyLeft && promotionIndex > 0) {
                    midlet.keyLeft = false;
                    promotionIndex--;
                }
                if (midlet.keyFire) {
                    midlet.keyFire = false;
                    // Action 2 also carries promotionPieces[promotionIndex], and the screen
                    // returns to play mode at once.
                    sendAction((byte) 2);
                    mode = 0;
                }
                break;
            }
        }
    }

    final public void paint(Graphics graphics) {
        switch (mode) {
            case 0:
            case 2: {
                drawBoard(graphics);
                drawBanner(graphics, 0);
                // Status line: while waiting it shows strings[151] followed by the current message
                // text, or strings[153] when that message's count is 0; otherwise it shows
                // strings[152].
                TextRenderer.draw(waiting ? GameMidlet.strings[151] + (currentMessage().count > 0 ? currentMessage().text : GameMidlet.strings[153]) : GameMidlet.strings[152],
                        64, 0, Graphics.HCENTER);
                // The promotion strip is drawn last so it covers the board.
                if (mode == 2) {
                    drawPromotionChoices(graphics);
                }
                break;
            }
            case 1: {
                drawBanner(graphics, 0);
                TextRenderer.draw(GameMidlet.strings[83], 64,
                        0, Graphics.HCENTER);
                // In game over the board is drawn after the title, and the dialog goes over both.
                drawBoard(graphics);
                midlet.drawDialog(graphics, "", GameMidlet.strings[122]);
                break;
            }
        }
    }

    /**
     * Loads a fixed built-in position and forgets the last move.
     */
    private void resetBoard() {
        board = new byte[][]{{10, 16, 18, 10, 10, 10, 10, 10}, {19, 17, 10, 10, 10, 10, 3, 21}, {10, 10, 1, 10, 19, 10, 21, 18}, {4, 10, 10, 5, 10, 10, 10, 10}, {10, 4, 10, 10, 10, 2, 10, 10}, {2, 20, 5, 10, 10, 5, 10, 10}, {10, 5, 20, 10, 10, 10, 10, 21}, {10, 10, 10, 10, 10, 10, 10, 0}};
        lastToX = lastToY = lastFromY = lastFromX = -1;
    }

    /**
     * Marks every square the piece at (x, y) can move to and tells whether any exists. Dispatch
     * uses only the low nibble: 0 king, 1 queen, 2 rook, 3 bishop, 4 knight, 5 pawn. Any other
     * code, such as 10 for empty, marks nothing and returns false.
     */
    private boolean addPieceMoves(byte x, byte y) {
        // Old marks go first, or squares from a previous selection would still pass isMarked.
        clearMarks();
        boolean canMove = false;
        switch (board[y][x] & 15) {
            case 0: {
                canMove = addKingMoves(x, y);
                break;
            }
            case 1: {
                canMove = addQueenMoves(x, y);
                break;
            }
            case 2: {
                canMove = addRookMoves(x, y);
                break;
            }
            case 3: {
                canMove = addBishopMoves(x, y);
                break;
            }
            case 4: {
                canMove = addKnightMoves(x, y);
                break;
            }
            case 5: {
                canMove = addPawnMoves(x, y);
                break;
            }
        }
        return canMove;
    }

    /**
     * Clears bit 7 on all 64 squares; the compound assignment narrows the int result back to byte.
     */
    private void clearMarks() {
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                board[j][i] &= ~0x80;
            }
        }
    }

    /**
     * Both calls run before the test so that both the straight and the diagonal rays get marked.
     * Joining them with a short-circuit || would skip the bishop rays whenever the rook part found
     * a square.
     */
    private boolean addQueenMoves(byte x, byte y) {
        boolean canMoveAsRook = addRookMoves(x, y);
        boolean canMoveAsBishop = addBishopMoves(x, y);
        if (!canMoveAsRook && !canMoveAsBishop) {
            return false;
        }
        return true;
    }

    private boolean addKnightMoves(byte x, byte y) {
        boolean canMove = false;
        byte[] offsetX = {1, 2, 2, 1, -1, -2, -2, -1};
        byte[] offsetY = {2, 1, -1, -2, -2, -1, 1, 2};
        for (int i = 0; i < 8; i++) {
            // Bounds are checked first so isEmpty never indexes outside the board.
            if (y + offsetY[i] >= 0 && y + offsetY[i] < 8 && x + offsetX[i] >= 0 && x + offsetX[i] < 8) {
                if (isEmpty(x + offsetX[i], y + offsetY[i]) || isEnemy(x + offsetX[i], y + offsetY[i])) {
                    markSquare(x + offsetX[i], y + offsetY[i]);
                    canMove = true;
                }
            }
        }
        return canMove;
    }

    private boolean addKingMoves(byte x, byte y) {
        boolean canMove = false;
        byte[] offsetX = {1, 1, 1, 0, -1, -1, -1, 0};
        byte[] offsetY = {1, 0, -1, -1, -1, 0, 1, 1};
        for (int i = 0; i < 8; i++) {
            if (y + offsetY[i] >= 0 && y + offsetY[i] < 8 && x + offsetX[i] >= 0 && x + offsetX[i] < 8) {
                if (isEmpty(x + offsetX[i], y + offsetY[i]) || isEnemy(x + offsetX[i], y + offsetY[i])) {
                    markSquare(x + offsetX[i], y + offsetY[i]);
                    canMove = true;
                }
            }
        }
        // Castling targets: the king must stand on e1 for color 0 or on e8 otherwise, the squares
        // between it and the rook must be empty, and that corner must hold a rook of its own
        // color. Only emptiness and the rook's code are tested here.
        if (color == 0) {
            if (x == 4 && y == 7) {
                if (isEmpty(1, 7) && isEmpty(2, 7) && isEmpty(3, 7)) {
                    // The mask 31 keeps bit 4, so only a rook with bit 4 clear matches 2, and only
                    // one with bit 4 set matches 18 below.
                    if ((board[7][0] & 31) == 2) {
                        // The king's target is c1 here and g1 in the kingside test.
                        markSquare(2, 7);
                        canMove = true;
                    }
                }
                if (isEmpty(5, 7) && isEmpty(6, 7)) {
                    if ((board[7][7] & 31) == 2) {
                        markSquare(6, 7);
                        canMove = true;
                    }
                }
            }
        } else {
            if (x == 4 && y == 0) {
                if (isEmpty(1, 0) && isEmpty(2, 0) && isEmpty(3, 0)) {
                    if ((board[0][0] & 31) == 18) {
                        markSquare(2, 0);
                        canMove = true;
                    }
                }
                if (isEmpty(5, 0) && isEmpty(6, 0)) {
                    if ((board[0][7] & 31) == 18) {
                        markSquare(6, 0);
                        canMove = true;
                    }
                }
            }
        }
        return canMove;
    }

    /**
     * Walks the four straight rays outward. Each ray marks empty and enemy squares and stops at
     * the first occupied square, so an enemy is marked as a capture and an own piece only blocks.
     */
    private boolean addRookMoves(byte x, byte y) {
        boolean canMove = false;
        for (int i = 1; y + i < 8; i++) {
            if (isEmpty(x, y + i) || isEnemy(x, y + i)) {
                markSquare(x, y + i);
                canMove = true;
            }
            if (!isEmpty(x, y + i)) {
                break;
            }
        }
        for (int i = 1; y - i >= 0; i++) {
            if (isEmpty(x, y - i) || isEnemy(x, y - i)) {
                markSquare(x, y - i);
                canMove = true;
            }
            if (!isEmpty(x, y - i)) {
                break;
            }
        }
        for (int i = 1; x + i < 8; i++) {
            if (isEmpty(x + i, y) || isEnemy(x + i, y)) {
                markSquare(x + i, y);
                canMove = true;
            }
            if (!isEmpty(x + i, y)) {
                break;
            }
        }
        for (int i = 1; x - i >= 0; i++) {
            if (isEmpty(x - i, y) || isEnemy(x - i, y)) {
                markSquare(x - i, y);
                canMove = true;
            }
            if (!isEmpty(x - i, y)) {
                break;
            }
        }
        return canMove;
    }

    /**
     * Pawns with bit 4 clear advance toward row 0 (up the screen) and start on row 6; those with
     * bit 4 set advance toward row 7 and start on row 1. A pawn facing the board edge gets no
     * marks.
     */
    private boolean addPawnMoves(byte x, byte y) {
        boolean canMove = false;
        if ((board[y][x] & 16) == 0) {
            if (y - 1 >= 0) {
                if (isEmpty(x, y - 1)) {
                    markSquare(x, y - 1);
                    canMove = true;
                    // The two-square step sits inside the one-square test, so it also needs the
                    // first square empty; canMove is already true at that point.
                    if (y == 6 && isEmpty(x, y - 2)) {
                        markSquare(x, y - 2);
                    }
                }
                if (x - 1 >= 0) {
                    // A diagonal square counts if it holds an enemy, or if it is empty but
                    // isEnPassant matches.
                    if (isEnemy(x - 1, y - 1) || isEnPassant(x, y, x - 1, y - 1)) {
                        markSquare(x - 1, y - 1);
                        canMove = true;
                    }
                }
                if (x + 1 < 8) {
                    if (isEnemy(x + 1, y - 1) || isEnPassant(x, y, x + 1, y - 1)) {
                        markSquare(x + 1, y - 1);
                        canMove = true;
                    }
                }
            }
        } else {
            // Same steps as the branch above, mirrored for pawns with bit 4 set.
            if (y + 1 < 8) {
                if (isEmpty(x, y + 1)) {
                    markSquare(x, y + 1);
                    canMove = true;
                    if (y == 1 && isEmpty(x, y + 2)) {
                        markSquare(x, y + 2);
                    }
                }
                if (x - 1 >= 0) {
                    if (isEnemy(x - 1, y + 1) || isEnPassant(x, y, x - 1, y + 1)) {
                        markSquare(x - 1, y + 1);
                        canMove = true;
                    }
                }
                if (x + 1 < 8) {
                    if (isEnemy(x + 1, y + 1) || isEnPassant(x, y, x + 1, y + 1)) {
                        markSquare(x + 1, y + 1);
                        canMove = true;
                    }
                }
            }
        }
        return canMove;
    }

    // An empty diagonal square is a pawn's target only en passant: the last move was an enemy
    // pawn's two-square step over it to the square beside this pawn.
    private boolean isEnPassant(int x, int y, int toX, int toY) {
        // Example: a pawn at (4,3) looking at (3,2) needs lastFromX = lastToX = 3, lastToY = 3 and
        // lastFromY = 2*2-3 = 1, which is a move from (3,1) to (3,3) with a pawn code on (3,3).
        // pieceAt ignores bit 4, so the color of that pawn is not tested.
        return lastFromX == toX && lastToX == toX && lastToY == y && lastFromY == 2 * toY - y && pieceAt(toX, y) == 5;
    }

    /**
     * Uses the same ray rule as addRookMoves along the four diagonals; each loop stops at the
     * board edge on either axis.
     */
    private boolean addBishopMoves(byte x, byte y) {
        boolean canMove = false;
        for (int i = 1; y + i < 8 && x + i < 8; i++) {
            if (isEmpty(x + i, y + i) || isEnemy(x + i, y + i)) {
                markSquare(x + i, y + i);
                canMove = true;
            }
            if (!isEmpty(x + i, y + i)) {
                break;
            }
        }
        for (int i = 1; y + i < 8 && x - i >= 0; i++) {
            if (isEmpty(x - i, y + i) || isEnemy(x - i, y + i)) {
                markSquare(x - i, y + i);
                canMove = true;
            }
            if (!isEmpty(x - i, y + i)) {
                break;
            }
        }
        for (int i = 1; y - i >= 0 && x + i < 8; i++) {
            if (isEmpty(x + i, y - i) || isEnemy(x + i, y - i)) {
                markSquare(x + i, y - i);
                canMove = true;
            }
            if (!isEmpty(x + i, y - i)) {
                break;
            }
        }
        for (int i = 1; y - i >= 0 && x - i >= 0; i++) {
            if (isEmpty(x - i, y - i) || isEnemy(x - i, y - i)) {
                markSquare(x - i, y - i);
                canMove = true;
            }
            if (!isEmpty(x - i, y - i)) {
                break;
            }
        }
        return canMove;
    }

    /**
     * Only the low nibble is compared, so neither a reach mark nor bit 4 hides an empty square.
     */
    private boolean isEmpty(int x, int y) {
        if ((board[y][x] & 15) == 10) {
            return true;
        }
        return false;
    }

    /**
     * The byte is sign-extended to int, so a set bit 7 gives 0xFFFFFF80 after the mask, which
     * equals -128; a clear bit 7 gives 0.
     */
    private boolean isMarked(int x, int y) {
        if ((board[y][x] & -128) == -128) {
            return true;
        }
        return false;
    }

    /**
     * OR with -128 sets bit 7, and the result is narrowed back to byte with the piece bits
     * unchanged.
     */
    private void markSquare(int x, int y) {
        board[y][x] |= -128;
    }

    /**
     * A square is an enemy when its bit 4 differs from color and it is not empty; with color 16,
     * (board & 16) is 0 for the other side's pieces.
     */
    private boolean isEnemy(int x, int y) {
        if ((board[y][x] & 16) != color) {
            if (!isEmpty(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops bit 4 and bit 7, so both colors give the same code.
     */
    private byte pieceAt(int x, int y) {
        return (byte) (board[y][x] & 15);
    }

    /**
     * Draws the frame, file letters above the board and rank numbers to its left, then the
     * squares. For each square it then draws the last-move image, the piece, and the cursor or
     * selection outline, in that order, so each layer covers the one before.
     */
    private void drawBoard(Graphics graphics) {
        // With cellSize 11 the board is 88 pixels square, so left = (128 - 88) / 2 = 20 and top =
        // (160 - 88) / 2 = 36.
        int top = (160 - 8 * cellSize) / 2;
        int left = (128 - 8 * cellSize) / 2;
        graphics.setColor(0xf98a42);
        graphics.drawRect(left - 2, top - 2, 8 * cellSize + 3, 8 * cellSize + 3);
        graphics.setColor(0xc95c1a);
        graphics.drawRect(left - 1, top - 1, 8 * cellSize + 1, 8 * cellSize + 1);
        char[] letters = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h'};
        for (int i = 0; i < 8; i++) {
            TextRenderer.draw("" + letters[i], left + cellSize / 2, top - TextRenderer.getHeight() - 2, Graphics.HCENTER);
            left += cellSize;
        }
        // left and top were advanced by the label loops, so each is recomputed before the next
        // pass.
        left = (128 - 8 * cellSize) / 2;
        for (int i = 0; i < 8; i++) {
            TextRenderer.draw("" + (8 - i), left - 2 - TextRenderer.getHeight() / 2,
                    top + (cellSize - TextRenderer.getHeight()) / 2, Graphics.HCENTER);
            top += cellSize;
        }
        top = (160 - 8 * cellSize) / 2;
        left = (128 - 8 * cellSize) / 2;
        int rx = left, ry = top;
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                // An even (i + j) gives the lighter colour, so square (0,0) is light.
                graphics.setColor((i + j) % 2 == 0 ? 0xf98a42 : 0xc95c1a);
                graphics.fillRect(rx, ry, cellSize, cellSize);
                rx += cellSize;
            }
            ry += cellSize;
            rx = left;
        }
        byte piece;
        int pieceImage;
        boolean cursorOnSquare;
        rx = left;
        ry = top;
        for (int j = 0; j < 8; j++) {
            rx = left;
            for (int i = 0; i < 8; i++) {
                cursorOnSquare = (cursorY == j && cursorX == i);
                if ((lastFromY == j && lastFromX == i) || (lastToY == j && lastToX == i)) {
                    graphics.drawImage(images[14], rx, ry, 0);
                }
                // The mask 31 drops the reach mark so marked squares still map to their piece;
                // codes with no case, such as the empty code 10, draw no piece.
                piece = (byte) (board[j][i] & 31);
                pieceImage = -1;
                switch (piece) {
                    case 1:
                        pieceImage = 11;
                        break;
                    case 2:
                        pieceImage = 12;
                        break;
                    case 3:
                        pieceImage = 7;
                        break;
                    case 4:
                        pieceImage = 9;
                        break;
                    case 5:
                        pieceImage = 10;
                        break;
                    case 17:
                        pieceImage = 5;
                        break;
                    case 18:
                        pieceImage = 6;
                        break;
                    case 19:
                        pieceImage = 1;
                        break;
                    case 20:
                        pieceImage = 3;
                        break;
                    case 21:
                        pieceImage = 4;
                        break;
                    case 16:
                        pieceImage = 2;
                        break;
                    case 0:
                        pieceImage = 8;
                        break;
                }
                if (pieceImage != -1) {
                    // The image is centred in the cell.
                    graphics.drawImage(images[pieceImage], rx + cellSize / 2, ry + (cellSize - images[pieceImage].getHeight()) / 2,
                            Graphics.HCENTER | Graphics.TOP);
                }
                // The selected square stays outlined while the cursor moves elsewhere.
                if (cursorOnSquare || (selectedX == i && selectedY == j && selectedPiece != 10)) {
                    GameMidlet.drawHighlight(graphics, 0xffffff, rx - 1, ry - 1, cellSize + 1, cellSize + 1);
                }
                rx += cellSize;
            }
            ry += cellSize;
            rx = left;
        }
    }

    /**
     * Draws one row of promotionPieces.length cells centred on the screen; with 4 pieces and
     * cellSize 11 the row is 44 wide, so x = (128 - 44) / 2 = 42 and y = (160 - 11) / 2 = 74.
     */
    private void drawPromotionChoices(Graphics graphics) {
        int y = (160 - cellSize) / 2;
        int x = (128 - promotionPieces.length * cellSize) / 2;
        graphics.setColor(0xc95c1a);
        graphics.fillRect(x - 3, y - 3, promotionPieces.length * cellSize + 5, cellSize + 5);
        graphics.setColor(0xf98a42);
        graphics.drawRect(x - 2, y - 2, promotionPieces.length * cellSize + 3, cellSize + 3);
        x = (128 - promotionPieces.length * cellSize) / 2;
        for (int i = 0; i < promotionPieces.length; i++) {
            int image = -1;
            switch (promotionPieces[i] & 15) {
                case 1:
                    // The same piece code maps to a different image for color 0 and color 16,
                    // matching the image table in drawBoard.
                    image = color == 0 ? 11 : 5;
                    break;
                case 2:
                    image = color == 0 ? 12 : 6;
                    break;
                case 3:
                    image = color == 0 ? 7 : 1;
                    break;
                case 4:
                    image = color == 0 ? 9 : 3;
                    break;
                case 5:
                    image = color == 0 ? 10 : 4;
                    break;
            }
            if (image != -1) {
                // The image sits 2 pixels above the cell's bottom edge.
                graphics.drawImage(images[image], x + cellSize / 2, y + cellSize - 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // The current choice gets a white outline inside its cell.
            if (promotionIndex == i) {
                graphics.setColor(0xffffff);
                graphics.drawRect(x, y, cellSize - 1, cellSize - 1);
            }
            x += cellSize;
        }
    }

    /**
     * Draws the midlet's banner image at the top; paint then writes the status or title line over
     * it at y 0.
     */
    private void drawBanner(Graphics graphics, int offsetY) {
        int width = midlet.images[14].getWidth();
        int height = midlet.images[14].getHeight();
        GameMidlet.drawRegion(graphics, midlet.images[14], 0, offsetY, 128, height, 0, width, 0, 0);
    }

    /**
     * Sets the built-in board, puts the cursor on e1 and works out the turn from playerSide; with
     * playerSide 1, turnSide becomes 0 and waiting becomes true.
     */
    private void reset() {
        resetBoard();
        cursorX = 4;
        cursorY = 7;
        turnSide = playerSide == 0 ? (byte) 1 : 0;
        waiting = (turnSide == 0);
        mode = 0;
    }

    /**
     * Starts over on the same screen: it clears time, messages and queue, then, unlike reset, lets
     * the local side move first.
     */
    final public void restart ()
    {
        reset();
        time = 0;
        messages.removeAllElements();
        queue.removeAllElements();
        turnSide = 1;
        waiting = false;
    }
    /**
     * Encodes the pending action at offset and returns the byte count: 5 for type 0 (type,
     * selected x and y, cursor x and y), 6 for type 2 with the promotion code added, 1 for any
     * other type.
     */
    final public int writeState(byte[] output, int offset) {
        int position = offset;
        output[offset] = stateType;
        offset += 1;
        switch (stateType) {
            case 0: {
                output[offset++] = selectedX;
                output[offset++] = selectedY;
                output[offset++] = cursorX;
                output[offset++] = cursorY;
                break;
            }
            case 2: {
                output[offset++] = selectedX;
                output[offset++] = selectedY;
                output[offset++] = cursorX;
                output[offset++] = cursorY;
                output[offset++] = promotionPieces[promotionIndex];
                break;
            }
        }
        return offset - position;
    }

    /**
     * Decodes an incoming state record and returns the bytes consumed: type 0 takes 1 + 4 + 4 + 64
     * + 1 + 4 = 78 bytes, and type 1 only its type byte.
     */
    final public int readState(byte[] input, int offset) {
        int pos = offset, side = 0;
        stateType = input[offset];
        offset += 1;
        switch (stateType) {
            case 0: {
                // The four bytes after the type are skipped unread.
                offset += 4;
                lastFromX = input[offset++];
                lastFromY = input[offset++];
                lastToX = input[offset++];
                lastToY = input[offset++];
                // Each row is copied whole, replacing every square along with its reach mark, so
                // old marks vanish with the new position.
                for (int j = 0; j < board.length; j++) {
                    System.arraycopy(input, offset, board[j], 0, board[j].length);
                    offset += board[j].length;
                }
                byte messageType = input[offset++];
                side = GameMidlet.readInt(input, offset);
                offset += 4;
                // It is the local player's turn only when the record's side id equals player.id;
                // otherwise the selection and marks are dropped so nothing stale is shown.
                waiting = (side != player.id);
                if (waiting) {
                    selectedPiece = 10;
                    clearMarks();
                }
                // Notices 1 and 3 appear only to the side about to move, and type 3 also opens the
                // promotion choice for that side.
                switch (messageType) {
                    case 1: {
                        if (!waiting) {
                            midlet.notifier.show(texts[5]);
                        }
                        break;
                    }
                    case 2: {
                        midlet.notifier.show(texts[6]);
                        break;
                    }
                    case 3: {
                        if (!waiting) {
                            midlet.notifier.show(texts[7]);
                            mode = 2;
                        }
                        break;
                    }
                    case 4: {
                        midlet.notifier.show(texts[8]);
                        break;
                    }
                }
                // Screen 4 is shown after every type 0 record, whatever the message type.
                midlet.showScreen(4);
                break;
            }
            case 1: {
                mode = 1;
                break;
            }
        }
        return offset - pos;
    }

    /**
     * Reads the pak entries in order, one per imageIndices slot. Any exception ends the loop and
     * leaves the later images null, but close still runs.
     */
    private void loadGameImages() {
        PakLoader.open(GameMidlet.rootPath + pakPath, 268634500);
        int i = 0;
        try {
            for (; i < imageIndices.length; i++) {
                if (imageIndices[i] < 0) {
                    PakLoader.skip(1, false);
                    continue;
                }
                byte[] buffer = PakLoader.readEntry();
                images[imageIndices[i]] = Image.createImage(buffer, 0, buffer.length);
            }
        } catch (Exception ex) {
            System.out.println("=>\t loadGameImages: " + ex);
        }
        PakLoader.close();
    }

    final public Image getLogo() {
        return images[0];
    }

    final public byte getScreenId() {
        return 8;
    }

    final public String getTitle() {
        return title;
    }

    /**
     * Sets up a game from a start record holding a 4-byte time, a header read by readHeader, 64
     * board bytes and a color byte. It returns 4 + the header length + 65.
     */
    final public int loadBoardState(byte[] input, int inputOffset) {
        int offset = inputOffset;

        time = GameMidlet.readInt(input, offset);
        offset += 4;

        offset += readHeader(input, offset);

        // reset runs before the board copy so its built-in position is replaced, and its turn
        // values are overridden just after.
        reset();

        // The side listed first in sides moves first, so turnSide is 1 when that side is the local
        // player.
        turnSide = sides[0] == player.id ? (byte) 1 : 0;
        waiting = (turnSide == 0);
        // A first message is added only when the list is empty, so loading again does not repeat
        // it.
        if (messages.size() == 0) {
            addMessage(new Message(GameMidlet.strings[27], player.name, 0, (byte) 8), true);
        }

        for (int j = 0; j < board.length; j++) {
            System.arraycopy(input, offset, board[j], 0, board[j].length);
            offset += board[j].length;
        }

        // color has to be 0 or 16 for isEnemy to tell the sides apart; the notice names it with
        // texts[2] for 0 and texts[3] otherwise.
        color = input[offset++];
        midlet.notifier.show(texts[1] + (color == 0 ? texts[2] : texts[3]));
        mode = 0;

        return offset - inputOffset;
    }

    final public String getCaption() {
        return texts[0];
    }
}
