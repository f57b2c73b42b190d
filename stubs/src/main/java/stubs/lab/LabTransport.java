// Lab transport (stand-in for the SOAP/HTTPS client of the vim25 library): sends each port call to the lab's vCenter over a plain socket with Java serialization.
package stubs.lab;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.Map;

import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VimService;

/**
 * Sends (method, args, cookie) to host:port of the port's endpoint address and returns the
 * value of the {@link stubs.lab.VCenter.Reply}, or throws its fault (the very exception object
 * the lab's vCenter raised). The "https" of the endpoint is NOT honoured: the call goes over a
 * plain TCP socket, one socket per call (so a blocked waitForUpdatesEx and a
 * cancelWaitForUpdates on the same port do not share one).
 * <p>
 * Session: the cookie is taken from the request headers ("Cookie: vmware_soap_session=...") when
 * set, else from the port's request context under {@link #SESSION_COOKIE}, where the cookie the
 * lab returns is kept when the port has session-maintain set (as a SOAP client keeps its cookie).
 */
public final class LabTransport implements VimService.Transport {

    /** Request-context key under which a session-maintaining port keeps its cookie. */
    public static final String SESSION_COOKIE = "stubs.lab.sessionCookie";

    private static final String ENDPOINT = "javax.xml.ws.service.endpoint.address";
    private static final String SESSION_MAINTAIN = "javax.xml.ws.session.maintain";
    private static final String REQUEST_HEADERS = "javax.xml.ws.http.request.headers";
    private static final String COOKIE_NAME = "vmware_soap_session";
    private static final int CONNECT_TIMEOUT_MS = 10000;

    @Override
    public Object invoke(Map<String, Object> requestContext, String method, Object[] args) throws Throwable {
        Object endpoint = requestContext.get(ENDPOINT);
        InetSocketAddress address = address(endpoint);
        boolean maintain = Boolean.parseBoolean(String.valueOf(requestContext.get(SESSION_MAINTAIN)));
        String cookie = headerCookie(requestContext.get(REQUEST_HEADERS));
        if (cookie == null && maintain) {
            cookie = (String) requestContext.get(SESSION_COOKIE);
        }
        VCenter.Reply reply;
        try (Socket socket = new Socket()) {
            socket.connect(address, CONNECT_TIMEOUT_MS);
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeObject(method);
            out.writeObject(args);
            out.writeObject(cookie);
            out.flush();
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
            reply = (VCenter.Reply) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw fault("no vCenter reachable at " + endpoint + " (" + e + ")", e);
        }
        if (maintain && reply.cookie != null) {
            requestContext.put(SESSION_COOKIE, reply.cookie);
        }
        if (reply.fault != null) {
            throw reply.fault;
        }
        return reply.value;
    }

    private static InetSocketAddress address(Object endpoint) throws RuntimeFaultFaultMsg {
        try {
            URI uri = new URI(String.valueOf(endpoint));
            int port = uri.getPort();
            if (port < 0) {
                port = "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
            }
            if (uri.getHost() == null) {
                throw new IllegalArgumentException("no host");
            }
            return new InetSocketAddress(uri.getHost(), port);
        } catch (Exception e) {
            throw fault("bad endpoint address " + endpoint, e);
        }
    }

    /** The session cookie in a "Cookie" request header ({name: [values]}), or null. */
    @SuppressWarnings("unchecked")
    private static String headerCookie(Object headers) {
        if (!(headers instanceof Map)) {
            return null;
        }
        for (Map.Entry<String, List<String>> header : ((Map<String, List<String>>) headers).entrySet()) {
            if (!"Cookie".equalsIgnoreCase(header.getKey()) || header.getValue() == null) {
                continue;
            }
            for (String value : header.getValue()) {
                for (String part : String.valueOf(value).split(";")) {
                    String[] pair = part.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(COOKIE_NAME)) {
                        return pair[1].trim().replace("\"", "");
                    }
                }
            }
        }
        return null;
    }

    private static RuntimeFaultFaultMsg fault(String message, Throwable cause) {
        RuntimeFaultFaultMsg fault = new RuntimeFaultFaultMsg(message, new RuntimeFault());
        fault.initCause(cause);
        return fault;
    }
}
