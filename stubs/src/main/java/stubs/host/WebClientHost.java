// Web-client host stand-in (the vSphere Web Client is a host program, not rebuilt here): logs in to
// vCenter, provides the host services, loads the plug-in's Spring context and serves it over HTTP.
package stubs.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;

import javax.xml.ws.BindingProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;
import com.vmware.vise.usersession.UserSession;

import stubs.lab.LabTransport;

/**
 * Started as {@code stubs.host.WebClientHost <webclient.properties>}, with the program's classes on
 * the class path. Serves, on loopback, POST /actions (the plug-in's ActionsController), GET /data
 * (the data service) and POST /service/&lt;method&gt; (the plug-in's exported services), see
 * {@link HostApiServlet}.
 */
public class WebClientHost {

    private final GenericApplicationContext hostContext;
    private final ClassPathXmlApplicationContext pluginContext;
    private final Server server;

    public WebClientHost(Properties config) throws Exception {
        UserSession session = login(config);
        HostServices services = new HostServices(session);

        hostContext = new GenericApplicationContext();
        for (String name : new String[] { "objectReferenceService", "vimObjectReferenceService",
                "userSessionService", "dataService", "resourceTypeResolverRegistry", "dataAdapterRegistry",
                "serviceRegistry" }) {
            hostContext.getBeanFactory().registerSingleton(name, services);
        }
        hostContext.refresh();
        // The plug-in's Spring XML is loaded straight from the class path as a child of the host
        // beans, unlike the real vSphere Web Client, which deploys each plug-in as an OSGi bundle
        // and hands it the host services through the OSGi service registry.
        pluginContext = new ClassPathXmlApplicationContext(
                new String[] { "classpath:META-INF/spring/bundle-context.xml" }, hostContext);

        XmlWebApplicationContext webContext = new XmlWebApplicationContext();
        webContext.setParent(pluginContext);
        webContext.setConfigLocation("classpath:META-INF/spring/web-context.xml");

        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        handler.addServlet(new ServletHolder(new DispatcherServlet(webContext)), "/");
        ServletHolder api = new ServletHolder(new HostApiServlet(services));
        handler.addServlet(api, "/data");
        handler.addServlet(api, "/service/*");
        server = new Server(new InetSocketAddress(config.getProperty("host.address", "127.0.0.1"),
                Integer.parseInt(config.getProperty("host.port", "8090"))));
        server.setHandler(handler);
        server.start();
    }

    /** The URL the host serves at, e.g. http://127.0.0.1:8090/ */
    public String getUrl() {
        return server.getURI().toString();
    }

    /** The plug-in's context, for in-process callers of its beans. */
    public ClassPathXmlApplicationContext getPluginContext() {
        return pluginContext;
    }

    public void stop() throws Exception {
        server.stop();
        pluginContext.close();
        hostContext.close();
    }

    /** Logs in to vCenter as the configured user; the session's cookie becomes the host's session. */
    static UserSession login(Properties config) throws Exception {
        String url = config.getProperty("vcenter.url");
        String user = config.getProperty("vcenter.user");
        VimPortType port = new VimService().getVimPort();
        Map<String, Object> context = ((BindingProvider) port).getRequestContext();
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
        context.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        ManagedObjectReference instance = new ManagedObjectReference();
        instance.setType("ServiceInstance");
        instance.setValue("ServiceInstance");
        ServiceContent content = port.retrieveServiceContent(instance);
        port.login(content.getSessionManager(), user, config.getProperty("vcenter.password"), null);

        UserSession session = new UserSession();
        session.userName = user;
        // The thumbprint is left null here, whereas the real Web Client's ServerInfo carries the
        // vCenter certificate's thumbprint for plug-ins that open their own connection to that
        // server.
        session.serversInfo = new com.vmware.vise.usersession.ServerInfo[] { HostServices.serverInfo(
                config.getProperty("vcenter.guid"), url, (String) context.get(LabTransport.SESSION_COOKIE), null) };
        return session;
    }

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/webclient.properties")) {
            config.load(in);
        }
        WebClientHost host = new WebClientHost(config);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("host: plug-in actions at " + host.getUrl() + "actions, data at " + host.getUrl()
                + "data, service calls at " + host.getUrl() + "service/<method>");
        host.server.join();
    }
}
