// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.BindingProvider;

/**
 * Hands out ports. Each port is a dynamic proxy implementing {@link VimPortType} and
 * {@link BindingProvider}, with its own request context. Every VimPortType call is passed to the
 * current {@link Transport}: by default the lab's (stubs.lab.LabTransport), which sends it to the
 * lab at the port's endpoint address; setTransport(null) makes every call fail instead.
 */
public class VimService {

    /**
     * Carries one VimPortType call. requestContext is the port's own live request context
     * (endpoint address, session-maintain flag, HTTP request headers); it is a synchronized map,
     * so iterate it only while holding its lock. The transport may keep per-port state in it.
     * method is the VimPortType method name, args its arguments (primitives boxed, never null).
     * The return value must be assignable to the method's return type (null for void methods).
     * Checked faults declared by the method reach the caller as thrown; other checked exceptions
     * are wrapped in a RuntimeFaultFaultMsg; unchecked ones pass through.
     */
    public interface Transport {
        Object invoke(Map<String, Object> requestContext, String method, Object[] args) throws Throwable;
    }

    private static final Transport UNREACHABLE = (requestContext, method, args) -> {
        throw new RuntimeFaultFaultMsg("no vCenter reachable at "
                + requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY), new RuntimeFault());
    };

    private static volatile Transport transport = new stubs.lab.LabTransport();

    /** Installs the transport used by all ports, existing and future; null restores the default. */
    public static void setTransport(Transport t) {
        transport = (t != null) ? t : UNREACHABLE;
    }

    public VimService() {
    }

    /** Returns a new port on every call. */
    public VimPortType getVimPort() {
        return (VimPortType) Proxy.newProxyInstance(VimPortType.class.getClassLoader(),
                new Class<?>[] { VimPortType.class, BindingProvider.class }, new PortHandler());
    }

    private static final class PortHandler implements InvocationHandler {

        private final Map<String, Object> requestContext = Collections.synchronizedMap(new HashMap<>());
        private final Map<String, Object> responseContext = Collections.synchronizedMap(new HashMap<>());

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Class<?> owner = method.getDeclaringClass();
            if (owner == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "VimPort@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            if (owner == BindingProvider.class) {
                switch (method.getName()) {
                    case "getRequestContext":
                        return requestContext;
                    case "getResponseContext":
                        return responseContext;
                    default:
                        throw new UnsupportedOperationException("BindingProvider." + method.getName());
                }
            }
            Object[] callArgs = (args != null) ? args : new Object[0];
            try {
                return transport.invoke(requestContext, method.getName(), callArgs);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                for (Class<?> declared : method.getExceptionTypes()) {
                    if (declared.isInstance(t)) {
                        throw t;
                    }
                }
                RuntimeFaultFaultMsg wrapped = new RuntimeFaultFaultMsg(String.valueOf(t), new RuntimeFault());
                wrapped.initCause(t);
                throw wrapped;
            }
        }
    }
}
