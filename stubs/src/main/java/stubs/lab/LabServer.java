// Lab server (stand-in for vCenter's SOAP endpoint): takes the calls LabTransport sends over a loopback socket and answers them from the lab's VCenter.
package stubs.lab;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.RuntimeFaultFaultMsg;

/**
 * One call per connection: reads (method name, Object[] args, session cookie or null), calls
 * {@link VCenter#invoke} on the connection's own thread (calls may block, e.g. waitForUpdatesEx),
 * and writes back the {@link VCenter.Reply}. Faults travel inside the reply as the exceptions
 * themselves.
 */
public final class LabServer {

    /** Classes a call may carry: the JDK's (incl. javax.xml.datatype), the vim25 beans and the lab's. */
    private static final ObjectInputFilter CALL_FILTER = ObjectInputFilter.Config.createFilter(
            "java.base/*;java.xml/*;com.vmware.vim25.*;stubs.**;!*");

    private final VCenter vcenter;
    private final ServerSocket server;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    /** Binds address:port (port 0 picks a free one); the address must be a loopback one. */
    public LabServer(VCenter vcenter, String address, int port) throws IOException {
        InetAddress bind = InetAddress.getByName(address);
        if (!bind.isLoopbackAddress()) {
            throw new IOException("lab: " + address + " is not a loopback address");
        }
        this.vcenter = vcenter;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, port), 100);
    }

    public void start() {
        Lab.daemon("lab-vcenter-accept", this::acceptLoop);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String getAddress() {
        return server.getInetAddress().getHostAddress();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignore) {
            // closing anyway
        }
        for (Socket socket : open) {
            close(socket);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                open.add(socket);
                Lab.daemon("lab-vcenter-call", () -> serve(socket));
            } catch (IOException e) {
                // closed by stop(), or one failed accept
            }
        }
    }

    private void serve(Socket socket) {
        try {
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
            in.setObjectInputFilter(CALL_FILTER);
            String method = (String) in.readObject();
            Object[] args = (Object[]) in.readObject();
            String cookie = (String) in.readObject();
            VCenter.Reply reply;
            try {
                reply = vcenter.invoke(cookie, method, args);
            } catch (RuntimeException e) {
                reply = faultReply(e);
            }
            OutputStream out = socket.getOutputStream();
            out.write(serialize(reply));
            out.flush();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            System.err.println("lab: bad call from " + socket.getRemoteSocketAddress() + ": " + e);
        } finally {
            open.remove(socket);
            close(socket);
        }
    }

    /** The reply as bytes; a reply that cannot be serialized becomes a RuntimeFault saying why. */
    private static byte[] serialize(VCenter.Reply reply) throws IOException {
        try {
            return bytes(reply);
        } catch (IOException e) {
            RuntimeFaultFaultMsg fault = new RuntimeFaultFaultMsg("lab cannot send the reply: " + e, new RuntimeFault());
            VCenter.Reply error = faultReply(fault);
            error.cookie = reply.cookie;
            return bytes(error);
        }
    }

    private static byte[] bytes(Object object) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
            out.writeObject(object);
        }
        return buffer.toByteArray();
    }

    private static VCenter.Reply faultReply(Throwable fault) {
        VCenter.Reply reply = new VCenter.Reply();
        reply.fault = fault;
        return reply;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignore) {
            // closing anyway
        }
    }
}
