/*
 * Watches one VIM server for host and datastore changes on a background thread and reports them
 * through a callback. run() takes a port from the manager and binds it to the server's URL and
 * session cookie. It then creates its own property collector with a filter over every host and
 * datastore, and loops on waitForUpdatesEx. handleUpdate turns each update set into ResObjectInfo
 * entries, using SolsazaVimUtils to parse properties, and hands them to the callback on this
 * thread. close(), called from another thread, sets the stop flag and cancels the pending wait;
 * run then destroys the filter and collector and releases the port.
 */
package com.solsaza.nexsanraid;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VimPortType;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SolsazaVimMonitor extends Thread implements AutoCloseable
{
   private static final Log _logger = LogFactory.getLog(SolsazaVimMonitor.class);
   /**
    * Supplies the VIM port at the start of run and takes it back in the finally block on every
    * exit path.
    */
   private final SolsazaVimManager _vimManager;
   /**
    * Maps each changed object's type and value, together with the server GUID, to the reference
    * object handed to the callback.
    */
   private final VimObjectReferenceService _objectRefService;
   private final ServerInfo _serverInfo;
   /**
    * Receives one list of changed objects per update set, called on the monitor thread.
    */
   private final SolsazaVimMonitorCallback _callback;
   /**
    * Both this and the collector below are set inside run and read by close from another thread to
    * cancel the pending wait; close skips the cancel while either is still null.
    */
   private VimPortType _vimPort = null;
   private ManagedObjectReference _propertyCollector = null;
   /**
    * Written by close and read before every wait; volatile so the monitor thread sees the write.
    */
   private volatile boolean _stop = false;
   /**
    * Used as both the type and the value of the reference that fetches ServiceContent.
    */
   private static final String SERVICE_INSTANCE = "ServiceInstance";
   
   /** Create a VIM session to monitor for storage topography changes */
   public SolsazaVimMonitor(VimObjectReferenceService objectRefService, SolsazaVimManager vimManager, ServerInfo serverInfo, 
         SolsazaVimMonitorCallback callback)
   {
      // Only these two are checked; the object reference service and the callback are first used
      // when an update is handled.
      if ((vimManager == null) || (serverInfo == null))
      {  throw new IllegalArgumentException("constructor args cannot be null."); }
      _vimManager = vimManager;
      _objectRefService = objectRefService;
      _serverInfo = serverInfo;
      _callback = callback;
   }
   
   @Override
   public void run()
   {
      _logger.trace("Creating monitor session to " + _serverInfo.serviceUrl);
      try 
      {
         _vimPort = _vimManager.getThreadVimPort();
         // Binds the port to the server's URL and session cookie; on failure this returns null,
         // the next line throws, and the outer catch logs it before cleanup.
         ServiceContent sc = getServiceContent(_vimPort);
         ManagedObjectReference rootObj = sc.getRootFolder();
         ManagedObjectReference rootPropertyCollector = sc.getPropertyCollector();
         // A collector owned by this monitor, so cancelWaitForUpdates in close and the destroy
         // calls below act only on its filter and waits.
         _propertyCollector = _vimPort.createPropertyCollector(rootPropertyCollector);
         
         // Covers every host and datastore reachable from the root folder, reporting name,
         // overallStatus and either runtime and config or summary and info.
         PropertyFilterSpec propertyFilterSpec = SolsazaVimUtils.buildSanTopologyPropertyFilterSpec(rootObj);
         // partialUpdates is false, so a change inside a nested property reports the whole
         // property, which the parser needs because it casts config, runtime, summary and info to
         // their full types.
         ManagedObjectReference propFilter = _vimPort.createFilter(_propertyCollector, propertyFilterSpec, false);
         
        // Loop monitoring changes until asked to stop, then exit
        String version = "";
         while (true)
         {
            // Checked before each wait, so a close() that came before the collector existed, and
            // so could not cancel anything, still stops the loop.
            if (_stop) { break; }
            try 
            {  // Waits for property changes
               _logger.trace("Waiting for updates on " + _serverInfo.serviceUrl);
               // With null options the call blocks until changes arrive; close() cancels it, which
               // makes it throw and leads to the break in the catch below.
               UpdateSet update = _vimPort.waitForUpdatesEx(_propertyCollector, version, null);
               if ((update != null) && (update.getFilterSet() != null))
               {  // Got a change set
                  _logger.trace("Update on " + _serverInfo.serviceUrl);
                  handleUpdate(update);
                  // The version is taken only after the set is handled, so the next wait returns
                  // only changes made after this set.
                  version = update.getVersion(); 
               } 
               else { _logger.trace("No update on " + _serverInfo.serviceUrl + "!"); }
          } 
            catch (Exception e) 
          { _logger.trace("WaitForUpdates failed: ", e); break; }  //Abort monitor if WaitForUpdates throws 
         }
         
         // Clean out current filters and collectors
         try { _vimPort.destroyPropertyFilter(propFilter);
            // If destroying the filter throws, this line is skipped and the collector stays
            // non-null, so the finally block tries again.
            _vimPort.destroyPropertyCollector(_propertyCollector);
            // Cleared so the finally block does not destroy the same collector twice.
            _propertyCollector = null;
      } catch (Exception e) { }
      }
      catch (Exception e) { _logger.debug("Monitor session error to " + _serverInfo.serviceUrl, e); }
      finally
      {  // A collector left by a failed start is destroyed too
         // Covers a failure after the collector was created, such as createFilter throwing.
         try { if (_propertyCollector != null) { _vimPort.destroyPropertyCollector(_propertyCollector); } }
         catch (Exception e) { }
         // Release VIM connection
         try { _vimManager.releaseThreadVimPort(); }
         catch (Exception e) { }
      }
      _logger.trace("Stopped monitor session to " + _serverInfo.serviceUrl);
   }

   // Stop listening for changes
   @Override
   public void close()
   {
      // Does nothing before the thread is started or after run has returned.
      if (isAlive())
      {  // Stop the thread
         _logger.debug("Stopping monitor session to " + _serverInfo.serviceUrl);
         // Set before cancelling, so a thread that is between waits exits at the next check
         // instead of waiting again.
         _stop = true;
         if ((_vimPort != null) && (_propertyCollector != null)) 
         {  // Prod WaitForUpdates by cancelling it with exception
            try { _vimPort.cancelWaitForUpdates(_propertyCollector); }
            catch (Exception e) { _logger.trace("Error in cancelWaitForUpdates: ", e); }
         } 
      }
   }

   // Parse a change event and notify about any relevant objects
   private void handleUpdate(UpdateSet update)
   {
      // Collects one entry per reported host or datastore; handed to the callback even when empty.
      List<ResObjectInfo> changedObjs = new ArrayList<ResObjectInfo>();
      
       List<PropertyFilterUpdate> pfus = update.getFilterSet();
       for (PropertyFilterUpdate pfu : pfus) 
       {
           List<ObjectUpdate> listobup = pfu.getObjectSet();
           for (ObjectUpdate oup : listobup)
           {
              ManagedObjectReference resObject = oup.getObj();
              // Resolved before the type check, so this lookup runs for every object in the set.
              Object morObject = _objectRefService.getReference(resObject.getType(), resObject.getValue(), _serverInfo.serviceGuid);
              String objectType = resObject.getType();
              // Only the two types with property specs in the filter are handled; any other type
              // is logged and skipped.
              if ((!objectType.equals("Datastore")) && (!objectType.equals("HostSystem"))) 
              { _logger.trace("Unexpected update for object type " + objectType); continue; }
              if (oup.getKind() == ObjectUpdateKind.LEAVE)
              {  // Object has been removed, report it with no properties
                 // Only the reference is filled; keys, name, status and accessible are all null
                 // for a removed object.
                 ResObjectInfo removedObj = new ResObjectInfo(null, morObject, null, null, null);
                 _logger.trace("Removed " + resObject.getType() + ":" + resObject.getValue());
                 changedObjs.add(removedObj);
              }
              else 
              {  // Have a new or modified object 
                 // A fresh instance per object, so values from one object never carry into the
                 // next.
                 SolsazaVimObjectProperties objProps = new SolsazaVimObjectProperties();
               List<PropertyChange> propChanges = oup.getChangeSet();
               for (int pci = 0; pci < propChanges.size(); pci++) 
               {
                  // A failing property, such as a value of an unexpected type, is dropped on its
                  // own and the rest of the change set is still parsed.
                  try {
                     // A removed property carries no value to parse, so it leaves the field
                     // untouched.
                     if (propChanges.get(pci).getOp() == PropertyChangeOp.REMOVE) { continue; }
                     String propName = propChanges.get(pci).getName();
                     Object propValue = propChanges.get(pci).getVal();
                     _logger.trace("   " + propName);
                     // The parser's rules settle precedence: a host whose runtime says
                     // notResponding ends with status "Not responding" whether overallStatus came
                     // before or after it.
                     SolsazaVimUtils.parseVimObjectProperty(objProps, objectType, propName, propValue);
                  } 
                  catch (Exception e) { }
               }
               _logger.trace("Updated " + resObject.getType() + ":" + resObject.getValue());
               if (objProps.name != null) { _logger.trace("  name       = " + objProps.name); }
               if (objProps.accessible != null) { _logger.trace("  accessible = " + objProps.accessible.toString()); }
               if (objProps.status != null) { _logger.trace("  status     = " + objProps.status); }
               if (objProps.keys != null) 
               {
                  // An empty list means identities were reported but none were usable, and it
                  // still counts as a change below.
                  if (objProps.keys.size() > 0)
                  { for (String ident : objProps.keys) { _logger.trace("  ident      = " + ident); } }
                  else { _logger.trace("  ident      = (none)"); }
               }
               // An object that set none of the four fields, for example one with only REMOVE
               // operations, adds nothing.
               if ((objProps.keys != null) || (objProps.name != null) || (objProps.status != null) || (objProps.accessible != null))
               {  // Add to list of stuff for UI to refresh
                  ResObjectInfo changedObj = new ResObjectInfo(objProps.keys, morObject, objProps.name, objProps.status, objProps.accessible);
                changedObjs.add(changedObj); 
            }
           }
       }
     }
      
      // Forward any useful change set to UI
      _callback.doSolsazaVimMonitorEvent(changedObjs);
   }

   private ServiceContent getServiceContent(VimPortType vimPort)
   {
      ServiceContent serviceContent = null;
      try 
      {
         String sessionCookie = _serverInfo.sessionCookie;
         String serviceUrl = _serverInfo.serviceUrl;
         _logger.debug("getServiceContent: serviceUrl= " + serviceUrl);
         List<String> values = new ArrayList<String>();
         // Reuses the existing session through its cookie, so no login call is made on this port.
         values.add("vmware_soap_session=" + sessionCookie);
         Map<String, List<String>> reqHeaders = new HashMap<String, List<String>>();
         reqHeaders.put("Cookie", values);
         Map<String, Object> reqContext = ((BindingProvider) vimPort).getRequestContext();
         reqContext.put("javax.xml.ws.service.endpoint.address", serviceUrl);
         // Keeps the session cookie for every later call made on this port.
         reqContext.put("javax.xml.ws.session.maintain", true);
         reqContext.put("javax.xml.ws.http.request.headers", reqHeaders);
         // ServiceInstance is the fixed root reference from which ServiceContent is read.
         ManagedObjectReference svcInstanceRef = new ManagedObjectReference();
         svcInstanceRef.setType(SERVICE_INSTANCE);
         svcInstanceRef.setValue(SERVICE_INSTANCE);
         serviceContent = vimPort.retrieveServiceContent(svcInstanceRef);
      }
      catch (Exception e) { _logger.debug("getServiceContent error: ", e); }
      // Null when any step above threw.
      return serviceContent;
    }
}
