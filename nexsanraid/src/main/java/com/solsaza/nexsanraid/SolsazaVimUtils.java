/*
 * Builds PropertyCollector filter specs for the vSphere inventory and turns reported property
 * values into SolsazaVimObjectProperties fields. buildSanTopologyPropertyFilterSpec combines two
 * folder walks and a per-type property list into the filter that SolsazaVimMonitor watches.
 * parseVimObjectProperty decodes each change that filter delivers, letting connection and
 * accessibility states outrank the overall status colour. The remaining builders make
 * single-purpose filters: from a datastore up to its datacenter, from a host up to its compute
 * resource, and from a folder down to its virtual machines. Traversal specs refer to each other by
 * name, so a recursive walk is a TraversalSpec whose select set holds a SelectionSpec carrying its
 * own name.
 */
package com.solsaza.nexsanraid;

import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostSerialAttachedHba;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Utility functions for reading VIM storage topology information for LUN identification */
public final class SolsazaVimUtils
{
   private static final Log _logger = LogFactory.getLog(SolsazaVimUtils.class);
   /**
    * Only extent disk names beginning with this become datastore keys, and substring(4) later
    * strips the leading "naa." from them.
    */
   private static final String SOLSAZA_LUN_NAA_PREFIX = "naa.6000402"; //For each LUN, the naa ID will start with this string
   
   /**
    * Returns one Folder spec as the entry point; the other specs are reached only through its
    * select set, giving the walk root folder, child entities, datacenter host folder, nested
    * folders, compute resource, host.
    */
   protected static SelectionSpec[] buildHostTraversal()
   {
      SelectionSpec sspecvfolders = new SelectionSpec();
      // A by-name reference back to the folder spec below; the names must match exactly for the
      // recursion to resolve.
      sspecvfolders.setName("VisitHostFolders");
      
      TraversalSpec dcToHosts = new TraversalSpec();
      dcToHosts.setType("Datacenter");
      dcToHosts.setSkip(Boolean.FALSE);
      // From a datacenter, enter its host folder and continue with the folder walk.
      dcToHosts.setPath("hostFolder");
      dcToHosts.setName("dcToHostFolder");
      dcToHosts.getSelectSet().add(sspecvfolders);
      
      TraversalSpec visitFolders = new TraversalSpec();
        visitFolders.setType("Folder");
      visitFolders.setPath("childEntity");
        visitFolders.setSkip(Boolean.FALSE);
      visitFolders.setName("VisitHostFolders");

      
      TraversalSpec crToHost = new TraversalSpec();
      crToHost.setType("ComputeResource");
      // Last hop, from a compute resource to its HostSystem objects; nothing is selected beyond
      // the hosts.
      crToHost.setPath("host");
        crToHost.setSkip(Boolean.FALSE);
        crToHost.setName("crToHost");
      
      List<SelectionSpec> sspecarrvf = new ArrayList<SelectionSpec>();
      sspecarrvf.add(dcToHosts);
      // Including the self-reference lets the walk descend through any depth of nested folders.
      sspecarrvf.add(sspecvfolders);
      sspecarrvf.add(crToHost);
      visitFolders.getSelectSet().addAll(sspecarrvf);
      return new SelectionSpec[] { visitFolders };
      }
   
   /**
    * Same shape as the host walk but ending at datastores, and its spec names differ from the host
    * walk's.
    */
   protected static SelectionSpec[] buildDatastoreTraversal()
   {
      SelectionSpec sspecvfolders = new SelectionSpec();
      sspecvfolders.setName("VisitDatastoreFolders");
      
      TraversalSpec dcToDSs = new TraversalSpec();
      dcToDSs.setType("Datacenter");
      dcToDSs.setSkip(Boolean.FALSE);
      // The datacenter's datastore property leads straight to its Datastore objects.
      dcToDSs.setPath("datastore");
      dcToDSs.setName("dcToDatastoreFolder");
      dcToDSs.getSelectSet().add(sspecvfolders);
      
      TraversalSpec visitFolders = new TraversalSpec();
        visitFolders.setType("Folder");
      visitFolders.setPath("childEntity");
        visitFolders.setSkip(Boolean.FALSE);
      visitFolders.setName("VisitDatastoreFolders");
      
      List<SelectionSpec> sspecarrvf = new ArrayList<SelectionSpec>();
      sspecarrvf.add(dcToDSs);
      sspecarrvf.add(sspecvfolders);
      visitFolders.getSelectSet().addAll(sspecarrvf);
      return new SelectionSpec[] { visitFolders };
    }

   /**
    * Each row is a type followed by property names, and each row needs at least its type element;
    * rows with the same type merge into one set, dropping duplicates. Example:
    * {{"A","x"},{"A","y","x"},{"B"}} gives A with paths x and y and all=false, and B with no paths
    * and all=true.
    */
   protected static List<PropertySpec> buildPropertySpecArray(String[][] typeinfo)
    {
      // Group the properties by type
        HashMap<String, Set<String>> tInfo = new HashMap<String, Set<String>>();
       for (int ti = 0; ti < typeinfo.length; ti++) 
        {
           Set<String> props = tInfo.get(typeinfo[ti][0]);
            if (props == null) 
           {
              props = new HashSet<String>();
                tInfo.put(typeinfo[ti][0], props);
            }
            // Index 0 is the type, so this flag skips exactly the first element of each row.
            boolean typeSkipped = false;
            for (int pi = 0; pi < typeinfo[ti].length; pi++) 
            {
               String prop = typeinfo[ti][pi];
                if (typeSkipped) { props.add(prop); } 
                else { typeSkipped = true; }
            }
        }

      // Build prop spec array
        ArrayList<PropertySpec> pSpecs = new ArrayList<PropertySpec>();
        // Specs come out in HashMap key order, which need not match the row order.
        for (String type : tInfo.keySet()) 
      {
                PropertySpec pSpec = new PropertySpec();
                Set<String> props = tInfo.get(type);
                pSpec.setType(type);
                // A type listed with no properties asks for all of its properties.
                pSpec.setAll(props.isEmpty() ? Boolean.TRUE : Boolean.FALSE);
                Iterator<?> pi = props.iterator();
                while (pi.hasNext()) 
            {
                    String prop = (String)pi.next();
                    pSpec.getPathSet().add(prop);
                }
                pSpecs.add(pSpec);
            }
        
        return pSpecs;
     }

   /**
    * Two ObjectSpecs start from the same root, one walking to datastores and one to hosts;
    * skip=true keeps the root folder itself out of the results.
    */
   protected static PropertyFilterSpec buildSanTopologyPropertyFilterSpec(ManagedObjectReference rootObj)
   {
      // Host runtime and config feed connection state and HBA identities; datastore summary and
      // info feed accessibility and LUN identities.
      String[][] typeInfo = 
         {
                {"HostSystem", "name", "overallStatus", "runtime", "config"},
                {"Datastore", "name", "overallStatus", "summary", "info"}
            };
      List<ObjectSpec> oSpecs = new ArrayList<ObjectSpec>();
       ObjectSpec os = new ObjectSpec();
       os.setObj(rootObj);
       os.setSkip(Boolean.valueOf(true));
       os.getSelectSet().addAll(Arrays.asList(buildDatastoreTraversal()));
       oSpecs.add(os);

       os = new ObjectSpec();
       os.setObj(rootObj);
       os.setSkip(Boolean.valueOf(true));
       os.getSelectSet().addAll(Arrays.asList(buildHostTraversal()));
       oSpecs.add(os);

       List<PropertySpec> pSpecs = buildPropertySpecArray(typeInfo);
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
        propertyFilterSpec.getPropSet().addAll(pSpecs);
       propertyFilterSpec.getObjectSet().addAll(oSpecs);
      
       return propertyFilterSpec;
    }

   /**
    * Switches on type.property so each type's properties are read their own way; returns false
    * only for combinations not listed, and the monitor ignores the result.
    */
   protected static boolean parseVimObjectProperty(SolsazaVimObjectProperties obj, String objectType, 
         String propName, Object propValue)
   {
      boolean success = true;
      String typedName = objectType + "." + propName;
      switch(typedName)
      {
         case "HostSystem.name":
         case "Datastore.name":
            obj.name = (String)propValue;
         break;
         case "HostSystem.overallStatus":
         case "Datastore.overallStatus":
            // Only fills an empty status, so a more specific status from runtime or summary is
            // never replaced; summary reporting inaccessible before a GREEN overallStatus keeps
            // "Inaccessible".
            if (obj.status == null)
            {  // Get overall summary status as the default
              switch ((ManagedEntityStatus)propValue)
              {  // Map GREEN/YELLOW/RED/GRAY using English terminology...
                 case GREEN: obj.status = "Normal"; break;
                 case YELLOW: obj.status = "Warning"; break;
                 case RED: obj.status = "Fault"; break;
                 case GRAY: obj.status = "Unknown"; break;
                 default: break;
            }
           }
         break;
         case "HostSystem.runtime":
         {  // Parse runtime for host connect status - if not connected, override any other possible status
            HostRuntimeInfo hri = (HostRuntimeInfo)propValue;
            // Every branch returns, so control never falls into the config case below; a connected
            // host keeps whatever status overallStatus gave.
            switch (hri.getConnectionState().value().toLowerCase())
            {  //       NotResponding, Disconnected
               // Overrides any earlier status, and an overallStatus arriving later cannot replace
               // it.
               case "notresponding": obj.accessible = false; obj.status = "Not responding"; return success;
               case "disconnected": obj.accessible = false; obj.status = "Disconnected"; return success;
               case "connected": obj.accessible = true; return success;
               default: return success;
           }
         }
         case "HostSystem.config":
         {  // Extract host identities from list of HBA WWNs / iSCSI names
          HostConfigInfo hci = (HostConfigInfo)propValue;
            List<HostHostBusAdapter> hbas = hci.getStorageDevice().getHostBusAdapter();
            // Replaced on each config change, so the list holds only identities from the latest
            // adapter list and may be empty.
            obj.keys = new ArrayList<String>();
            for (HostHostBusAdapter hba : hbas)
            {
               String ident = null;
               if (hba instanceof HostFibreChannelHba)
               {  
                  Long wwn = ((HostFibreChannelHba)hba).getPortWorldWideName();
                  // Pads the hex WWN to 16 digits with leading zeros and upper-cases it: 0x1234
                  // becomes 0000000000001234.
                  ident = String.format("%16s", Long.toHexString(wwn)).replace(' ', '0').toUpperCase();
                  // Inserts a dash before every second character counting from the end, working
                  // right to left so earlier positions stay valid: 0000000000001234 becomes
                  // 00-00-00-00-00-00-12-34.
                  for (Integer i=ident.length()-2; i>0; i-=2) { ident = ident.substring(0, i) + "-" + ident.substring(i); }
              } 
               else if (hba instanceof HostInternetScsiHba)
               {  ident = ((HostInternetScsiHba)hba).getIScsiName(); ident = ident.toLowerCase(); }
              else if (hba instanceof HostSerialAttachedHba)
              {
                 // Upper-cased and grouped with the same dash loop; an odd length leaves one
                 // character in the first group, so ABCDE becomes A-BC-DE.
                 ident = ((HostSerialAttachedHba)hba).getNodeWorldWideName(); ident = ident.toUpperCase();
                 for (Integer i=ident.length()-2; i>0; i-=2) { ident = ident.substring(0, i) + "-" + ident.substring(i); }
              }
               // Adapters of other types leave ident null, and empty identities are dropped; iSCSI
               // names are kept lower-case.
               if ((ident != null) && (ident.length() > 0)) { obj.keys.add(ident); }
          }
         }
         break;
         case "Datastore.summary":
         {  // Check if datastore is accessible
            DatastoreSummary dsi = (DatastoreSummary)propValue;
            // When false this overrides any earlier status; when true the status is left to
            // overallStatus.
            obj.accessible = dsi.isAccessible();
            if (! obj.accessible) { obj.status = "Inaccessible"; }
         }
         break;
         case "Datastore.info":
            // Only VMFS datastores yield keys; for any other info type keys stay unset.
            if (propValue instanceof VmfsDatastoreInfo)
            {  // Extract LUN ID from its extent disk names - should start with SOLSAZA_LUN_NAA_PREFIX
           obj.keys = new ArrayList<String>();
          List<HostScsiDiskPartition> parts = ((VmfsDatastoreInfo)propValue).getVmfs().getExtent();
          for(HostScsiDiskPartition part : parts)
          {
                String ident = part.getDiskName();
                // Extents on other disks are skipped; substring(4) drops the leading "naa." and
                // the rest is upper-cased, so naa.6000402abc becomes 6000402ABC.
                if (ident.startsWith(SOLSAZA_LUN_NAA_PREFIX)) { obj.keys.add(ident.substring(4).toUpperCase()); }
            }
            }
         break;
         // Unlisted combinations leave the object untouched.
         default: success = false;
   }
      return success;
   }

   // Create selection spec to traverse from a datastore up through its parent folders
   private static List<SelectionSpec> buildTraversalSpecForDatastoreToDatacenter()
   {
       // SelectionSpec for folder
       final SelectionSpec sspecvfolders = new SelectionSpec();
       // Name reference used by both specs to continue up through Folder.parent; it matches the
       // TraversalSpec named below.
       sspecvfolders.setName("VisitFolders");
    
        // SelectionSpec for folder.parent
        final TraversalSpec visitFolders = new TraversalSpec();
        visitFolders.setType("Folder");
        visitFolders.setPath("parent");
        visitFolders.setSkip(Boolean.FALSE);
        visitFolders.setName("VisitFolders");
        visitFolders.getSelectSet().add(sspecvfolders);

       // SelectionSpec for Datastore to Folder
        final TraversalSpec datastoreToFolder = new TraversalSpec();
        datastoreToFolder.setType("Datastore");
        datastoreToFolder.setPath("parent");
        datastoreToFolder.setSkip(Boolean.FALSE);
        datastoreToFolder.setName("DatastoreToFolder");
        datastoreToFolder.getSelectSet().add(sspecvfolders);
    
        List<SelectionSpec> speclist = new ArrayList<SelectionSpec>();
        // Both are entry points: the first leaves the datastore for its parent, and the folder
        // spec climbs on until it reaches a parent that is not a Folder.
        speclist.add(datastoreToFolder);
        speclist.add(visitFolders);
    
        return speclist;
    }

   // Create ProperySpec for datacenter name and vm folder
   protected static PropertyFilterSpec buildDatastoreToDatacenterPropertyFilterSpec(ManagedObjectReference datastore)
   {
      // Among the objects reached on the way up, only Datacenter reports properties, and only name
      // and vmFolder.
      PropertySpec propertySpec = new PropertySpec();
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.setType("Datacenter");
        propertySpec.getPathSet().add("name");
        propertySpec.getPathSet().add("vmFolder");
        

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(datastore);
        // skip=true keeps the datastore itself out of the result.
        objectSpec.setSkip(Boolean.TRUE);
        objectSpec.getSelectSet().addAll(buildTraversalSpecForDatastoreToDatacenter());
   
       PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
        propertyFilterSpec.getPropSet().add(propertySpec);
        propertyFilterSpec.getObjectSet().add(objectSpec);
   
        return propertyFilterSpec;
    }

   private static List<SelectionSpec> buildTraversalSpecForHostToComputeResource()
   {
        // SelectionSpec for host to computeresource
       final TraversalSpec hostToComputeResource = new TraversalSpec();
       // One hop from a host to its parent; nothing is followed beyond it.
       hostToComputeResource.setType("HostSystem");
       hostToComputeResource.setPath("parent");
       hostToComputeResource.setSkip(Boolean.FALSE);
       hostToComputeResource.setName("HostToComputeResource");
    
        List<SelectionSpec> speclist = new ArrayList<SelectionSpec>();
        speclist.add(hostToComputeResource);
    
        return speclist;
    }

   // Create ProperySpec for computeresource name and resourcepool
   protected static PropertyFilterSpec buildHostToComputeResourcePropertyFilterSpec(ManagedObjectReference host)
   {
      // Reports the name and resourcePool of the compute resource reached from the host.
      PropertySpec propertySpec = new PropertySpec();
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.setType("ComputeResource");
        propertySpec.getPathSet().add("name");
        propertySpec.getPathSet().add("resourcePool");
        

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(host);
        // skip=true keeps the host itself out of the result.
        objectSpec.setSkip(Boolean.TRUE);
        objectSpec.getSelectSet().addAll(buildTraversalSpecForHostToComputeResource());
   
       PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
        propertyFilterSpec.getPropSet().add(propertySpec);
        propertyFilterSpec.getObjectSet().add(objectSpec);
   
        return propertyFilterSpec;
    }

   /**
    * Recursive Folder.childEntity walk that descends through nested folders from whatever folder
    * the ObjectSpec starts at.
    */
   private static List<SelectionSpec> buildTraversalSpecForFolders()
   {
       // SelectionSpec for folder
       final SelectionSpec sspecvfolders = new SelectionSpec();
       sspecvfolders.setName("VisitFolders");
    
        // SelectionSpec for folder.childEntity
        TraversalSpec visitFolders = new TraversalSpec();
        visitFolders.setType("Folder");
        visitFolders.setPath("childEntity");
        visitFolders.setSkip(Boolean.FALSE);
        visitFolders.setName("VisitFolders");
        visitFolders.getSelectSet().add(sspecvfolders);
        List<SelectionSpec> speclist = new ArrayList<SelectionSpec>();
        speclist.add(visitFolders);
        return speclist;
    }

    // Create ProperySpec for vm name and full path
    protected static PropertyFilterSpec buildFolderToVMPropertyFilterSpec(ManagedObjectReference folder)
   {
        // Only VirtualMachine objects reached report properties: the name and the nested
        // summary.config.vmPathName path.
        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.setType("VirtualMachine");
        propertySpec.getPathSet().add("name");
        propertySpec.getPathSet().add("summary.config.vmPathName");
        

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(folder);
        // skip is false, but the start folder still reports nothing because only VirtualMachine
        // has a property spec.
        objectSpec.setSkip(Boolean.FALSE);
        objectSpec.getSelectSet().addAll(buildTraversalSpecForFolders());

        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
        propertyFilterSpec.getPropSet().add(propertySpec);
       propertyFilterSpec.getObjectSet().add(objectSpec);
   
       return propertyFilterSpec;
    }

}
