// Stand-in for the game's server, which is not rebuilt here. It pairs clients two by two on
// localhost and carries their moves between them; it checks none of the rules of chess.
// Start: java stubs/GameServer.java PORT
import java.io.*;
import java.net.*;

public class GameServer {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        for (int id = 1; ; id += 2) {
            Socket white = server.accept();
            new Game(white, id, server.accept(), id + 1).start();
        }
    }

    static class Game {
        final Socket[] sockets;
        final int[] ids;
        final byte[] board = new byte[64];
        int turn = 0;
        boolean over = false;

        Game(Socket white, int whiteId, Socket black, int blackId) {
            sockets = new Socket[] {white, black};
            ids = new int[] {whiteId, blackId};
            // Row 0 is rank 8: black's pieces, then its pawns; bit 4 marks black, 10 is empty.
            byte[] back = {2, 4, 3, 1, 0, 3, 4, 2};
            for (int x = 0; x < 8; x++) {
                board[x] = (byte) (back[x] | 16);
                board[8 + x] = 21;
                for (int y = 2; y < 6; y++) {
                    board[8 * y + x] = 10;
                }
                board[48 + x] = 5;
                board[56 + x] = back[x];
            }
        }

        // Each client gets the start of the game: time, its header, the board and its colour.
        void start() throws IOException {
            for (int i = 0; i < 2; i++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(0);
                out.writeInt(ids[i]);
                String name = "Player " + ids[i];
                out.writeByte(name.length());
                out.writeBytes(name);
                out.writeByte(2);
                out.writeInt(ids[0]);
                out.writeInt(ids[1]);
                out.write(board);
                out.writeByte(i == 0 ? 0 : 16);
                send(i, 0, bytes.toByteArray());
            }
            for (int i = 0; i < 2; i++) {
                final int side = i;
                new Thread(() -> read(side)).start();
            }
        }

        void read(int side) {
            try {
                DataInputStream in = new DataInputStream(sockets[side].getInputStream());
                while (true) {
                    in.readByte();
                    byte[] action = new byte[in.readInt()];
                    in.readFully(action);
                    synchronized (this) {
                        act(side, action);
                    }
                }
            } catch (IOException ex) {
                synchronized (this) {
                    end();
                }
            }
        }

        // Action 0 moves a piece from the selected square to the target; action 2 puts the
        // chosen piece on the target after a pawn reached the far row.
        void act(int side, byte[] action) throws IOException {
            if (over || side != turn) {
                return;
            }
            int from = 8 * action[2] + action[1], to = 8 * action[4] + action[3];
            int message = 0;
            if (action[0] == 0) {
                boolean king = (board[to] & 15) == 0;
                board[to] = board[from];
                board[from] = 10;
                if ((board[to] & 15) == 5 && action[4] == (side == 0 ? 0 : 7)) {
                    message = 3;
                } else {
                    turn = 1 - turn;
                }
                state(action, message);
                if (king) {
                    end();
                }
            } else if (action[0] == 2) {
                board[to] = (byte) (action[5] | 16 * side);
                turn = 1 - turn;
                state(action, 0);
            }
        }

        // A state of type 0: 4 unused bytes, the last move, the board, a message type and the
        // id of the side to move.
        void state(byte[] action, int message) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(0);
            out.writeInt(0);
            out.write(action, 1, 4);
            out.write(board);
            out.writeByte(message);
            out.writeInt(ids[turn]);
            send(0, 1, bytes.toByteArray());
            send(1, 1, bytes.toByteArray());
        }

        // Game over: a type 1 state to whoever is still connected, then both are closed.
        void end() {
            if (over) {
                return;
            }
            over = true;
            for (int i = 0; i < 2; i++) {
                send(i, 1, new byte[] {1});
                try {
                    sockets[i].close();
                } catch (IOException ex) {
                }
            }
        }

        void send(int side, int kind, byte[] packet) {
            try {
                DataOutputStream out = new DataOutputStream(sockets[side].getOutputStream());
                out.writeByte(kind);
                out.writeInt(packet.length);
                out.write(packet);
                out.flush();
            } catch (IOException ex) {
                // The client has gone; the other one still gets what is sent.
            }
        }
    }
}
