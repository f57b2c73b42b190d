/*
 * Creates and drives vSphere tasks for plugin operations on the vCenter servers listed in the
 * current user session. The constructor builds one VimPortType that every call shares. Before each
 * remote call, getServiceContent points that port at one server's URL, adds the user's session
 * cookie and fetches the ServiceContent. initialize, and every createTask call, registers or
 * updates an extension that declares all task ids and their English strings on each session server
 * not yet recorded in registeredServers. createTask returns a task reference already set to
 * RUNNING, which callers later pass to updateTask and completeTask. Those three methods and
 * registerExtension are synchronized on this instance, so their changes to the shared port's
 * request context do not interleave.
 */
package com.solsaza.nexsanraid;

import com.solsaza.nmp.NMPConnection;
import com.solsaza.nmp.ResponseNmp;
import com.vmware.vim25.Description;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionResourceInfo;
import com.vmware.vim25.ExtensionTaskTypeInfo;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.LocalizableMessage;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.Timedout;
import com.vmware.vim25.UnrecognizedHost;
import com.vmware.vim25.VimFault;
import com.vmware.vim25.VimPortType;
import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SolsazaEventManager provides access to vSphere task objects.
 * This is used to create, update and complete tasks.
 * 
 */
public class SolsazaEventManager implements ClientSessionEndListener {

	
	private static final Log _logger = LogFactory.getLog(SolsazaEventManager.class);
	
    // Store the list of servers that we have registered events on.
    // serverGuid, registered {Boolean}
    private Map<String,Boolean> registeredServers = new HashMap<String,Boolean>();


	private final UserSessionService _userSessionService;
	private final VimObjectReferenceService _objectRefService;
	private final SolsazaVimManager _vimManager;

	/**
	 * The single port used for every server. getServiceContent overwrites its endpoint and cookie
	 * header before each use, so a call always goes to the server most recently selected.
	 */
	private final VimPortType _vimPort;

	
	/**
	 * vimManager is not null-checked here. If it is null, setCertificateValidation throws inside
	 * getServiceContent, which catches the error and returns null, so every task call then fails
	 * quietly.
	 */
	public SolsazaEventManager(
			VimObjectReferenceService objectReferenceService, 
			UserSessionService userSessionService,
			SolsazaVimManager vimManager) {
		if (objectReferenceService == null || userSessionService == null) {
			throw new IllegalArgumentException("constructor args cannot be null.");
		}
		
		_objectRefService = objectReferenceService;
		_userSessionService = userSessionService;
		_vimManager = vimManager;
		// The port comes from a static factory on SolsazaVimManager, not from the vimManager
		// instance passed in.
		_vimPort = SolsazaVimManager.createVimPort();
		
	} // SolsazaEventManager (Constructor)

	
	// Constants
	private static final String SERVICE_INSTANCE = "ServiceInstance";
	/**
	 * Built once in the static block as an anonymous ArrayList subclass. Each id is the task type
	 * string that callers pass to createTask, and registerExtension declares every entry on each
	 * server.
	 */
	private static final List<TaskDescription> TASK_DESCRIPTIONS;
	static
    {
		/* Tasks we would like to register */
		TASK_DESCRIPTIONS = new ArrayList<TaskDescription>() {
			{
		       // The second argument becomes the task's category resource. The label and
		       // fullFormat texts are identical in every entry.
		       add(new TaskDescription("com.solsaza.nexsanraid.event.systemRefresh","info","Refresh Solsaza information","Refresh Solsaza information"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.systemAdd","info","Add Solsaza system","Add Solsaza system"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.systemConnect","info","Update Solsaza connection","Update Solsaza connection"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.systemRemove","info","Remove Solsaza system","Remove Solsaza system"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.systemRename","info","Rename Solsaza system","Rename Solsaza system"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.systemBeacon","info","Beacon Solsaza system","Beacon Solsaza system"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.systemRestart","info","Restart Solsaza system","Restart Solsaza system"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.systemShutdown","info","Shut down Solsaza system","Shut down Solsaza system"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.systemModify","info","Modify Solsaza system","Modify Solsaza system"));

		       add(new TaskDescription("com.solsaza.nexsanraid.event.configDisk","info","Configure Solsaza disk","Configure Solsaza disk"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.poolCreate","info","Create Solsaza storage pool","Create Solsaza storage pool"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.poolRename","info","Rename Solsaza storage pool","Rename Solsaza storage pool"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.poolDelete","info","Delete Solsaza storage pool","Delete Solsaza storage pool"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.volumeCreate","info","Create Solsaza volume","Create Solsaza volume"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.volumeRename","info","Rename Solsaza volume","Rename Solsaza volume"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.volumeAssign","info","Assign Solsaza volume","Assign Solsaza volume"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.volumeExpand","info","Expand Solsaza volume","Expand Solsaza volume"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.volumeDelete","info","Delete Solsaza volume","Delete Solsaza volume"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.initAdd","info","Add Solsaza initiator","Add Solsaza initiator"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.initRename","info","Rename Solsaza initiator","Rename Solsaza initiator"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.initDelete","info","Delete Solsaza initiator","Delete Solsaza initiator"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.datastoreImport","info","Import datastore","Import datastore"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.checkUpdates","info","Check for Solsaza plugin updates","Check for Solsaza plugin updates"));
		       add(new TaskDescription("com.solsaza.nexsanraid.event.installUpdate","info","Install Solsaza plugin update","Install Solsaza plugin update"));
			}
		};
    }
	
	
	//
	// Task Description internal class
	//
    private static class TaskDescription {
    	/**
    	 * Used both as the extension task id and as the prefix of its three resource keys.
    	 */
    	String id;
    	String category;
    	String label;
    	String fullFormat;
    	
    	public TaskDescription(String id, String category, String label, String fullFormat) {
	    	this.id = id;
	    	this.category = category;
	    	this.label = label;
	    	this.fullFormat = fullFormat;
    	}
    }

    
    //////////////////////////////////////////////////////////////////////////
    // Lifecycle and ClientSessionEndListener methods 
    //////////////////////////////////////////////////////////////////////////
	public void init() {
		_logger.debug("EventManager: init");
	}
     
	
	public void destroy() {
		_logger.debug("EventManager: destroy");
	}
     
	
	/**
	 * The boolean from registerExtension is discarded. Servers that fail stay unrecorded, so the
	 * next createTask call tries them again.
	 */
	public void initialize() {
		registerExtension();
	}

	
	@Override
	public void sessionEnded(String clientId) {
		// Only logs. registeredServers is not cleared, so servers registered for an earlier client
		// are skipped afterwards.
		_logger.debug("Logging out client session - " + clientId);
	}    
	

	/////////////////////////////////////////////////////////////////////////
	//
	// Event Manager Methods
	//
	/////////////////////////////////////////////////////////////////////////

	/*
	 * Return the ServerInfo object associated with a server guid 
	 * If no server guid was specified return the first server object
	 */
	private ServerInfo getServerInfoObject(String serverGuid) {

		// fetch user session if available
		UserSession userSession = _userSessionService.getUserSession();

		// A null here makes getServiceContent return null, which each task method treats as
		// failure and logs.
		if ((userSession == null) || (userSession.serversInfo == null)) {
			_logger.trace("getServerInfoObject: no user sessions");
			return null;
		}

		for (ServerInfo sinfo : userSession.serversInfo) {
			// A null guid matches the first server in the session list, for example when
			// createTask gets no target. Otherwise guids are compared case-insensitively.
			if ((serverGuid == null) || (sinfo.serviceGuid.equalsIgnoreCase(serverGuid))) {
				_logger.trace("serverInfo: Guid=" + sinfo.serviceGuid +
						", url=" + sinfo.serviceUrl + ", thumprint=" + sinfo.thumbprint);
				return sinfo;				
			}
		}

		// An unknown guid also yields null.
		return null;
	}



	// Use the supplied VimPortType to retrieve the service content object.
	private ServiceContent getServiceContent(VimPortType vimPort, String serverGuid) {

		ServiceContent serviceContent = null;
		
		// Catches every exception, including a NullPointerException from setCertificateValidation
		// or a remote fault, logs it at debug level and returns null.
		try {
			ServerInfo serverInfoObject = getServerInfoObject(serverGuid);

			if (serverInfoObject == null) {
				return null;
			}

			String sessionCookie = serverInfoObject.sessionCookie;
			String serviceUrl = serverInfoObject.serviceUrl;

			_logger.debug("getServiceContent: serviceUrl= " + serviceUrl);


			// Specify certificate validation
			setCertificateValidation();

			// Specify request headers (including the session cookie)
			List<String> values = new ArrayList<String>();
			// Reuses the session cookie held by the client's user session instead of logging in,
			// so remote calls act as that user.
			values.add("vmware_soap_session=" + sessionCookie);
			Map<String, List<String>> reqHeaders = new HashMap<String, List<String>>();
			reqHeaders.put("Cookie", values);
			Map<String, Object> reqContext = ((BindingProvider)vimPort).getRequestContext();

			// Specify the URL
			reqContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serviceUrl);
			// Keeps the HTTP session across calls on this port.
			reqContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
			// Replaces the whole header map, so headers set for a previously selected server do
			// not carry over.
			reqContext.put(MessageContext.HTTP_REQUEST_HEADERS, reqHeaders);

			// Create the ServiceContent object
			ManagedObjectReference svcInstanceRef = new ManagedObjectReference();
			// Type and value "ServiceInstance" identify the vSphere API root object, from which
			// retrieveServiceContent returns the managers used below.
			svcInstanceRef.setType(SERVICE_INSTANCE);
			svcInstanceRef.setValue(SERVICE_INSTANCE);
			serviceContent = vimPort.retrieveServiceContent(svcInstanceRef);

		} catch (Exception e) {
			_logger.debug("getServiceContent error: ", e);
		}

		return serviceContent;
	}

	



	// Register the thumbprints of all servers in the user session
	// with the vim manager for certificate verification.
	private void setCertificateValidation() {

		// Specify certificate verification
		UserSession userSession = _userSessionService.getUserSession();
		// Assumes a non-null session with a server list. It adds the thumbprints of all session
		// servers, not only the target, on every getServiceContent call.
		for (ServerInfo sinfo : userSession.serversInfo) {
			_vimManager.addThumbprint(sinfo.thumbprint);
		}
	}



	/*
	 * Register the extension on all connected servers
	 */
	private synchronized boolean registerExtension()
	{
		// Becomes false if any server fails. The method still tries the remaining servers.
		boolean success = true;
		
		try {
			// register extension on each server we are connected to
			UserSession userSession = _userSessionService.getUserSession();
			// A null session or server list throws here; the outer catch reports false.
			for (ServerInfo sinfo : userSession.serversInfo)
			{
				// Only TRUE is ever stored and no entry is removed, so any entry means the
				// extension is already registered on that server.
				if (registeredServers.get(sinfo.serviceGuid) != null) {
					// already registered with this server
					continue;
				}
			
				try {
					
					boolean update = false;

					ServiceContent sc = getServiceContent(_vimPort, sinfo.serviceGuid);
					if (sc == null) {
						_logger.debug("Failed to get serviceContent");
						success = false;
					} else {
						ManagedObjectReference em = sc.getExtensionManager();

						// findExtension returns null when this key is not registered on the
						// server, and the code then takes the registerExtension path.
						Extension currentExtension = _vimPort.findExtension(em,
								"com.solsaza.nexsanraid.events");

						// check if currently registered extension needs to be updated
						if (currentExtension != null) {
							String currentVersion = currentExtension.getVersion();
							// Only an exact match with the version string this method writes
							// counts as current. A null or different version, for example an older
							// one, sets update so updateExtension replaces it.
							if ((currentVersion != null) && 
									(currentVersion.equals("1.2.16"))) 
							{
								// current extension is the latest version
								_logger.debug("Events extension already registered on " + sinfo.serviceUrl);
								// An up-to-date extension is recorded and left unchanged.
								registeredServers.put(sinfo.serviceGuid, new Boolean(true));
								continue;
							} else {
								update = true;
							}
						}


						// register or update the extension
						_logger.debug("Registering events extension on " + sinfo.serviceUrl);

						Extension extension = new Extension();
						Description desc = new Description();
						extension.setVersion("1.2.16");
						extension.setKey("com.solsaza.nexsanraid.events");
						desc.setLabel("Solsaza RAID Storage events");
						desc.setSummary("Solsaza RAID Storage Events");
						extension.setCompany("Solsaza");
						extension.setDescription(desc);
						// The heartbeat time is the current time in GMT.
						GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
						DatatypeFactory dtFactory = DatatypeFactory.newInstance();
						XMLGregorianCalendar xmlCalendar = dtFactory.newXMLGregorianCalendar(cal);
						extension.setLastHeartbeatTime(xmlCalendar);
						
						// English task resource strings
						ExtensionResourceInfo task_en = new ExtensionResourceInfo();
						// The locale and module define the resource block in which the server
						// looks up the task strings by key.
						task_en.setLocale("en");
						task_en.setModule("task");

						// add all supported tasks to extension
						for (TaskDescription taskDesc : TASK_DESCRIPTIONS) {
                            // Each task id gets three English resource keys, e.g.
                            // "com.solsaza.nexsanraid.event.poolCreate.label" = "Create Solsaza
                            // storage pool".
                            ExtensionTaskTypeInfo task = new ExtensionTaskTypeInfo();
                            task.setTaskID(taskDesc.id);
                            extension.getTaskList().add(task);
                            KeyValue kv = new KeyValue();
                            kv.setKey(taskDesc.id+".category");
                            kv.setValue(taskDesc.category);
                            task_en.getData().add(kv);
                            kv = new KeyValue();
                            kv.setKey(taskDesc.id+".label");
                            kv.setValue(taskDesc.label);
                            task_en.getData().add(kv);
                            kv = new KeyValue();
                            kv.setKey(taskDesc.id+".fullFormat");
                            kv.setValue(taskDesc.fullFormat);
                            task_en.getData().add(kv);
						}
                        // One English resource block holds all keys: 24 tasks times three keys
                        // gives 72 entries.
                        extension.getResourceList().add(task_en);

						// updateExtension is used when a different version exists;
						// registerExtension when none exists.
						if (update) {
							_vimPort.updateExtension(em, extension);
						} else {
							_vimPort.registerExtension(em, extension);
						}	
						// The server is recorded only after the register or update call returns
						// without an exception.
						registeredServers.put(sinfo.serviceGuid, new Boolean(true));
					}

				} catch (Exception e) {
					// This per-server catch lets the loop continue with the next server after a
					// failure.
					_logger.debug("Failed to register event extension on " + sinfo.serviceUrl +
							": " + e.getMessage());
					success = false;
				}
			}
		} catch (Exception e) {
			_logger.debug("Failed to register event extensions", e);
			success = false;
		}
		
		return success;
	}




	/**
	 * Returns null on invalid arguments or any failure; the returned reference is the handle for
	 * updateTask and completeTask.
	 */
	public synchronized ManagedObjectReference createTask(Object target, String taskType, Boolean cancelable, String taskText) {
		ManagedObjectReference task = null;
		
		// register extension to be safe
		registerExtension();

		_logger.debug("Create Task");
		
		// Runs after registerExtension. taskType is required, and the target must be null or a
		// ManagedObjectReference.
		if (( taskType == null ) || (!(target == null || target instanceof ManagedObjectReference))) {
			_logger.debug("Invalid parameters for createTask");
			return(null);
		}
		
		ManagedObjectReference tgtObj = null;
		if (target != null)
			tgtObj = (ManagedObjectReference)target;
		
		String username = null;
		UserSession userSession = _userSessionService.getUserSession();

		_logger.debug("createTask: " + taskType +": " + taskText);
		try {
			String serverGuid = null;
			// The target's server guid selects the server. With no target, the first session
			// server is used.
			if (tgtObj != null)
				serverGuid = _objectRefService.getServerGuid(tgtObj);
			ServiceContent sc = getServiceContent(_vimPort, serverGuid);
			if (sc == null) {
				_logger.debug("Failed to get serviceContent");
				return(null);
			}

			// The user name comes from the server's current session, then from the user session,
			// and finally falls back to "".
			username = getSessionUserName(_vimPort, sc);
			if (username == null)
				username = userSession.userName;
			if (username == null)
				username = "";

			ManagedObjectReference taskManagerRef = sc.getTaskManager();
			if (taskManagerRef == null) {
				_logger.debug("Failed to get taskManager");
				return(null);
			}

			// Without a target, the task is attached to the server's root folder.
			if (tgtObj == null)
				tgtObj = sc.getRootFolder();

			try {
				// The last two arguments, parent task key and activation id, are left null.
				TaskInfo taskInfo = _vimPort.createTask(taskManagerRef, tgtObj, taskType, username, cancelable, null, null);
				if (taskInfo != null) {
					task = taskInfo.getTask();
					LocalizableMessage taskDesc = new LocalizableMessage();
					taskDesc.setKey(taskType);
					taskDesc.setMessage(taskText);
					// The description key is the task type, so the server can show the registered
					// label, and taskText is the message.
					_vimPort.setTaskDescription(task, taskDesc);
					// The task is set to RUNNING immediately, so callers get a task that already
					// shows as running.
					_vimPort.setTaskState(task, TaskInfoState.RUNNING, null, null);
				}
				
			} catch (Exception e) {
				// Any failure in this block, including one after the server has created the task,
				// makes the method return null.
				_logger.debug("Failed to create task: " + e.getMessage());
				task = null;
			}

			if (task != null) {
				_logger.debug("Created task '" + task.getValue() + "'");
			}

		} catch (Exception e) {
			_logger.debug("Failed to create task: " + e.getMessage());
			task = null;
		}
		
		return task;
	}



	/**
	 * A null or non-reference task is ignored. description appears only in the log line.
	 */
	public synchronized void updateTask(Object taskObj, Integer percent, String description) {
		ManagedObjectReference task;
		if (taskObj == null) {
			return;
		} else if (taskObj instanceof ManagedObjectReference) {
			task = (ManagedObjectReference)taskObj;
		} else {
			return;
		}
	
		_logger.debug("Update task '" + task.getValue() + "' - " + (percent!=null?percent+"% - ":"") + (description!=null?description:""));

		try {
			// The task reference's own server guid selects the server to update.
			String serverGuid = _objectRefService.getServerGuid(task);
			ServiceContent sc = getServiceContent(_vimPort, serverGuid);
			if (sc == null) {
				_logger.debug("Failed to get serviceContent");
				return;
			}

			ManagedObjectReference taskManagerRef = sc.getTaskManager();
			if (taskManagerRef == null) {
				_logger.debug("Failed to get taskManager");
				return;
			}
		
			if (percent != null) {
				// A null percent sends nothing to the server.
				_vimPort.updateProgress(task, percent);
			}

		} catch (Exception e) {
			_logger.debug("Failed to update task: " + e.getMessage());
		}
	}




	/**
	 * Silently ignores a null or non-reference task. errorCode is used only when success is false.
	 */
	public synchronized void completeTask(Object taskObj, boolean success, Object errorCode) {
		ManagedObjectReference task;
		if (taskObj == null) {
			return;
		} else if (taskObj instanceof ManagedObjectReference) {
			task = (ManagedObjectReference)taskObj;
		} else {
			return;
		}

		_logger.debug("Complete task '" + task.getValue() + "' - " + (success?"success":"failed"));

		try {
			String serverGuid = _objectRefService.getServerGuid(task);
			ServiceContent sc = getServiceContent(_vimPort, serverGuid);
			if (sc == null) {
				_logger.debug("Failed to get serviceContent");
				return;
			}

			ManagedObjectReference taskManagerRef = sc.getTaskManager();
			if (taskManagerRef == null) {
				_logger.debug("Failed to get taskManager");
				return;
			}
		
			if (success) {
				// Success sets the state with no result and no fault.
				_vimPort.setTaskState(task, TaskInfoState.SUCCESS, null, null);
			} else {
				LocalizedMethodFault fault = new LocalizedMethodFault();
				// Connection statuses map to faults: ErrorConnection to Timedout, ErrorAuth to
				// InvalidLogin, ErrorSystemMismatch to UnrecognizedHost with an empty host name,
				// and any other status to a plain VimFault.
				if (errorCode instanceof NMPConnection.ConnectStatus) {
					switch ((NMPConnection.ConnectStatus)errorCode) {
					case ErrorConnection:
						fault.setFault(new Timedout());
						break;

					case ErrorAuth:
						fault.setFault(new InvalidLogin());
						break;

					case ErrorSystemMismatch:
						UnrecognizedHost urHost = new UnrecognizedHost();
						urHost.setHostName("");
						fault.setFault(urHost);
						break;

					default:
						fault.setFault(new VimFault());
						break;
					}
				} else if (errorCode instanceof ResponseNmp) {
					// Every response code falls to the default and gives a plain VimFault.
					switch (((ResponseNmp)errorCode).responseCode) {
					default:
						fault.setFault(new VimFault());
						break;
					}
				} else if (errorCode instanceof VimFault) {
					// A VimFault passed in is reported unchanged.
					fault.setFault((VimFault)errorCode);
				} else {
					// A null or unrecognized error code gives a plain VimFault. An unrecognized
					// type is logged at trace level.
					if (errorCode != null)
						_logger.trace("completeTask: unhandled errorCode " + errorCode.getClass());
					fault.setFault(new VimFault());
				}
				// The task state is set to ERROR with the chosen fault.
				_vimPort.setTaskState(task, TaskInfoState.ERROR, null, fault);
			}

		} catch (Exception e) {
			_logger.debug("Failed to mark task as complete: " + e.getMessage());
		}
	}




	// Returns the user name from the current session
	private static String getSessionUserName(
			VimPortType vimPort, ServiceContent sc) {
		// Reads the current session's user name through the property collector. Any exception is
		// swallowed and null is returned, so createTask falls back to other names.
		String userName = null;
		try {
			ManagedObjectReference sessionManager = sc.getSessionManager();
			ManagedObjectReference propertyCollector = sc
					.getPropertyCollector();
			PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
			PropertySpec propertySpec = new PropertySpec();
			// Selects the SessionManager object itself (skip is false) and requests only the
			// currentSession.userName path.
			propertySpec.setType("SessionManager");
			ObjectSpec objectSpec = new ObjectSpec();
			objectSpec.setObj(sessionManager);
			objectSpec.setSkip(Boolean.FALSE);
			propertyFilterSpec.getObjectSet().add(objectSpec);
			List<String> propertyNames = new ArrayList<String>() {
				{
					add("currentSession.userName");
				}
			};
			for (String propertyName : propertyNames) {
				propertySpec.getPathSet().add(propertyName);
			}
			propertyFilterSpec.getPropSet().add(propertySpec);
			List<ObjectContent> objectContents = vimPort.retrieveProperties(
					propertyCollector, Collections
							.singletonList(propertyFilterSpec));

			// Process the results
			if (objectContents != null) {
				for (ObjectContent oc : objectContents) {
					List<DynamicProperty> dplist = oc.getPropSet();
					for (DynamicProperty dp : dplist) {
						// Matches the returned property by its path name. If several match, the
						// last one wins.
						if (dp.getName().equals(propertyNames.get(0))) {
							userName = (String)dp.getVal();
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return (userName);
	}


	
}
