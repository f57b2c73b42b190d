// Stand-in for a RAID array speaking NMP (a device is not rebuilt here): keeps state, answers the
// plug-in's NMP client on TCP 44844 and its monitor on UDP 44844 of one loopback address.
package stubs.array;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import stubs.tls.SelfSignedTls;

/**
 * One array. Its state comes from the config keys {@code <key>.*} (see stubs/arrays.properties)
 * and changes only through NMP commands; the lab reads it through {@link #volumesFor}.
 */
public final class NmpArray {
    public static final int NMP_PORT = 44844;
    private static final int MAX_SESSIONS = 128;
    private static final byte[] NOTIFY_REQUEST = { 0, 1, 0x15, (byte) 0xAB, 3, 1, 0, 6, 0, 1 };
    private static final byte[] NOTIFY_REPLY = { 0, 1, 0x15, (byte) 0xAB, 3, 1, 0, 6, 0, 0 };
    private static final byte NOTIFY_OPTION = 0x13;
    private static SelfSignedTls tls;

    /** Told after each command that changed the array (on the session's thread, after the reply). */
    public interface Listener {
        void arrayChanged(NmpArray array, String command);
    }

    private final ArrayState state;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private volatile DatagramSocket udp;

    /** Builds the array from the keys {@code <key>.address}, {@code <key>.systemId}, ... of config. */
    public NmpArray(Properties config, String key) {
        state = new ArrayState(config, key);
    }

    /** Every array named in the config's {@code arrays} key (comma-separated keys). */
    public static List<NmpArray> fromConfig(Properties config) {
        List<NmpArray> arrays = new ArrayList<>();
        for (String key : config.getProperty("arrays", "").split(",")) {
            if (!key.trim().isEmpty()) {
                arrays.add(new NmpArray(config, key.trim()));
            }
        }
        return arrays;
    }

    public String getAddress() {
        return state.address;
    }

    public String getSystemId() {
        return state.systemId;
    }

    /**
     * Volumes the array presents to a host initiator that is logged in.
     *
     * @param initiatorIdentifier FC WWPN (e.g. 21-00-00-1B-32-A1-B2-C1, 0x2100001B32A1B2C1) or IQN
     */
    public List<MappedVolume> volumesFor(String initiatorIdentifier) {
        return state.volumesFor(initiatorIdentifier);
    }

    /**
     * Counts one I/O of a host on a volume in the array's statistics (SHOW PORTSTAT / IOSTAT).
     *
     * @return false when the volume is not presented to that initiator
     */
    public boolean recordIo(String volumeSerial, String initiatorIdentifier, boolean write, long bytes) {
        return state.recordIo(volumeSerial, initiatorIdentifier, write, bytes);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Listens on TCP and UDP 44844 of the array's address. */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        InetAddress address = InetAddress.getByName(state.address);
        if (!address.isLoopbackAddress()) {
            throw new IOException("array " + state.address + ": only loopback addresses are served");
        }
        SSLContext sslContext = tls().getSslContext();
        ServerSocket tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(address, NMP_PORT));
        try {
            udp = new DatagramSocket(new InetSocketAddress(address, NMP_PORT));
        } catch (IOException e) {
            tcp.close();
            throw e;
        }
        server = tcp;
        daemon("nmp-accept-" + state.address, () -> acceptLoop(tcp, sslContext));
        DatagramSocket notify = udp;
        daemon("nmp-udp-" + state.address, () -> notifyLoop(notify));
    }

    /** Stops listening and closes every open session. */
    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignore) {
            // closing anyway
        }
        if (udp != null) {
            udp.close();
        }
        server = null;
        udp = null;
        for (Socket socket : sessions) {
            try {
                socket.close();
            } catch (IOException ignore) {
                // closing anyway
            }
        }
        sessions.clear();
    }

    private static synchronized SelfSignedTls tls() throws IOException {
        if (tls == null) {
            tls = SelfSignedTls.create("nmp-array", "127.0.0.1", "127.0.0.2");
        }
        return tls;
    }

    private static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop(ServerSocket tcp, SSLContext sslContext) {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                if (sessions.size() >= MAX_SESSIONS) {
                    socket.getOutputStream().write("530 Too many connections\r\n".getBytes());
                    socket.close();
                    continue;
                }
                sessions.add(socket);
                daemon("nmp-session-" + state.address, new NmpSession(this, state, sslContext, socket));
            } catch (IOException e) {
                // closed by stop(), or one failed accept
            }
        }
    }

    /** Answers the monitor's 18-byte request with the system id and the notification data. */
    private void notifyLoop(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                if (request.getLength() < 18 || !Arrays.equals(Arrays.copyOf(buffer, NOTIFY_REQUEST.length), NOTIFY_REQUEST)) {
                    continue;
                }
                byte[] data = state.notificationData();
                byte[] reply = new byte[18 + 2 + data.length];
                System.arraycopy(NOTIFY_REPLY, 0, reply, 0, NOTIFY_REPLY.length);
                for (int i = 0; i < 4; i++) {
                    reply[10 + i] = (byte) Integer.parseInt(state.systemId.substring(2 * i, 2 * i + 2), 16);
                }
                reply[18] = NOTIFY_OPTION;
                reply[19] = (byte) data.length;
                System.arraycopy(data, 0, reply, 20, data.length);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or one bad packet
            }
        }
    }

    void sessionEnded(Socket socket) {
        sessions.remove(socket);
    }

    void log(String text) {
        System.out.println("array " + state.address + ": " + text);
    }

    void fireChanged(String command) {
        for (Listener listener : listeners) {
            try {
                listener.arrayChanged(this, command);
            } catch (RuntimeException e) {
                log("listener failed: " + e);
            }
        }
    }
}
