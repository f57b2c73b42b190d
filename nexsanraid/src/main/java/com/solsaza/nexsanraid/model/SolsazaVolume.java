/*
 * Models one storage volume, identified by its system ID and volume serial, as a property source
 * for the surrounding resource framework. The object holds only those identifiers; each
 * getProperty call looks the system and volume up again in the shared RAID database, so results
 * reflect whatever data the database holds at that moment. getProperty matches a property name to
 * a private or public helper that reads the volume, its system, its pool, its replication partner,
 * host initiator mappings and datastore LUNs. Datastores are matched by volume WWN, and hosts by
 * initiator identifier against the host HBA map.
 */
package com.solsaza.nexsanraid.model;

import com.solsaza.nexsanraid.SolsazaHostMapping;
import com.solsaza.nexsanraid.SolsazaRaidDatabase;
import com.solsaza.nexsanraid.ObjectStore;
import com.solsaza.nexsanraid.ResObjectInfo;
import com.solsaza.nmp.NMPFaultInfo;
import com.solsaza.nmp.NMPIOPathStats;
import com.solsaza.nmp.NMPInitiatorInfo;
import com.solsaza.nmp.NMPPartnerInfo;
import com.solsaza.nmp.NMPPoolInfo;
import com.solsaza.nmp.NMPSystem;
import com.solsaza.nmp.NMPUtils;
import com.solsaza.nmp.NMPVolumeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property-backed model of a single volume; getProperty is the main entry point and the typed
 * helpers mostly take the already resolved system or volume record.
 */
public class SolsazaVolume extends ModelObject
{
    private static final Log _logger = LogFactory.getLog(SolsazaVolume.class);
    
    /**
     * Taken from the object store once at construction; every system, host HBA and datastore
     * lookup goes through it.
     */
    private final SolsazaRaidDatabase _nxnData;
    private final ObjectStore _objectStore;
    private final String _systemID;
    private final String _volSerial;
    
    
    
    /**
     * The resource ID is handed to the base class, while the system ID and serial are kept to find
     * the live records on each property read.
     */
    public SolsazaVolume(ObjectStore objectStore, String resId, String SystemID, String volSerial)
    {
        _objectStore = objectStore;
        _nxnData = _objectStore.getNxnData();
        _systemID = SystemID;
        _volSerial = volSerial;
        super.setId(resId);
    }
    
    
    
    
    
    
    public String getSystemID()
    {
        return _systemID;
    }
    
    
    public String getVolSerial()
    {
        return _volSerial;
    }
    
    
    public String getFriendlyName(NMPVolumeInfo nmpVolume)
    {
        return nmpVolume.FriendlyName;
    }
    
    
    
    public String getSystemFriendlyName(NMPSystem nmpSystem)
    {
        return nmpSystem.SystemInfo.FriendlyName;
    }
    
    
    public String getStatus(NMPVolumeInfo nmpVolume)
    {
        return nmpVolume.Status.toString();
    }
    
    
    public Long getCapacity(NMPVolumeInfo nmpVolume)
    {
        return nmpVolume.Capacity;
    }
    
    
    public String getCapacityText(NMPVolumeInfo nmpVolume)
    {
        return NMPUtils.sizeText(nmpVolume.Capacity);
    }
    
    
    public String getWWN(NMPVolumeInfo nmpVolume)
    {
        return nmpVolume.WWN;
    }
    
    
    public Object getNxnVolumeInfo(NMPVolumeInfo nmpVolume)
    {
        return nmpVolume;
    }
    
    
    private Object getNxnSystemInfo(NMPSystem nmpSystem)
    {
        return nmpSystem.SystemInfo;
    }
    
    
    /**
     * Returns null when the volume is not in the system or has no matching pool entry, as
     * getPool's result is passed straight through.
     */
    public Object getNxnPoolInfo(NMPSystem nmpSystem)
    {
        NMPPoolInfo nmpPool = null;
        NMPVolumeInfo nmpVolume = nmpSystem.getVolume(_volSerial);
        if (nmpVolume != null)
        {
            nmpPool = nmpSystem.getPool(nmpVolume.PoolID);
        }
        return nmpPool;
    }
    
    
    /**
     * Returns the partner entry held on this system for the replication target, or null when the
     * volume is missing or not replicated.
     */
    public Object getNxnPartnerInfo(NMPSystem nmpSystem)
    {
        NMPPartnerInfo nmpPartner = null;
        NMPVolumeInfo nmpVolume = nmpSystem.getVolume(_volSerial);
        if ((nmpVolume != null) && (nmpVolume.Replication != null))
        {
            nmpPartner = nmpSystem.getPartner(nmpVolume.Replication.PartnerSystemID);
        }
        return nmpPartner;
    }
    
    
    /**
     * Unlike getNxnPartnerInfo, this looks the partner up as a full system in the database, so it
     * is null when that system is not known there.
     */
    public Object getNxnPartnerSystemInfo(NMPSystem nmpSystem)
    {
        NMPSystem nmpPartnerSystem = null;
        NMPVolumeInfo nmpVolume = nmpSystem.getVolume(_volSerial);
        if ((nmpVolume != null) && (nmpVolume.Replication != null))
        {
            nmpPartnerSystem = _nxnData.getSystem(nmpVolume.Replication.PartnerSystemID);
        }
        if (nmpPartnerSystem != null)
        {
            return nmpPartnerSystem.SystemInfo;
        }
        return null;
    }
    
    
    /**
     * Follows replication to the partner system in the database and then to the partner serial; a
     * hidden partner volume is dropped unless includeHidden is set, which is how the two partner
     * volume properties differ.
     */
    public Object getNxnPartnerVolumeInfo(NMPSystem nmpSystem, boolean includeHidden)
    {
        NMPVolumeInfo nmpPartnerVolume = null;
        NMPVolumeInfo nmpVolume = nmpSystem.getVolume(_volSerial);
        if ((nmpVolume != null) && (nmpVolume.Replication != null))
        {
            NMPSystem nmpPartnerSystem = _nxnData.getSystem(nmpVolume.Replication.PartnerSystemID);
            if (nmpPartnerSystem != null)
            {
                nmpPartnerVolume = nmpPartnerSystem.getVolume(nmpVolume.Replication.PartnerVolSerial);
                if ((nmpPartnerVolume != null) && nmpPartnerVolume.Hidden && (includeHidden == false))
                {
                    nmpPartnerVolume = null;
                }
            }
        }
        return nmpPartnerVolume;
    }
    
    
    /**
     * Builds one mapping per initiator mapped to this volume, attaching the host info when its
     * identifier is a known host HBA and null otherwise. For example, three mapped initiators with
     * two known identifiers give three mappings, one of them with no host.
     */
    public Object getNxnHostMapping(NMPSystem nmpSystem)
    {
        List<SolsazaHostMapping> mappings = new ArrayList<SolsazaHostMapping>();
        
        Map<String, ResObjectInfo> hosts = _nxnData.getHostHBAs();
        
        List<NMPInitiatorInfo> inits = nmpSystem.getMappedInitiators(_volSerial);
        
        for(NMPInitiatorInfo init :  inits)
        {
            if ((init.Identifier != null) && hosts.containsKey(init.Identifier))
            {
                mappings.add(new SolsazaHostMapping(init, (hosts.get(init.Identifier))));
            }
            else
            {
                mappings.add(new SolsazaHostMapping(init, null));
            }
        }
        
        return mappings;
    }
    
    
    /**
     * Passes the per-path stats map through, or null when the system has none for this serial.
     */
    private Object getNxnIOPathStats(NMPSystem nmpSystem)
    {
        
        HashMap<String, NMPIOPathStats> stats = nmpSystem.getIOPathStats(_volSerial);
        if (stats != null)
        {
            return stats;
        }
        return null;
    }
    
    
    
    
    /**
     * Any status other than Healthy or Starting counts as faulty, so a volume still starting is
     * not reported as a fault.
     */
    private Boolean getIsFaulty(NMPVolumeInfo nmpVolume)
    {
        return ((nmpVolume.Status != NMPVolumeInfo.VolumeStatus.Healthy) &&
                (nmpVolume.Status != NMPVolumeInfo.VolumeStatus.Starting));
    }
    
    
    /**
     * True when the volume's WWN is a key in the datastore LUN map.
     */
    private Boolean getIsDatastore(NMPVolumeInfo nmpVolume)
    {
        return (getDatastore(nmpVolume) != null);
    }
    
    
    
    private Boolean getIsDatastoreFaulty(NMPVolumeInfo nmpVolume)
    {
        return getIsDatastore(nmpVolume) && getIsFaulty(nmpVolume);
    }
    
    
    /**
     * False when the volume is not found or already backs a datastore; otherwise true as soon as
     * any mapped initiator matches a known host HBA. An initiator with a null identifier never
     * matches.
     */
    private Boolean getIsDatastoreCreatable(NMPSystem nmpSystem)
    {
        boolean creatable = false;
        
        NMPVolumeInfo nmpVolume = nmpSystem.getVolume(_volSerial);
        if (nmpVolume != null)
        {
            if (getDatastore(nmpVolume) != null)
            {
                return false;
            }
            
            // Get all the Host HBAs (mapped to SolsazaHosts)
            Map<String, ResObjectInfo> inits = _nxnData.getHostHBAs();
            
            // ... if any hosts are mapped to this volume, assume it's creatable as a datastore
            List<NMPInitiatorInfo> mappedInits = nmpSystem.getMappedInitiators(_volSerial);
            for(NMPInitiatorInfo init :  mappedInits)
            {
                if ((init.Identifier != null) && inits.containsKey(init.Identifier))
                {
                    return true;
                }
            }
            
            return false;
        }
        
        return creatable;
    }
    
    
    
    
    /**
     * Resolved from the object store on each call, so the result follows the store rather than
     * this object.
     */
    public SolsazaSystem getSystem()
    {
        return _objectStore.getSolsazaSystem(_systemID);
    }
    
    
    /**
     * Looks the volume's WWN up in the datastore LUN map and returns the matched resource object,
     * or null when no datastore uses this WWN.
     */
    public Object getDatastore(NMPVolumeInfo nmpVolume)
    {
        // Get all the Datastores LUNs
        ResObjectInfo datastore = null;
        Map<String, ResObjectInfo> datastores = _nxnData.getDatastoreLUNs();
        
        datastore = datastores.get(nmpVolume.WWN);
        if (datastore == null)
        {
            return null;
        }
        
        return datastore.resourceObject;
    }
    
    
    /**
     * Same WWN lookup as getDatastore, but returns the recorded datastore name.
     */
    public String getDatastoreName(NMPVolumeInfo nmpVolume)
    {
        // Get all the Datastores LUNs
        ResObjectInfo datastore = null;
        Map<String, ResObjectInfo> datastores = _nxnData.getDatastoreLUNs();
        
        datastore = datastores.get(nmpVolume.WWN);
        if (datastore == null)
        {
            return null;
        }
        
        return datastore.name;
    }
    
    
    /**
     * Returns the whole datastore entry for the WWN, or null when there is none.
     */
    public Object getNxnDatastoreInfo(NMPVolumeInfo nmpVolume)
    {
        // Get all the Datastores LUNs
        Map<String, ResObjectInfo> datastores = _nxnData.getDatastoreLUNs();
        
        return datastores.get(nmpVolume.WWN);
    }
    
    
    
    /**
     * Walks every known host HBA and asks the system whether it is mapped to this volume, adding
     * that HBA's host resource object. Results follow the map's key order and are not
     * deduplicated, so a host with two mapped HBAs can appear twice.
     */
    public List<Object> getHosts(NMPSystem nmpSystem)
    {
        List<Object> hosts = new ArrayList<Object>();
        
        Map<String, ResObjectInfo> inits = _nxnData.getHostHBAs();
        for(String init : inits.keySet())
        {
            if (nmpSystem.isInitiatorMapped(_volSerial, init))
            {
                // Get the corresponding host resource
                ResObjectInfo host = inits.get(init);
                if (host != null)
                {
                    hosts.add(host.resourceObject);
                }
            }
        }
        
        return hosts;
    }
    
    
    
    /**
     * Gathers faults in a fixed order: system faults first, then the volume's pool faults if the
     * pool is known, then the volume's own faults. For example, one system fault and two volume
     * faults give an array of three; no faults at all gives null rather than an empty array.
     */
    private Object getNxnFaults(NMPSystem nmpSystem)
    {
        List<NMPFaultInfo> faults = new ArrayList<NMPFaultInfo>();
        
        // Get the volume info from the system data
        NMPVolumeInfo nmpVolume = nmpSystem.getVolume(_volSerial);
        
        // Add any faults for the system
        faults.addAll(nmpSystem.SystemInfo.getFaults());
        
        // Pool and volume faults are only added when the serial still resolves, while system
        // faults are added regardless.
        if (nmpVolume != null)
        {
            // Add any pool faults
            if (nmpSystem.PoolInfo.containsKey(nmpVolume.PoolID))
            {
                faults.addAll(nmpSystem.PoolInfo.get(nmpVolume.PoolID).getFaults(_systemID));
            }
            
            // Add any volume faults
            faults.addAll(nmpVolume.getFaults(_systemID));
        }
        
        if (faults.size() == 0)
        {
            return null;
        }
        
        return faults.toArray();
    }
    
    
    
    
    /**
     * Returns UNSUPPORTED_PROPERTY for an unknown name, and also when the system or volume can no
     * longer be found, so callers cannot tell those cases apart from the result alone.
     */
    @Override
    public Object getProperty(String property)
    {
        Object result = UNSUPPORTED_PROPERTY;
        
        // Fetch the system and volume data associated with the resource from the database
        NMPSystem nmpSystem = _nxnData.getSystem(_systemID);
        // Both lookups happen before any property is matched, so every helper below receives
        // non-null system and volume records.
        if (nmpSystem == null)
        {
            _logger.debug("getProperty: SystemID not recognised! " + getId() + " (" + property + ")");
            return result;
        }
        
        NMPVolumeInfo nmpVolume = nmpSystem.getVolume(_volSerial);
        if (nmpVolume == null)
        {
            _logger.debug("getProperty: Volume not recognised! " + getId() + " (" + property + ")");
            return result;
        }
        
        if ("SystemID".equals(property))
        {
            result = getSystemID();
        }
        else if ("VolSerial".equals(property))
        {
            result = getVolSerial();
        }
        else if ("name".equals(property))
        {
            result = getFriendlyName(nmpVolume);
        }
        else if ("FriendlyName".equals(property))
        {
            result = getFriendlyName(nmpVolume);
        }
        else if ("SystemFriendlyName".equals(property))
        {
            result = getSystemFriendlyName(nmpSystem);
        }
        else if ("Status".equals(property))
        {
            result = getStatus(nmpVolume);
        }
        else if ("Capacity".equals(property))
        {
            result = getCapacity(nmpVolume);
        }
        else if ("CapacityText".equals(property))
        {
            result = getCapacityText(nmpVolume);
        }
        else if ("WWN".equals(property))
        {
            result = getWWN(nmpVolume);
        }
        else if ("DatastoreName".equals(property))
        {
            result = getDatastoreName(nmpVolume);
        }
        else if ("NxnVolumeInfo".equals(property))
        {
            result = getNxnVolumeInfo(nmpVolume);
        }
        else if ("NxnSystemInfo".equals(property))
        {
            result = getNxnSystemInfo(nmpSystem);
        }
        else if ("NxnDatastoreInfo".equals(property))
        {
            result = getNxnDatastoreInfo(nmpVolume);
        }
        else if ("NxnHostMapping".equals(property))
        {
            result = getNxnHostMapping(nmpSystem);
        }
        else if ("NxnPoolInfo".equals(property))
        {
            result = getNxnPoolInfo(nmpSystem);
        }
        else if ("NxnFaults".equals(property))
        {
            result = getNxnFaults(nmpSystem);
        }
        else if ("NxnPartnerInfo".equals(property))
        {
            result = getNxnPartnerInfo(nmpSystem);
        }
        else if ("NxnPartnerSystemInfo".equals(property))
        {
            result = getNxnPartnerSystemInfo(nmpSystem);
        }
        else if ("NxnPartnerVolumeInfo".equals(property))
        {
            result = getNxnPartnerVolumeInfo(nmpSystem, false);
        }
        else if ("NxnPartnerVolumeInfoAll".equals(property))
        {
            result = getNxnPartnerVolumeInfo(nmpSystem, true);
        }
        else if ("NxnIOPathStats".equals(property))
        {
            result = getNxnIOPathStats(nmpSystem);
        }
        else if ("isFaulty".equals(property))
        {
            result = getIsFaulty(nmpVolume);
        }
        else if ("isDatastore".equals(property))
        {
            result = getIsDatastore(nmpVolume);
        }
        else if ("isDatastoreFaulty".equals(property))
        {
            result = getIsDatastoreFaulty(nmpVolume);
        }
        else if ("isDatastoreCreatable".equals(property))
        {
            result = getIsDatastoreCreatable(nmpSystem);
        }
        else if ("isDatastoreImportable".equals(property))
        {
            result = (getIsDatastore(nmpVolume) || getIsDatastoreCreatable(nmpSystem));
        }
        else if ("system".equals(property))
        {
            result = getSystem();
        }
        else if ("datastore".equals(property))
        {
            result = getDatastore(nmpVolume);
        }
        else if ("host".equals(property))
        {
            result = getHosts(nmpSystem);
        }
        
        return result;
    }
    
    
}
