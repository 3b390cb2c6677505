/*
 * Stand-in for the cutting device, which is not here: a small TCP server on 127.0.0.1 that reads
 * the frames the app sends, one at a time, and computes each answer from them, sent in one write.
 * It knows login, data requests (0x4038 version byte, 0x4037 version text), the init block request
 * and the OK frame after it, the emergency key request and firmware frames. Each firmware block is
 * answered OK, the final one END; then the image goes to its file, and its recipient byte becomes
 * the reported firmware version.
 *
 * Run: java stubs/device/devicestub/DeviceStandIn.java <port> <password> <image file> [version byte]
 */
package devicestub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStandIn implements Closeable, Runnable {
    static final int BLOCKSIZE = 10240;
    private static final byte[] OK = {'O', 'K', 0};
    private static final byte[] ERR = {'E', 'R', 'R'};
    private static final byte[] END = {'E', 'N', 'D'};

    private final ServerSocket server;
    private final String password;
    private final File imageFile;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private volatile byte firmwareVersion;
    private volatile int okFrames;
    private Socket loginHolder;

    public DeviceStandIn(int port, String password, File imageFile, byte firmwareVersion) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.password = password;
        this.imageFile = imageFile;
        this.firmwareVersion = firmwareVersion;
    }

    public static void main(String[] args) throws IOException {
        byte version = args.length > 3 ? Byte.parseByte(args[3]) : 1;
        DeviceStandIn device = new DeviceStandIn(Integer.parseInt(args[0]), args[1], new File(args[2]), version);
        System.out.println("device stand-in listening on 127.0.0.1:" + device.getPort());
        device.run();
    }

    /** Accepts connections on a daemon thread. */
    public DeviceStandIn start() {
        Thread thread = new Thread(this, "device-stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public byte getFirmwareVersion() {
        return firmwareVersion;
    }

    /** How many OK frames the app sent after an init block. */
    public int getOkFrames() {
        return okFrames;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread thread = new Thread(() -> serve(socket), "device-connection");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    private void serve(Socket socket) {
        ByteArrayOutputStream image = null;
        int imageSize = 0;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int first;
            while ((first = in.read()) >= 0) {
                byte type = (byte) first;
                byte second = in.readByte();
                byte[] answer = null;
                boolean firmware = second == 1 && (type == 0x12 || type == (byte) 0x92 || type == 0x02 || type == (byte) 0x82);
                if (!firmware) {
                    // a firmware frame that follows any other frame begins a new image
                    image = null;
                }
                if (type == 0x02 && second == (byte) 0x80) {
                    answer = login(s, readRest(in, type, second, 25));
                } else if (type == 0x40) {
                    byte[] frame = readRest(in, type, second, 9);
                    int index = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
                    if (index == 0x4038) {
                        answer = new byte[]{0x4F, frame[1], frame[2], frame[3], firmwareVersion};
                    } else if (index == 0x4037) {
                        answer = withVersionText(new byte[]{0x42, frame[1], frame[2], frame[3], 11});
                    }
                } else if (type == 0x50 && second == (byte) 0x81) {
                    // subtree, zero and checksum sum to 0
                    byte[] frame = readRest(in, type, second, 25);
                    answer = ack((byte) (frame[5] + frame[6] + frame[7]) == 0 ? OK : ERR);
                } else if (type == 0x50) {
                    readRest(in, type, second, 8);
                    answer = withVersionText(new byte[]{0x40, second, 0, 0, 11});
                } else if (type == 0x10) {
                    readRest(in, type, second, 8);
                    okFrames++;
                } else if (firmware) {
                    byte[] header = readRest(in, type, second, 7);
                    int size = (header[4] & 0xFF) << 16 | (header[5] & 0xFF) << 8 | (header[6] & 0xFF);
                    boolean last = (type & 0x7F) == 0x02;
                    byte[] block = new byte[last ? size : BLOCKSIZE];
                    in.readFully(block);
                    if ((byte) (in.readByte() + sum(block)) != 0) {
                        answer = ack(ERR);
                    } else {
                        if (image == null) {
                            image = new ByteArrayOutputStream();
                            // a first frame carries the image size, a lone last frame its block size
                            imageSize = size;
                        }
                        if (!last) {
                            image.write(block, 0, Math.min(block.length, imageSize - image.size()));
                            answer = ack(OK);
                        } else {
                            // the last frame holds the image's last bytes
                            byte[] whole = Arrays.copyOf(image.toByteArray(), imageSize);
                            System.arraycopy(block, 0, whole, imageSize - block.length, block.length);
                            Files.write(imageFile.toPath(), whole);
                            firmwareVersion = header[3];
                            image = null;
                            answer = ack(END);
                        }
                    }
                }
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException closed) {
            // the app closed the link, or the stand-in was stopped
        } finally {
            synchronized (this) {
                if (loginHolder == socket) {
                    loginHolder = null;
                }
            }
            sockets.remove(socket);
        }
    }

    private static byte[] readRest(DataInputStream in, byte type, byte second, int length) throws IOException {
        byte[] frame = new byte[length];
        frame[0] = type;
        frame[1] = second;
        in.readFully(frame, 2, length - 2);
        return frame;
    }

    /** Password after the four subtree bytes; its length plus 2 is at offset 2. */
    private synchronized byte[] login(Socket socket, byte[] frame) {
        String given = new String(frame, 7, (frame[2] & 0xFF) - 2, StandardCharsets.ISO_8859_1);
        if (!given.equals(password)) {
            return new byte[]{0x02, (byte) 0x80, 'E', 'R', 'R', 0, 0};
        }
        if (loginHolder != null && loginHolder != socket) {
            return new byte[]{0x02, (byte) 0x80, 'E', 'R', 'R', 0, 1};
        }
        loginHolder = socket;
        return new byte[]{0x02, (byte) 0x80, 'O', 'K', 0};
    }

    private static byte[] ack(byte[] state) {
        return new byte[]{0x02, 0x01, state[0], state[1], state[2]};
    }

    /** Appends the 11-character version text and its checksum. */
    private byte[] withVersionText(byte[] head) {
        byte[] text = String.format("PC-FW-%05d", firmwareVersion & 0xFF).getBytes(StandardCharsets.ISO_8859_1);
        byte[] answer = Arrays.copyOf(head, head.length + text.length + 1);
        System.arraycopy(text, 0, answer, head.length, text.length);
        answer[answer.length - 1] = (byte) -sum(text);
        return answer;
    }

    /** Signed byte sum; a checksum byte makes it 0 modulo 256. */
    private static int sum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            sum += b;
        }
        return sum;
    }
}
