// Web-client host stand-in (the vSphere Web Client is a host program, not rebuilt here): its data
// service and the UI's direct calls of the plug-ins' exported services, over HTTP with JSON.
package stubs.host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.data.query.DataQuery;

/**
 * GET /data?id=&lt;object id&gt;&amp;properties=a,b or GET /data?type=&lt;type&gt;&amp;properties=a,b
 * (optionally &amp;property=p&amp;contains=text): a JSON array with one object per answer, its
 * "id" and the properties asked for. POST /service/&lt;method&gt; with the JSON of the method's one
 * parameter (or nothing): the JSON of what the method returns. vSphere object references go out
 * as their ids.
 */
final class HostApiServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private final HostServices services;
    private final Gson gson;

    HostApiServlet(HostServices services) {
        this.services = services;
        JsonSerializer<Object> uid = (ref, type, context) -> new JsonPrimitive(services.getUid(ref));
        gson = new GsonBuilder().serializeNulls().registerTypeAdapter(VimObjectRef.class, uid)
                .registerTypeAdapter(ManagedObjectReference.class, uid).create();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String id = request.getParameter("id");
        String type = request.getParameter("type");
        String names = request.getParameter("properties");
        String[] properties = (names == null || names.isEmpty()) ? new String[0] : names.split(",");
        JsonArray answer = new JsonArray();
        Object object = (id != null) ? services.getReference(id) : null;
        if (object != null) {
            type = services.getResourceObjectType(object);
        }
        if (id != null && object == null) {
            response.sendError(404, "unknown id " + id);
            return;
        }
        if (type == null) {
            response.sendError(400, "id or type needed");
            return;
        }
        DataQuery query = new DataQuery(type, object, properties, request.getParameter("property"),
                request.getParameter("contains"));
        for (Map.Entry<Object, Map<String, Object>> item : services.query(query).entrySet()) {
            JsonObject json = gson.toJsonTree(item.getValue()).getAsJsonObject();
            json.add("id", gson.toJsonTree(item.getKey()));
            answer.add(json);
        }
        reply(response, answer);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        String body = request.getReader().lines().collect(Collectors.joining("\n"));
        for (Map.Entry<Class<?>, Object> service : services.services.entrySet()) {
            for (Method method : service.getKey().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() <= 1) {
                    Object[] args = (method.getParameterCount() == 0) ? new Object[0]
                            : new Object[] { gson.fromJson(body, method.getGenericParameterTypes()[0]) };
                    try {
                        reply(response, gson.toJsonTree(method.invoke(service.getValue(), args)));
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        response.sendError(500, String.valueOf(e.getCause()));
                    }
                    return;
                }
            }
        }
        response.sendError(404, "no service method " + name);
    }

    private static void reply(HttpServletResponse response, Object json) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(json);
    }
}
