/*
 * Receives action requests posted to /actions, reduces the action id and target list to their
 * first entries, resolves the target into an object reference URI, and dispatches on the action id
 * to one private handler. Each handler reads its parameters from the optional JSON body (usually
 * with Gson into a plain map), checks that the values it needs were found, calls the RAID service
 * and records the outcome in one shared ActionResult. The ActionResult's JSON map is the response
 * body. Parameter parse failures are logged and leave values null so the service call is skipped.
 * Exceptions that leave a handler reach handleException, which answers with status 500.
 */
package com.solsaza.nexsanraid.mvc;

import com.google.gson.Gson;
import com.solsaza.nexsanraid.SolsazaRaidService;
import com.solsaza.nmp.NMPConnectionInfo;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handles actions for any object type
 *
 **/
@Controller
@RequestMapping(value = "/actions")
public class ActionsController {
   /**
    * Every log call in this class is at debug or trace level, so none of these messages appear
    * unless those levels are enabled.
    */
   private static final Log _logger = LogFactory
         .getLog(ActionsController.class);

   // Name of plugin properties resource bundle.
   private final String RESOURCE_BUNDLE = "com_solsaza_nexsanraid";

   /**
    * Every handler except the default branch reaches the storage system through this service; the
    * controller holds no other state about systems.
    */
   private final SolsazaRaidService _raidService;
   /**
    * Used in invoke to turn the first target id into a URI, and in actionCreateVolume to turn each
    * host URN into a host reference.
    */
   private final ObjectReferenceService _objectReferenceService;

   /**
    * Spring calls this once with the injected beans; the qualifier selects the reference service
    * bean by its name, objectReferenceService.
    */
   @Autowired
   public ActionsController(SolsazaRaidService raidService, @Qualifier("objectReferenceService") ObjectReferenceService objectReferenceService) {
      _raidService = raidService;
      _objectReferenceService = objectReferenceService;
      // QueryUtil gets the same service through a static setter, so building this controller is
      // also what sets that shared value.
      QueryUtil.setObjectReferenceService(objectReferenceService);
   }

   /**
    * Handles POST only. Spring rejects a request without actionUid before this method runs, and
    * the returned map is written as the body because of ResponseBody.
    */
   @RequestMapping(method=RequestMethod.POST)
   @ResponseBody
   public Map<String, Object> invoke(@RequestParam(value = "actionUid", required = true) String actionUid,
         @RequestParam(value = "targets", required = false) String targets,
         @RequestParam(value = "json", required = false) String json) throws Exception {

      // actionUid can be a comma delimited string but only the 1st one is used here.
      String[] actionUids = actionUid.split(",");
      // An id with no comma splits to one element and is left as is. Example: "a,b" is cut to "a".
      // A value of only commas splits to an empty array, keeps its full text and falls to the
      // default branch.
      if (actionUids.length > 1) {
         _logger.debug("Multiple actions " + actionUid + " called, will use only the first");
         actionUid = actionUids[0];
      }

      // Stays null when no targets are given or the lookup fails; handlers receive the null
      // unchanged and pass it on to the service.
      URI objectRef = null;
      if (targets != null) {
         // targets can be a comma delimited string but only the 1st one is used here.
         String[] objectIds = targets.split(",");
         // The extra targets are only counted in the log; they are never resolved or acted on.
         if (objectIds.length > 1) {
            _logger.debug("Action " + actionUid + " called with " + objectIds.length + " target objects, will use only the first one");
         }

         // A targets value made only of commas splits to an empty array, so this index throws and
         // the request ends in handleException.
         String objectId = objectIds[0];
         // The decoded id is what is looked up and also what the not-found message logs.
         objectId = ObjectIdUtil.decodeParameter(objectId);
         try {
            // A reference that is not a URI fails this cast, and the ClassCastException is caught
            // below like any other lookup failure.
            objectRef = (URI) _objectReferenceService.getReference(objectId);
         } catch (Exception e) {
            // lookup failure leaves objectRef null
         }
         // Only logged; dispatch still goes ahead, so a handler may call the service with a null
         // reference.
         if (objectRef == null) {
            _logger.debug("Object not found with id: " + objectId);
         }
      }

      // One result object per request, built before dispatch so that every branch, including the
      // default, fills in the same instance.
      ActionResult actionResult = new ActionResult(actionUid, RESOURCE_BUNDLE);

      // Matching is exact and case sensitive. Several ids share one handler: refresh and open for
      // both system and volume go to actionRefreshSystem, and restart and shutdown both go to
      // actionStartMaintenance, which takes the real operation from the JSON "Action" field rather
      // than from the id.
      switch (actionUid) {
      // Adding a system passes no objectRef, because the target does not exist until the service
      // creates it.
      case "com.solsaza.nexsanraid.system.addSystem":
         actionAddSystem(actionUid, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.editSystem":
         actionEditSystem(actionUid, objectRef, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.removeSystem":
         actionRemoveSystem(actionUid, objectRef, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.refreshSystem":
      case "com.solsaza.nexsanraid.volume.refreshSystem":
      case "com.solsaza.nexsanraid.system.openSystem":
      case "com.solsaza.nexsanraid.volume.openSystem":
         actionRefreshSystem(actionUid, objectRef, json, actionResult);
         break;
      // Both refreshAll ids ignore any target and work on all systems through one service call.
      case "com.solsaza.nexsanraid.system.refreshAll":
      case "com.solsaza.nexsanraid.volume.refreshAll":
         actionRefreshAll(actionUid, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.beaconSystem":
         actionBeaconSystem(actionUid, objectRef, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.restartSystem":
      case "com.solsaza.nexsanraid.system.shutdownSystem":
         actionStartMaintenance(actionUid, objectRef, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.renameSystem":
         actionRenameSystem(actionUid, objectRef, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.editSpare":
         actionSetDriveHotSpare(actionUid, objectRef, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.renameInit":
         actionRenameInitiator(actionUid, objectRef, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.deleteInit":
         actionDeleteInitiator(actionUid, objectRef, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.createPool":
         actionCreatePool(actionUid, objectRef, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.renamePool":
         actionRenamePool(actionUid, objectRef, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.deletePool":
    	 actionDeletePool(actionUid, objectRef, json, actionResult);
         break;
      case "com.solsaza.nexsanraid.system.createVolume":
          actionCreateVolume(actionUid, objectRef, json, actionResult);
          break;
      case "com.solsaza.nexsanraid.volume.renameVolume":
    	  actionRenameVolume(actionUid, objectRef, json, actionResult);
    	  break;
      case "com.solsaza.nexsanraid.volume.expandVolume":
    	  actionExpandVolume(actionUid, objectRef, json, actionResult);
    	  break;
      case "com.solsaza.nexsanraid.volume.assignVolume":
    	  actionAssignVolume(actionUid, objectRef, json, actionResult);
    	  break;
      case "com.solsaza.nexsanraid.volume.deleteVolume":
          actionDeleteVolume(actionUid, objectRef, json, actionResult);
          break;
      case "com.solsaza.nexsanraid.volume.createDatastore":
          actionCreateDatastore(actionUid, objectRef, json, actionResult);
          break;
      case "com.solsaza.nexsanraid.volume.importDatastore":
          actionImportDatastore(actionUid, objectRef, json, actionResult);
          break;
      case "com.solsaza.nexsanraid.volume.renameDatastore":
          actionRenameDatastore(actionUid, objectRef, json, actionResult);
          break;
      // An unknown id throws nothing: the result carries an error message and the response is
      // still a normal map rather than a 500.
      default:
         String warning = "Action not implemented yet! " + actionUid;
         _logger.debug(warning);
         actionResult.setErrorLocalizedMessage(warning);
         break;
      }

      // The map is built only after the chosen handler has recorded success or failure.
      return actionResult.getJsonMap();
   }

   /**
    * The whole JSON body is read as the connection details rather than as a parameter map.
    */
   private void actionAddSystem(String actionUid, String json, ActionResult actionResult) {
      NMPConnectionInfo connectionInfo = null;
      if (json != null) {
         Gson gson = new Gson();
         // Malformed JSON throws here, outside the try block below, so it reaches handleException
         // as a 500.
         connectionInfo = gson.fromJson(json, NMPConnectionInfo.class);
      } else {
         // With no body, connectionInfo stays null and is still passed to addSystem.
         _logger.debug("Missing json data for " + actionUid);
      }

   	  Object result = null;
   	  // Storing the exception in result lets one instanceof chain handle both normal returns and
   	  // failures.
   	  try {
         result = _raidService.addSystem(connectionInfo);
	  } catch (Exception e) {
		 result = e;
	  }

   	  // Only a URI counts as success; it is reported as an added object of type
   	  // nexsanraid:SolsazaSystem and also as a change with an empty message.
   	  if (result instanceof URI) {
         actionResult.setObjectAddedResult((URI)result, "nexsanraid:SolsazaSystem", null);
         actionResult.setObjectChangedResult(true, "");
   	  } else if (result instanceof AccessControlException) {
         // Only access control failures show the exception text; any other exception, null or
         // non-URI return gets the generic address and credentials message.
         actionResult.setErrorMessage("Failed to add Solsaza system - " + ((Exception)result).getMessage());
   	  } else {
         actionResult.setErrorMessage("Failed to add Solsaza system - check address and credentials.");
   	  }
   }

   /**
    * Like actionAddSystem, this reads the body as connection details, and malformed JSON escapes
    * to handleException.
    */
   private void actionEditSystem(String actionUid, URI objectRef, String json, ActionResult actionResult) {
      NMPConnectionInfo connectionInfo = null;
      if (json != null) {
         Gson gson = new Gson();
         connectionInfo = gson.fromJson(json, NMPConnectionInfo.class);
      } else {
         _logger.debug("Missing json data for " + actionUid);
      }

	  // Called even when json was missing, with connectionInfo null; the service's boolean is
	  // passed straight through to the result.
	  boolean result = _raidService.updateCredentials(objectRef, connectionInfo);
	  actionResult.setObjectChangedResult(
			result,
			"Failed to update Solsaza system connection. See task log for more information.");

   }

   /**
    * Takes no parameters from the body; the deleted-result form is used instead of the
    * changed-result form used by most handlers.
    */
   private void actionRemoveSystem(String actionUid, URI objectRef, String json, ActionResult actionResult) {
      boolean result = _raidService.removeSystem(objectRef);
      actionResult.setObjectDeletedResult(
            result,
            "Failed to remove Solsaza system. See task log for more information.");
   }

   /**
    * One handler serves refresh and open for both systems and volumes; objectRef is whatever
    * target the UI sent.
    */
   private void actionRefreshSystem(String actionUid, URI objectRef, String json, ActionResult actionResult) {
	  boolean result = _raidService.refreshSystem(objectRef);
	  actionResult.setObjectChangedResult(
			result,
			"Failed to refresh Solsaza system. See task log for more information.");
   }

   private void actionRefreshAll(String actionUid, String json, ActionResult actionResult) {
	  boolean result = _raidService.refreshAll();
	  // Success carries no message; failure is a plain error message, not an object-changed
	  // result.
	  if (result) {
         actionResult.setResult(true, null);
	  } else {
         actionResult.setErrorMessage("Failed to refresh one or more Solsaza systems. See task log for more information.");
	  }
   }

   private void actionBeaconSystem(String actionUid, URI objectRef, String json, ActionResult actionResult) {
      Boolean beacon = null;
      boolean result = false;

      // Gson returns null for a null body, so the map lookup below throws, the catch logs it and
      // beacon stays null.
      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         // Gson reads JSON booleans as Boolean, so {"BeaconOn": true} fails this check; only the
         // string form is accepted.
         if (jsonParams.get("BeaconOn") instanceof String) {
            // Case is ignored: "TRUE" gives true, while any other text, such as "yes", gives
            // false.
            beacon = ((String)jsonParams.get("BeaconOn")).toLowerCase().equals("true");
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      // Without a usable BeaconOn value the service is not called and result stays false, which
      // reports a failure.
      if (beacon != null)
         result = _raidService.setSystemBeacon(objectRef, beacon);

      actionResult.setObjectChangedResult(
    		result,
    		"Failed to beacon Solsaza system. See task log for more information.");
   }

   private void actionStartMaintenance(String actionUid, URI objectRef, String json, ActionResult actionResult) {
      String action = null;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         // The Action text is passed on unchecked; deciding between restart and shutdown is left
         // to the service.
         if (jsonParams.get("Action") instanceof String) {
            action = (String)jsonParams.get("Action");
         }
         } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      // A missing or non-string Action skips the service and reports a failure.
      if (action != null)
         result = _raidService.startSystemMaintenance(objectRef, action);

      actionResult.setObjectChangedResult(
            result,
            "Failed to start Solsaza system maintenance. See task log for more information.");
   }

   private void actionRenameSystem(String actionUid, URI objectRef, String json, ActionResult actionResult) {
	  String newName = null;
	  boolean result = false;

	  try {
		 Gson gson = new Gson();
	     @SuppressWarnings("unchecked")
	     Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
	     // An empty FriendlyName is still a String, so it passes this check and is sent to the
	     // service.
	     if (jsonParams.get("FriendlyName") instanceof String) {
	        newName = (String)jsonParams.get("FriendlyName");
	     }
	  } catch (Exception e) {
	     _logger.debug("Failed to get action parameters for " + actionUid);
	  }

      if (newName != null)
         result = _raidService.setSystemName(objectRef, newName);

      actionResult.setObjectChangedResult(
            result,
            "Failed to update Solsaza system name. See task log for more information.");
   }

   /**
    * Both the disk number and the spare flag are needed; if either is missing or unparsable,
    * nothing is sent and a failure is reported.
    */
   private void actionSetDriveHotSpare(String actionUid, URI objectRef, String json, ActionResult actionResult) {
	  Integer diskno = null;
	  Boolean spare = null;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         if (jsonParams.get("diskno") instanceof String) {
        	// The number must arrive as a JSON string of digits: "3" gives 3, while "3.0" throws
        	// NumberFormatException. Because that exception is thrown before hotspare is read,
        	// spare then stays null as well.
        	diskno = Integer.parseInt((String)jsonParams.get("diskno"));
         }
         if (jsonParams.get("hotspare") instanceof String) {
        	// Same rule as BeaconOn: only "true" in any case sets the spare flag, and any other
        	// text clears it.
        	spare = ((String)jsonParams.get("hotspare")).toLowerCase().equals("true");
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      if (diskno != null &&  spare != null)
         result = _raidService.setDriveHotSpare(objectRef, diskno, spare);

      actionResult.setObjectChangedResult(
            result,
            "Failed to set hot spare. See task log for more information.");
   }

   private void actionRenameInitiator(String actionUid, URI objectRef, String json, ActionResult actionResult) {
	  String hostIdent = null;
	  String newName = null;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         if (jsonParams.get("InitName") instanceof String) {
        	newName = (String)jsonParams.get("InitName");
         }
         if (jsonParams.get("hostident") instanceof String) {
        	 hostIdent = (String)jsonParams.get("hostident");
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      // The initiator is chosen by hostident and renamed to InitName; both must be present
      // strings.
      if (newName != null && hostIdent != null)
         result = _raidService.setInitiatorName(objectRef, hostIdent, newName);

      actionResult.setObjectChangedResult(
            result,
            "Failed to update Solsaza initiator name. See task log for more information.");
   }

   private void actionDeleteInitiator(String actionUid, URI objectRef, String json, ActionResult actionResult) {
	  String hostIdent = null;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         if (jsonParams.get("hostident") instanceof String) {
        	 hostIdent = (String)jsonParams.get("hostident");
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      // Only hostident is needed; objectRef names the system the initiator belongs to.
      if (hostIdent != null)
         result = _raidService.deleteInitiator(objectRef, hostIdent);

      actionResult.setObjectChangedResult(
            result,
            "Failed to delete Solsaza initiator. See task log for more information.");
   }

   private void actionCreatePool(String actionUid, URI objectRef, String json, ActionResult actionResult) {
	  String poolName = null;
	  String raidLevel = null;
	  // Starts empty rather than null, so the size check below covers both a missing key and a
	  // failed parse.
	  List<Integer> disks = new ArrayList<Integer>();
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         if (jsonParams.get("PoolName") instanceof String) {
        	poolName = (String)jsonParams.get("PoolName");
         }
         if (jsonParams.get("RaidLevel") instanceof String) {
     	    raidLevel = (String)jsonParams.get("RaidLevel");
         }
         // Example: "1,2,5" gives [1, 2, 5]. Integer.parseInt does not trim, so "1, 2" fails at "
         // 2". A failure empties the list, so no pool is created from part of it. An empty string
         // leaves the list empty, and the service is not called.
         if (jsonParams.get("disks") instanceof String) {
        	String disks_str = (String)jsonParams.get("disks");
        	if (disks_str.length() > 0) {
         	  List<String> disks_list = Arrays.asList(disks_str.split(","));
         	  for (String disk : disks_list) {
             	 disks.add(Integer.parseInt(disk));
         	  }
        	}
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
         disks.clear();
      }

      // Pool name and RAID level are passed as given, so an empty string for either still reaches
      // the service.
      if (poolName != null && raidLevel != null && disks.size() > 0)
         result = _raidService.createPool(objectRef, disks, raidLevel, poolName);

      actionResult.setObjectChangedResult(
            result,
            "Failed to create Solsaza storage pool. See task log for more information.");
   }

   private void actionRenamePool(String actionUid, URI objectRef, String json, ActionResult actionResult) {
	  String poolID = null;
	  String newName = null;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         // For this action PoolName holds the new name, while poolid chooses which pool is
         // renamed.
         if (jsonParams.get("PoolName") instanceof String) {
        	newName = (String)jsonParams.get("PoolName");
         }
         if (jsonParams.get("poolid") instanceof String) {
        	poolID = (String)jsonParams.get("poolid");
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      if (newName != null && poolID != null)
         result = _raidService.setPoolName(objectRef, poolID, newName);

      actionResult.setObjectChangedResult(
            result,
            "Failed to update Solsaza storage pool name. See task log for more information.");
   }

   private void actionDeletePool(String actionUid, URI objectRef, String json, ActionResult actionResult) {
	  String poolID = null;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         if (jsonParams.get("poolid") instanceof String) {
        	 poolID = (String)jsonParams.get("poolid");
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      // A missing poolid skips the service and reports a failure.
      if (poolID != null)
         result = _raidService.deletePool(objectRef, poolID);

      actionResult.setObjectChangedResult(
            result,
            "Failed to delete Solsaza storage pool. See task log for more information.");
   }

   private void actionCreateDatastore(String actionUid, URI objectRef, String json, ActionResult actionResult) {
      String newName = null;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         if (jsonParams.get("DatastoreName") instanceof String) {
            newName = (String)jsonParams.get("DatastoreName");
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      // Only DatastoreName is read; objectRef is the volume the UI targeted.
      if (newName != null)
         result = _raidService.createDatastore(objectRef, newName);

      actionResult.setObjectChangedResult(
            result,
            "Failed to create datastore. See task log for more information.");
   }

   private void actionImportDatastore(String actionUid, URI objectRef, String json, ActionResult actionResult) {
      String namingDS = null;
      String namingVM = null;
      String vmIdentity = null;
      boolean registerVM = false;
      boolean registerTemplate = false;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         if (jsonParams.get("DatastoreName") instanceof String) {
        	namingDS = (String)jsonParams.get("DatastoreName");
         }
         // Any non-empty string turns the flag on, so "false" also gives true; only an empty or
         // absent value leaves it off.
         if (jsonParams.get("RegisterVM") instanceof String && ((String)jsonParams.get("RegisterVM")).length() > 0) {
        	registerVM = true;
         }
         // Same rule as RegisterVM: any non-empty RegisterTemplate string sets the flag.
         if (jsonParams.get("RegisterTemplate") instanceof String && ((String)jsonParams.get("RegisterTemplate")).length() > 0) {
        	registerTemplate = true;
         }
         if (jsonParams.get("VMName") instanceof String) {
            namingVM = (String)jsonParams.get("VMName");
         }
         if (jsonParams.get("VMIdentity") instanceof String) {
        	vmIdentity = (String)jsonParams.get("VMIdentity");
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      // Unlike the other handlers, the service is called without any check, even after a parse
      // failure, with whatever values were read, possibly all null and false.
      result = _raidService.importDatastore(objectRef, namingDS, namingVM, registerVM, registerTemplate, vmIdentity);

      actionResult.setObjectChangedResult(
            result,
            "Failed to import datastore. See task log for more information.");
   }

   private void actionRenameDatastore(String actionUid, URI objectRef, String json, ActionResult actionResult) {
      String newName = null;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         // Same key as actionCreateDatastore; here it is the new name for the datastore behind
         // objectRef.
         if (jsonParams.get("DatastoreName") instanceof String) {
            newName = (String)jsonParams.get("DatastoreName");
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      if (newName != null)
         result = _raidService.setDatastoreName(objectRef, newName);

      actionResult.setObjectChangedResult(
            result,
            "Failed to update datastore name. See task log for more information.");
   }

   private void actionCreateVolume(String actionUid, URI objectRef, String json, ActionResult actionResult) {
      String poolID = null;
      String volumeName = null;
      Long volumeCapacity = null;
      // Holds host references resolved by the reference service, not the raw URN strings.
      List<Object> hosts = new ArrayList<Object>();
      String datastoreName = null;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         // Logs the raw request body at trace level before any field is read.
         _logger.trace("actionCreateVolume: json=" + json);
         if (jsonParams.get("poolid") instanceof String) {
            poolID = (String)jsonParams.get("poolid");
         }
         if (jsonParams.get("VolumeName") instanceof String) {
            volumeName = (String)jsonParams.get("VolumeName");
         }
         if (jsonParams.get("VolumeSizeBytes") instanceof String) {
            String volumeSize = (String)jsonParams.get("VolumeSizeBytes");
            // The size must be a string of decimal digits in bytes: "2048" gives 2048L, while
            // "2048.0" or "1e9" throws and ends the parse.
            volumeCapacity = Long.parseLong(volumeSize);
         }
         // Each URN is resolved separately, and ones that resolve to null are dropped. A lookup
         // that throws ends parsing here, and no volume is created.
         if (jsonParams.get("hosts") instanceof String) {
            String hosts_str = (String)jsonParams.get("hosts");
            if (hosts_str.length() > 0) {
               List<String> hostUrns = Arrays.asList(hosts_str.split(","));
               for (String hostUrn : hostUrns) {
                  Object host = _objectReferenceService.getReference(hostUrn);
                  if (host != null) {
                     hosts.add(host);
                  }
               }
            }
         }
         // A datastore name is kept only when DatastoreCreate is a non-empty string; otherwise
         // null is passed and no datastore name goes with the volume.
         if (jsonParams.get("DatastoreCreate") instanceof String) {
            String datastoreCreate = (String) jsonParams.get("DatastoreCreate");
            if (datastoreCreate.length() > 0) {
               if (jsonParams.get("DatastoreName") instanceof String) {
                  datastoreName = (String)jsonParams.get("DatastoreName");
               }
            }
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid, e);
         // Clearing poolID makes any parse failure skip the service, even when poolid had already
         // been read, such as a bad size found after it; hosts found so far are then dropped.
         poolID = null;
      }

      // Hosts and datastore name are optional: an empty host list and a null name are both passed
      // on as they are.
      if (poolID != null && volumeName != null && volumeCapacity != null)
         result = _raidService.createVolume(objectRef, poolID, volumeName, volumeCapacity, hosts, datastoreName);

      actionResult.setObjectChangedResult(
            result,
            "Failed to create Solsaza volume. See task log for more information.");
   }

   private void actionRenameVolume(String actionUid, URI objectRef, String json, ActionResult actionResult) {
      String newName = null;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         // Same FriendlyName key as actionRenameSystem, applied here to the volume behind
         // objectRef.
         if (jsonParams.get("FriendlyName") instanceof String) {
            newName = (String)jsonParams.get("FriendlyName");
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      if (newName != null)
         result = _raidService.setVolumeName(objectRef, newName);

      actionResult.setObjectChangedResult(
            result,
            "Failed to update Solsaza volume name. See task log for more information.");
   }

   private void actionExpandVolume(String actionUid, URI objectRef, String json, ActionResult actionResult) {
      Long newCapacity = null;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         if (jsonParams.get("VolumeSizeBytes") instanceof String) {
            String volumeSize = (String)jsonParams.get("VolumeSizeBytes");
            // The size is read as a whole byte count; Long.parseLong rejects decimals and
            // exponents, which leaves newCapacity null and skips the service.
            newCapacity = Long.parseLong(volumeSize);
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      if (newCapacity != null)
         result = _raidService.expandVolume(objectRef, newCapacity);

      actionResult.setObjectChangedResult(
            result,
            "Failed to expand Solsaza volume. See task log for more information.");
   }

   private void actionAssignVolume(String actionUid, URI objectRef, String json, ActionResult actionResult) {
	  List<String> newIdents = null;
      boolean result = false;

      try {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> jsonParams = gson.fromJson(json, Map.class);
         // A missing or non-string idents key leaves newIdents null and skips the service, but an
         // empty string still calls it with an empty list. Example: "a,b" gives ["a", "b"], and
         // spaces are kept, so "a, b" gives ["a", " b"].
         if (jsonParams.get("idents") instanceof String) {
        	String ident_str = (String)jsonParams.get("idents");
        	if (ident_str.length() > 0) {
          	  // Arrays.asList gives a fixed-size list backed by the split array; adding to or
          	  // removing from it would throw.
          	  newIdents = Arrays.asList(ident_str.split(","));
          	} else {
          	  newIdents = new ArrayList<String>();
          	}
         }
      } catch (Exception e) {
         _logger.debug("Failed to get action parameters for " + actionUid);
      }

      if (newIdents != null)
         result = _raidService.assignVolume(objectRef, newIdents);

      actionResult.setObjectChangedResult(
            result,
            "Failed to assign Solsaza volume. See task log for more information.");
   }

   private void actionDeleteVolume(String actionUid, URI objectRef, String json, ActionResult actionResult) {
      boolean result = false;

      // Deletes only the volume behind objectRef; the body is not read.
      result = _raidService.deleteVolume(objectRef);

      actionResult.setObjectDeletedResult(
            result,
            "Failed to delete Solsaza volume. See task log for more information.");
   }

   /**
    * Catches any exception thrown out of this controller's request handling, such as malformed
    * JSON in actionAddSystem or actionEditSystem or an empty targets array.
    */
   @ExceptionHandler(Exception.class)
   @ResponseBody
   public Map<String, String> handleException(Exception ex, HttpServletResponse response) {
      // The status is set on the response directly, so the client sees 500 while the body is still
      // a JSON map.
      response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
      Map<String, String> errorMap = new HashMap<String, String>();
      errorMap.put("message", ex.getMessage());

      // Only the direct cause's message is added; deeper causes appear only in the stack trace
      // text.
      if (ex.getCause() != null) {
         errorMap.put("cause", ex.getCause().getMessage());
      }

      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);

      // The full trace, including any causes, is written into the StringWriter and returned to the
      // client as the stackTrace entry.
      ex.printStackTrace(pw);

      errorMap.put("stackTrace", sw.toString());

      return errorMap;
   }
}
