// Web-client host stand-in (the vSphere Web Client is a host program, not rebuilt here): the host services a plug-in takes by name.
package stubs.host;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.data.query.DataAdapter;
import com.vmware.vise.data.query.DataAdapterRegistry;
import com.vmware.vise.data.query.DataQuery;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.uri.ResourceTypeResolver;
import com.vmware.vise.data.uri.ResourceTypeResolverRegistry;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

/**
 * The user session (one vCenter, logged in by the host), object references for vSphere objects
 * (urn:vmomi:type:value:guid) and for the plug-ins' own objects (urn:schema:..., through the
 * resolvers the plug-ins register), the data service (answered by the adapters the plug-ins
 * register) and the services the plug-ins export to the UI.
 */
public class HostServices implements UserSessionService, VimObjectReferenceService,
        ObjectReferenceService, ResourceTypeResolverRegistry, DataService, DataAdapterRegistry {

    private final UserSession userSession;
    private final Map<String, ResourceTypeResolver> resolvers = new ConcurrentHashMap<>();
    private final Map<String, List<DataAdapter>> adapters = new ConcurrentHashMap<>();
    /** Exported services by interface. */
    final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public HostServices(UserSession userSession) {
        this.userSession = userSession;
    }

    @Override
    public UserSession getUserSession() {
        return userSession;
    }

    @Override
    public void registerSchemaResolver(String schema, ResourceTypeResolver resolver) {
        resolvers.put(schema, resolver);
    }

    @Override
    public void registerAdapter(DataAdapter adapter, String[] types) {
        for (String type : types) {
            adapters.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(adapter);
        }
    }

    /** What the adapters registered for the query's type answer, merged by object reference. */
    Map<Object, Map<String, Object>> query(DataQuery query) {
        Map<Object, Map<String, Object>> result = new LinkedHashMap<>();
        for (DataAdapter adapter : adapters.getOrDefault(query.type, List.of())) {
            adapter.getData(query).forEach((ref, values) -> result.computeIfAbsent(ref, r -> new LinkedHashMap<>()).putAll(values));
        }
        return result;
    }

    /** A plug-in offers the methods of a service interface to the UI's direct calls (host remoting). */
    public void exportService(Class<?> type, Object service) {
        services.put(type, service);
    }

    /** A plug-in's id becomes its URI; a vSphere id its reference; anything else is unknown. */
    @Override
    public Object getReference(String uid) {
        String[] parts = uid.split(":");
        if (parts.length >= 2 && parts[0].equals("urn") && resolvers.containsKey(parts[1])) {
            return URI.create(uid);
        }
        if (parts.length == 5 && uid.startsWith("urn:vmomi:")) {
            return new VimObjectRef(parts[2], parts[3], parts[4]);
        }
        return null;
    }

    @Override
    public Object getReference(String type, String value, String serverGuid) {
        return new VimObjectRef(type, value, serverGuid != null ? serverGuid : userSession.serversInfo[0].serviceGuid);
    }

    /** A raw reference (as a vCenter call returns it) has no guid: it stands on the first server. */
    @Override
    public String getServerGuid(Object reference) {
        return (reference instanceof VimObjectRef) ? ((VimObjectRef) reference).serverGuid : null;
    }

    @Override
    public String getResourceObjectType(Object reference) {
        if (reference instanceof URI) {
            ResourceTypeResolver resolver = resolvers.get(((URI) reference).getSchemeSpecificPart().split(":")[0]);
            return resolver != null ? resolver.getResourceType((URI) reference) : null;
        }
        if (reference instanceof ManagedObjectReference) {
            return ((ManagedObjectReference) reference).getType();
        }
        return (reference instanceof VimObjectRef) ? ((VimObjectRef) reference).type : null;
    }

    @Override
    public String getValue(Object reference) {
        if (reference instanceof ManagedObjectReference) {
            return ((ManagedObjectReference) reference).getValue();
        }
        return (reference instanceof VimObjectRef) ? ((VimObjectRef) reference).value : null;
    }

    @Override
    public String getUid(Object reference) {
        if (reference instanceof ManagedObjectReference) {
            ManagedObjectReference mor = (ManagedObjectReference) reference;
            return new VimObjectRef(mor.getType(), mor.getValue(), userSession.serversInfo[0].serviceGuid).uid();
        }
        return (reference instanceof VimObjectRef) ? ((VimObjectRef) reference).uid() : null;
    }

    static ServerInfo serverInfo(String guid, String url, String cookie, String thumbprint) {
        ServerInfo info = new ServerInfo();
        info.serviceGuid = guid;
        info.serviceUrl = url;
        info.sessionCookie = cookie;
        info.thumbprint = thumbprint;
        return info;
    }
}
