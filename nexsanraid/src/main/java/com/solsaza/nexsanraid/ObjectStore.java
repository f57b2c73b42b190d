/*
 * Keeps an in-memory index of storage system and volume model objects, keyed by uids that the URI
 * resolver builds from a type constant, a prefix, the system ID and, for volumes, the serial.
 * initialize() reads every system ID from the backing database and adds each one. Adding or
 * removing a system then resyncs that system's volumes against the database's volume info,
 * dropping hidden or vanished volumes and creating new ones. Lookups, property searches and
 * relation queries read the two maps under each map's own lock, and the bulk getters hand out
 * copies.
 */
package com.solsaza.nexsanraid;

import com.solsaza.nexsanraid.model.ModelObject;
import com.solsaza.nexsanraid.model.SolsazaSystem;
import com.solsaza.nexsanraid.model.SolsazaVolume;
import com.solsaza.nmp.NMPSystem;
import com.solsaza.nmp.NMPVolumeInfo;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObjectStore {
   private static final Log _logger = LogFactory.getLog(SolsazaSystem.class);
   
   private static final String SYSTEM_TYPE = "nexsanraid:SolsazaSystem";
   private static final String VOLUME_TYPE = "nexsanraid:SolsazaVolume";

   private static final String SYSTEM_PREFIX = "SS";
   private static final String VOLUME_PREFIX = "SV";

   /**
    * Each map is guarded by synchronizing on the map itself, and its keys are resolver uids rather
    * than raw system IDs or serials.
    */
   private final Map<String, SolsazaSystem> _systemMap = new HashMap<String, SolsazaSystem>();
   private final Map<String, SolsazaVolume> _volumeMap = new HashMap<String, SolsazaVolume>();

   private final SolsazaRaidDatabase _nxnData;
   private final VimObjectReferenceService _vimObjectRefService;
   private final SolsazaVimManager _vimManager;
   private final ModelObjectUriResolver _uriResolver;
   
   private boolean _initialized = false;
   
   public ObjectStore(ModelObjectUriResolver uriResolver, VimObjectReferenceService vimObjectRefService, DataService dataService, SolsazaVimManager vimManager) {
   	_uriResolver = uriResolver;
   	_vimObjectRefService = vimObjectRefService;
   	_vimManager = vimManager;
      _nxnData = new SolsazaRaidDatabase(dataService, vimManager, vimObjectRefService, this);
      _nxnData.initialize();
   }

   public void init() {
   }
   
   public void destroy() {
   	_nxnData.unload();
   }
   
   /**
    * The body runs at most once per store, and later calls return at once; each listed system is
    * added, which also builds its volumes.
    */
   protected void initialize() {
      if (_initialized)
         return;
      _initialized = true;
      
      _nxnData.initialize();
      List<String> systemIDs = _nxnData.getAllSystemIDs();
      for (String systemID : systemIDs) {
         addSystem(systemID);
      }
   }
   
   protected void idleRefresh() {
      _nxnData.idleRefresh();
   }

   public SolsazaRaidDatabase getNxnData() {
      return _nxnData;
   }
   
   private String createUidForSystem(String systemID) {
      String id = _uriResolver.createResourceId(SYSTEM_PREFIX, systemID, null);
      URI uri = _uriResolver.createUri(SYSTEM_TYPE, id);
      return _uriResolver.getUid(uri);
   }
   
   /**
    * Builds the key the same way as the system case, but with the volume prefix and type, and
    * passes the serial as the third part of the resource id.
    */
   private String createUidForVolume(String systemID, String volSerial) {
      String id = _uriResolver.createResourceId(VOLUME_PREFIX, systemID, volSerial);
      URI uri = _uriResolver.createUri(VOLUME_TYPE, id);
      return _uriResolver.getUid(uri);
    }

   /**
    * The copy is taken under the lock, so callers may iterate over it while systems are added or
    * removed.
    */
   Map<String, ModelObject> getAllSystems() {
	   synchronized (_systemMap) {
		   return new HashMap<String, ModelObject>(_systemMap);
	   }
   }
   
   Map<String, ModelObject> getAllVolumes() {
	   synchronized (_volumeMap) {
		   return new HashMap<String, ModelObject>(_volumeMap);
	   }
   }

   public SolsazaSystem getSolsazaSystem(String systemID) {
      synchronized (_systemMap) {
         String uid = createUidForSystem(systemID);
         return _systemMap.get(uid);
      }
   }

   public SolsazaVolume getSolsazaVolume(String systemID, String volSerial) {
      synchronized (_volumeMap) {
         String uid = createUidForVolume(systemID, volSerial);
         return _volumeMap.get(uid);
      }
   }

   /**
    * Chooses the map by the URI's resource type; any other type, or a uid with no entry, gives
    * null.
    */
   ModelObject getModelObject(URI uri) {
      String type = _uriResolver.getResourceType(uri);
      String uid = _uriResolver.getUid(uri);

      if (SYSTEM_TYPE.equals(type)) {
         synchronized (_systemMap) {
            return _systemMap.get(uid); // may be null
         }
      }
      
      if (VOLUME_TYPE.equals(type)) {
         synchronized (_volumeMap) {
            return _volumeMap.get(uid); // may be null
         }
      }

      return null;
   }
   
   /**
    * Returns an empty list, never null, when the target type matches neither constant or no object
    * matches.
    */
   public List<Object> getObjectsByPropertyValue(String targetType, String property, String comparableValue) {
      List<Object> objectList = new ArrayList<Object>();
      
      if (SYSTEM_TYPE.equals(targetType)) {
         synchronized (_systemMap) {
            for (SolsazaSystem nxnsystem : _systemMap.values()) {
               Object propertyValue = nxnsystem.getProperty(property);
               if (!(propertyValue instanceof String))
                  continue;
               // Only the property value is lower-cased, while comparableValue is used as given,
               // so it should already be lower case; for example "Array-01" becomes "array-01",
               // which matches "ray" but not "Ray". Properties that are not strings are skipped.
               String lowerCaseVal = ((String) propertyValue).toLowerCase();
               if (lowerCaseVal.indexOf(comparableValue) >= 0)
                  objectList.add(nxnsystem);
            }
         }
      }
         
      else if (VOLUME_TYPE.equals(targetType)) {
         synchronized (_volumeMap) {
            for (SolsazaVolume volume : _volumeMap.values()) {
               Object propertyValue = volume.getProperty(property);
               if (!(propertyValue instanceof String))
                  continue;
               String lowerCaseVal = ((String) propertyValue).toLowerCase();
               if (lowerCaseVal.indexOf(comparableValue) >= 0)
                  objectList.add(volume);
            }
         }
      }
      
      return objectList;
   }

   /**
    * Returns null rather than an empty list, both when objectUid is null and when nothing matches,
    * so callers must check for null.
    */
   public List<ModelObject> getRelationSource(String relation, String objectUid, String sourceType) {
      List<ModelObject> relations = new ArrayList<ModelObject>();
      
      assert (relation != null && sourceType != null);

      if (objectUid == null)
         return null;

      if (SYSTEM_TYPE.equals(sourceType)) {
         synchronized (_systemMap) {
            for (SolsazaSystem nxnsystem : _systemMap.values()) {
               Object relationSource = nxnsystem.getProperty(relation);
               // The relation property may hold one reference, an array or a List, and
               // isOrContains compares the uid of each element with objectUid.
               if (relationSource != null && isOrContains(relationSource, objectUid)) {
                  relations.add(nxnsystem);
               }
            }
         }
      }
         
      else if (VOLUME_TYPE.equals(sourceType)) {
         synchronized (_volumeMap) {
            for (SolsazaVolume volume : _volumeMap.values()) {
               Object relationSource = volume.getProperty(relation);
               if (relationSource != null && isOrContains(relationSource, objectUid))
                  relations.add(volume);
            }
         }
      }
      
      if (relations.size() == 0 )
         return null;
      
      return relations;
   }

   
   /**
    * Counts are returned as strings, and a null from getRelationSource becomes "0"; for example,
    * three volumes whose "datastore" property refers to objectUid yield "3". Any other property
    * name returns the unsupported marker.
    */
   public Object getNonModelProperty(String objectUid, String property) {
      switch (property) {
         case "NxnVolumeCount":
            {
               List<ModelObject> volumes = getRelationSource("datastore", objectUid, VOLUME_TYPE);
               String volumeCount = "0";
               if (volumes != null)
                  volumeCount = Integer.valueOf(volumes.size()).toString();
               return volumeCount; 
            }
            
         case "NxnSystemCount":
            {
               List<ModelObject> systems = getRelationSource("host", objectUid, SYSTEM_TYPE);
               String systemCount = "0";
               if (systems != null)
                  systemCount = Integer.valueOf(systems.size()).toString();
               return systemCount; 
            }

         default:
            return ModelObject.UNSUPPORTED_PROPERTY;
      }
   }

   private boolean isOrContains(Object source, String objectUid) {
      if (source == null)
         return false;
      // Arrays of any component type are walked reflectively, and any other value that is not a
      // List, a Set included, is compared as a single reference.
      if (source.getClass().isArray()) {
         int length = Array.getLength(source);
         for (int index = 0; index < length; index++) {
            Object relatedObject = Array.get(source, index);
            if (representSameObject(relatedObject, objectUid))
               return true;
         }
      } else if (source instanceof List) {
         List<?> values = (List<?>) (source);
         for (Object relatedObject : values) {
            if (representSameObject(relatedObject, objectUid))
               return true;
         }
      }
      
      else {
         return representSameObject(source, objectUid);
      }
      
      return false;
    }

    private boolean representSameObject(Object source, String objectUid) {
       assert source != null;
       // A reference that the service cannot turn into a uid never matches.
       String uid = _vimObjectRefService.getUid(source);
       if (uid != null)
          return uid.equals(objectUid);
       return false;
    }


    /**
     * Returns null without touching the maps if the database does not know the system. Otherwise
     * it stores the model object, replacing any earlier entry with the same uid, then syncs the
     * volumes and returns the URI.
     */
    URI addSystem(String systemID) {
       SolsazaSystem nxnSystem = null;
       if (_nxnData.getSystem(systemID) == null)
          return null;
       
       // create the ModelObject
       String rid = _uriResolver.createResourceId(SYSTEM_PREFIX, systemID, null);
       nxnSystem = new SolsazaSystem(this, rid, systemID);
       URI systemRef = nxnSystem.getUri(_uriResolver);
       String uid = _uriResolver.getUid(systemRef);

       // The system lock is released before updateVolumes takes the volume lock, so the two locks
       // are never held at once on this path.
       synchronized (_systemMap) {
          _logger.debug("nxnSystem put uid=" + uid);
          _systemMap.put(uid, nxnSystem);
       }

       updateVolumes(systemID);

       return nxnSystem.getUri(_uriResolver);
    }

    /**
     * Returns whether a model object had been stored for the system. Volumes are dropped only if
     * the database no longer has the system either; if it still does, updateVolumes just resyncs
     * them.
     */
    boolean removeSystem(String systemID) {
       boolean found = false;
       String uid = createUidForSystem(systemID);
       
       _logger.debug("Removing system "+systemID+" ["+uid+"]");

       synchronized (_systemMap) {
          SolsazaSystem nxnsystem = _systemMap.remove(uid);
          if (nxnsystem != null)
             found = true;
       }
       
       // update all related volumes
       updateVolumes(systemID);

       return found;
    }
    
    /**
     * Every path returns true, so the result carries no information about what changed.
     */
    boolean updateVolumes(String systemID) {
       NMPSystem nmpSystem = _nxnData.getSystem(systemID);
       // When the database no longer reports the system, every volume model object tagged with its
       // ID is removed.
       if (nmpSystem == null) {
          _logger.debug("Removing all volumes for removed system "+systemID);
          // remove all of the ModelObjects for this that are associated with this system
          synchronized (_volumeMap) {
             // Removing through the iterator lets the map change while it is being walked, without
             // a ConcurrentModificationException.
             for (Iterator<Map.Entry<String, SolsazaVolume>> it = _volumeMap.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, SolsazaVolume> entry = it.next();
                    if (entry.getValue().getSystemID().equals(systemID))
                       it.remove();
             }
          }
          return true;
       }
       
       // remove any volumes that are now invalid
       synchronized (_volumeMap) {
          _logger.debug("Updating volumes for system "+systemID);
          for (Iterator<Map.Entry<String, SolsazaVolume>> it = _volumeMap.entrySet().iterator(); it.hasNext();) {
              Map.Entry<String, SolsazaVolume> entry = it.next();
              SolsazaVolume nxnVolume = entry.getValue();
              if (!nxnVolume.getSystemID().equals(systemID))
                 continue;
              // A volume stays only while the database still lists its serial and marks it as not
              // hidden.
              NMPVolumeInfo newVolume = nmpSystem.getVolume(nxnVolume.getVolSerial());
              if ((newVolume == null) || newVolume.Hidden) {
                 _logger.trace(" Removing uid=" + entry.getKey());
                 it.remove();
              }
           }

          // add any volumes that are new
          for (String volSerial : nmpSystem.VolumeInfo.keySet()) {
             NMPVolumeInfo nmpVolume = nmpSystem.VolumeInfo.get(volSerial);
             if (nmpVolume == null || nmpVolume.Hidden)
                continue;
             String uid = createUidForVolume(systemID, volSerial);
             if (!_volumeMap.containsKey(uid)) {
                String rid = _uriResolver.createResourceId(VOLUME_PREFIX, systemID, volSerial);
                SolsazaVolume nxnVolume = new SolsazaVolume(this, rid, systemID, volSerial);
                _volumeMap.put(uid, nxnVolume);                
             }
          }
       }
       return true;
    }
   
};
