// Stand-in for vCenter (a server that commands other machines is not rebuilt here): keeps inventory, storage and tasks as state and answers the plug-in's vim25 calls.
package stubs.lab;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * One vCenter, in-process. The transport hands it each vim25 call with the caller's session
 * cookie; it answers from its state. Calls may come from several threads: they run one at a time,
 * except that a waitForUpdatesEx blocked for changes lets the others through.
 * <p>
 * Config keys: vcenter.users (names), vcenter.user.&lt;name&gt;.password,
 * vcenter.user.&lt;name&gt;.admin (true: every privilege; else read-only), vcenter.hosts (names),
 * vcenter.host.&lt;name&gt;.fcWwpn (hex) and .iqn, optional vcenter.datacenter and vcenter.cluster
 * (names), and for a copied datastore vcenter.copy.volumeName (the array volume that carries it),
 * vcenter.copy.label (its VMFS label) and vcenter.copy.files (paths on it, e.g. vm1/vm1.vmx).
 */
public final class VCenter {

    /** The answer to one call: its return value or its fault, and after a login the new session cookie. */
    public static final class Reply implements Serializable {
        private static final long serialVersionUID = 1L;

        public Object value;
        public Throwable fault;
        public String cookie;
    }

    /** Calls that need no session. */
    private static final Set<String> OPEN = Set.of("retrieveServiceContent", "login");
    /** Calls that change no inventory: any session may make them, and they wake no waiter. */
    private static final Set<String> READS = Set.of("retrieveProperties", "createPropertyCollector", "createFilter",
            "waitForUpdatesEx", "cancelWaitForUpdates", "destroyPropertyFilter", "destroyPropertyCollector",
            "hasPrivilegeOnEntity", "findExtension", "retrieveDiskPartitionInfo", "queryVmfsDatastoreCreateOptions",
            "queryVmfsDatastoreExpandOptions", "queryUnresolvedVmfsVolumes");
    /** What a user who is not an administrator holds. */
    private static final Set<String> READ_ONLY_PRIVILEGES = Set.of("System.Anonymous", "System.View", "System.Read");

    /** A logged-in session. */
    static final class Session {
        final String key = UUID.randomUUID().toString();
        final String cookie = UUID.randomUUID().toString();
        final String userName;
        final boolean admin;
        /** Its default property collector, made on first use. */
        VcCollector.Collector collector;

        Session(String userName, boolean admin) {
            this.userName = userName;
            this.admin = admin;
        }

        UserSession userSession() {
            UserSession session = new UserSession();
            session.setKey(key);
            session.setUserName(userName);
            return session;
        }
    }

    private static final class Handler {
        final Object target;
        final Method method;

        Handler(Object target, Method method) {
            this.target = target;
            this.method = method;
        }
    }

    private final Map<String, String[]> users = new HashMap<>();      // name -> {password, admin}
    private final Map<String, Session> sessions = new HashMap<>();    // by cookie
    private final VcInventory inv;
    private final VcCollector collector;
    private final Map<String, Handler> handlers = new HashMap<>();

    public VCenter(Properties config, San san) {
        for (String user : list(config, "vcenter.users")) {
            users.put(user, new String[] { config.getProperty("vcenter.user." + user + ".password", ""),
                    config.getProperty("vcenter.user." + user + ".admin", "false").trim() });
        }
        if (users.isEmpty() || list(config, "vcenter.hosts").isEmpty()) {
            throw new IllegalArgumentException("vcenter.users and vcenter.hosts must name at least one each");
        }
        inv = new VcInventory(config);
        collector = new VcCollector(inv);
        VcManagers managers = new VcManagers(inv);
        VcStorage storage = new VcStorage(config, inv, managers, san);
        for (Method call : VimPortType.class.getMethods()) {
            for (Object target : new Object[] { this, collector, managers, storage }) {
                for (Method m : target.getClass().getDeclaredMethods()) {
                    if (m.getName().equals(call.getName()) && m.getParameterCount() == call.getParameterCount() + 1
                            && m.getParameterTypes()[0] == Session.class) {
                        m.setAccessible(true);
                        handlers.put(call.getName(), new Handler(target, m));
                    }
                }
            }
            if (!handlers.containsKey(call.getName())) {
                throw new IllegalStateException("no handler for " + call.getName());
            }
        }
    }

    /**
     * Runs one vim25 call. cookie is the caller's session cookie (null before login); method a
     * VimPortType method name; args its arguments. The reply holds a copy of the result, as the
     * caller would get it over a wire, or the fault the method declares.
     */
    public Reply invoke(String cookie, String method, Object[] args) {
        Reply reply = new Reply();
        try {
            Handler handler = handlers.get(method);
            if (handler == null) {
                throw VcInventory.fault("InvalidRequest: no method " + method);
            }
            Object[] in = (Object[]) copy(args == null ? new Object[0] : args);
            Object[] callArgs = new Object[in.length + 1];
            System.arraycopy(in, 0, callArgs, 1, in.length);
            Object value;
            synchronized (inv) {
                Session session = cookie == null ? null : sessions.get(cookie);
                if (session == null && !OPEN.contains(method)) {
                    throw VcInventory.fault("NotAuthenticated: the session is not authenticated.");
                }
                boolean changes = !OPEN.contains(method) && !READS.contains(method);
                if (changes && !session.admin) {
                    throw VcInventory.fault("NoPermission: permission to perform this operation was denied ("
                            + session.userName + ", " + method + ").");
                }
                callArgs[0] = session;
                try {
                    value = handler.method.invoke(handler.target, callArgs);
                } finally {
                    if (changes) {
                        inv.notifyAll();
                    }
                }
                if (method.equals("login")) {
                    reply.cookie = byKey(((UserSession) value).getKey()).cookie;
                }
            }
            reply.value = copy(value);
        } catch (InvocationTargetException e) {
            reply.fault = fault(e.getCause());
        } catch (IllegalArgumentException | IllegalAccessException e) {
            reply.fault = VcInventory.fault("InvalidRequest: wrong arguments for " + method);
        } catch (RuntimeFaultFaultMsg e) {
            reply.fault = e;
        }
        return reply;
    }

    /** A handler's fault: the checked faults the methods declare as they are, a slip wrapped. */
    private static Throwable fault(Throwable t) {
        if (t instanceof Exception && !(t instanceof RuntimeException)) {
            return t;
        }
        t.printStackTrace();
        RuntimeFaultFaultMsg wrapped = VcInventory.fault("InvalidRequest: " + t);
        wrapped.initCause(t);
        return wrapped;
    }

    private Session byKey(String key) {
        for (Session session : sessions.values()) {
            if (session.key.equals(key)) {
                return session;
            }
        }
        return null;
    }

    // ---- ServiceInstance, SessionManager, AuthorizationManager ----

    ServiceContent retrieveServiceContent(Session s, ManagedObjectReference serviceInstance) throws RuntimeFaultFaultMsg {
        inv.expect(serviceInstance, inv.serviceInstance);
        ServiceContent content = new ServiceContent();
        content.setRootFolder(inv.rootFolder.ref);
        content.setPropertyCollector(collector.defaultRef);
        content.setAuthorizationManager(inv.authorizationManager.ref);
        content.setSessionManager(inv.sessionManager.ref);
        content.setExtensionManager(inv.extensionManager.ref);
        content.setTaskManager(inv.taskManager.ref);
        return content;
    }

    UserSession login(Session s, ManagedObjectReference sessionManager, String userName, String password, String locale)
            throws RuntimeFaultFaultMsg {
        inv.expect(sessionManager, inv.sessionManager);
        String[] user = users.get(userName);
        if (user == null || !user[0].equals(password)) {
            throw VcInventory.fault("InvalidLogin: Cannot complete login due to an incorrect user name or password.");
        }
        Session session = new Session(userName, Boolean.parseBoolean(user[1]));
        sessions.put(session.cookie, session);
        return session.userSession();
    }

    List<Boolean> hasPrivilegeOnEntity(Session s, ManagedObjectReference authorizationManager,
            ManagedObjectReference entity, String sessionId, List<String> privId) throws RuntimeFaultFaultMsg {
        inv.expect(authorizationManager, inv.authorizationManager);
        inv.get(entity, VcInventory.Mo.class);
        Session session = byKey(sessionId);
        if (session == null) {
            throw VcInventory.fault("InvalidArgument: no session " + sessionId);
        }
        List<Boolean> held = new ArrayList<>();
        for (String privilege : privId) {
            held.add(session.admin || READ_ONLY_PRIVILEGES.contains(privilege));
        }
        return held;
    }

    // ---- Helpers ----

    /** Prints one line about a change the lab's vCenter made. */
    static void print(String line) {
        System.out.println("vcenter: " + line);
    }

    /** The comma-separated values of a config key, trimmed; empty when unset. */
    static List<String> list(Properties config, String key) {
        List<String> values = new ArrayList<>();
        for (String value : config.getProperty(key, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    static byte[] serialize(Object value) throws RuntimeFaultFaultMsg {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw VcInventory.fault("cannot serialize " + value + ": " + e);
        }
        return bytes.toByteArray();
    }

    /** A deep copy, as a value sent over a wire arrives. */
    private static Object copy(Object value) throws RuntimeFaultFaultMsg {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialize(value)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw VcInventory.fault("cannot copy " + value + ": " + e);
        }
    }
}
