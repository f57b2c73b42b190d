// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.util.List;

/**
 * The vSphere API port, reduced to the operations the plug-in and the installer call. Ports are
 * obtained from {@link VimService#getVimPort()}, which also makes them javax.xml.ws.BindingProvider.
 */
public interface VimPortType {

    // ServiceInstance and sessions

    ServiceContent retrieveServiceContent(ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    /**
     * The real vim25 login also declares InvalidLoginFaultMsg and InvalidLocaleFaultMsg, but this
     * stub declares only RuntimeFaultFaultMsg. Through VimService, any other checked fault that a
     * transport throws here reaches the caller wrapped in a RuntimeFaultFaultMsg, so a caller
     * cannot catch a bad login as its own fault type.
     */
    UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
            throws RuntimeFaultFaultMsg;

    List<Boolean> hasPrivilegeOnEntity(ManagedObjectReference _this, ManagedObjectReference entity,
            String sessionId, List<String> privId)
            throws RuntimeFaultFaultMsg;

    // Property collector

    List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet)
            throws RuntimeFaultFaultMsg, InvalidStateFaultMsg;

    ManagedObjectReference createPropertyCollector(ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec, boolean partialUpdates)
            throws RuntimeFaultFaultMsg, InvalidStateFaultMsg;

    UpdateSet waitForUpdatesEx(ManagedObjectReference _this, String version, WaitOptions options)
            throws RuntimeFaultFaultMsg, InvalidStateFaultMsg;

    void cancelWaitForUpdates(ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    void destroyPropertyFilter(ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    void destroyPropertyCollector(ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    // HostStorageSystem

    void attachScsiLun(ManagedObjectReference _this, String lunUuid)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg;

    void detachScsiLun(ManagedObjectReference _this, String lunUuid)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg;

    void mountVmfsVolume(ManagedObjectReference _this, String vmfsUuid)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg;

    void unmountVmfsVolume(ManagedObjectReference _this, String vmfsUuid)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg;

    void rescanAllHba(ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    void rescanVmfs(ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    void refreshStorageSystem(ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    List<HostDiskPartitionInfo> retrieveDiskPartitionInfo(ManagedObjectReference _this, List<String> devicePath)
            throws RuntimeFaultFaultMsg;

    // HostDatastoreSystem and Datastore

    List<VmfsDatastoreOption> queryVmfsDatastoreCreateOptions(ManagedObjectReference _this, String devicePath,
            Integer vmfsMajorVersion)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg;

    List<VmfsDatastoreOption> queryVmfsDatastoreExpandOptions(ManagedObjectReference _this,
            ManagedObjectReference datastore)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg;

    ManagedObjectReference createVmfsDatastore(ManagedObjectReference _this, VmfsDatastoreCreateSpec spec)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg;

    ManagedObjectReference expandVmfsDatastore(ManagedObjectReference _this, ManagedObjectReference datastore,
            VmfsDatastoreExpandSpec spec)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg;

    List<HostUnresolvedVmfsVolume> queryUnresolvedVmfsVolumes(ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    ManagedObjectReference resignatureUnresolvedVmfsVolumeTask(ManagedObjectReference _this,
            HostUnresolvedVmfsResignatureSpec resolutionSpec)
            throws RuntimeFaultFaultMsg;

    void removeDatastore(ManagedObjectReference _this, ManagedObjectReference datastore)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg;

    void renameDatastore(ManagedObjectReference _this, String newName)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg;

    ManagedObjectReference searchDatastoreSubFoldersTask(ManagedObjectReference _this, String datastorePath,
            HostDatastoreBrowserSearchSpec searchSpec)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg;

    // Folders and virtual machines

    ManagedObjectReference registerVMTask(ManagedObjectReference _this, String path, String name,
            boolean asTemplate, ManagedObjectReference pool, ManagedObjectReference host)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg;

    ManagedObjectReference renameTask(ManagedObjectReference _this, String newName)
            throws RuntimeFaultFaultMsg, InvalidStateFaultMsg;

    ManagedObjectReference reconfigVMTask(ManagedObjectReference _this, VirtualMachineConfigSpec spec)
            throws RuntimeFaultFaultMsg, InvalidStateFaultMsg;

    // ExtensionManager

    Extension findExtension(ManagedObjectReference _this, String extensionKey)
            throws RuntimeFaultFaultMsg;

    void registerExtension(ManagedObjectReference _this, Extension extension)
            throws RuntimeFaultFaultMsg;

    void updateExtension(ManagedObjectReference _this, Extension extension)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg;

    void unregisterExtension(ManagedObjectReference _this, String extensionKey)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg;

    // TaskManager and Task

    TaskInfo createTask(ManagedObjectReference _this, ManagedObjectReference obj, String taskTypeId,
            String initiatedBy, boolean cancelable, String parentTaskKey, String activationId)
            throws RuntimeFaultFaultMsg;

    void setTaskDescription(ManagedObjectReference _this, LocalizableMessage description)
            throws RuntimeFaultFaultMsg;

    void setTaskState(ManagedObjectReference _this, TaskInfoState state, Object result, LocalizedMethodFault fault)
            throws RuntimeFaultFaultMsg, InvalidStateFaultMsg;

    void updateProgress(ManagedObjectReference _this, int percentDone)
            throws RuntimeFaultFaultMsg, InvalidStateFaultMsg;
}
