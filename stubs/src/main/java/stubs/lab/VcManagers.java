// Stand-in for vCenter's task manager and extension manager (a server that commands other machines is not rebuilt here): tasks and registered extensions kept as state.
package stubs.lab;

import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionTaskTypeInfo;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.LocalizableMessage;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;

import java.util.LinkedHashMap;
import java.util.Map;

import stubs.lab.VcInventory.Mo;
import stubs.lab.VcInventory.Task;

/** The task-manager, task and extension-manager calls, and the tasks the other calls run. */
final class VcManagers {

    /** The work of a *Task call: returns the task's result or throws its fault. */
    interface Work {
        Object run() throws Exception;
    }

    private final VcInventory inv;
    private final Map<String, Extension> extensions = new LinkedHashMap<>();

    VcManagers(VcInventory inv) {
        this.inv = inv;
    }

    // ---- Tasks ----

    /** Runs a *Task call's work at once: the task it returns has already ended. */
    ManagedObjectReference run(String what, Work work) {
        Task task = newTask(what, null);
        task.info.setState(TaskInfoState.RUNNING);
        try {
            task.info.setResult(work.run());
            task.info.setState(TaskInfoState.SUCCESS);
        } catch (Exception e) {
            LocalizedMethodFault fault = new LocalizedMethodFault();
            fault.setFault(faultInfo(e));
            task.info.setError(fault);
            task.info.setState(TaskInfoState.ERROR);
            task.description = e.getMessage();
        }
        ended(task);
        return task.ref;
    }

    private static MethodFault faultInfo(Exception e) {
        if (e instanceof RuntimeFaultFaultMsg) {
            return ((RuntimeFaultFaultMsg) e).getFaultInfo();
        } else if (e instanceof NotFoundFaultMsg) {
            return ((NotFoundFaultMsg) e).getFaultInfo();
        } else if (e instanceof InvalidStateFaultMsg) {
            return ((InvalidStateFaultMsg) e).getFaultInfo();
        }
        return new RuntimeFault();
    }

    private Task newTask(String what, Mo target) {
        Task task = inv.add(new Task(inv.nextId("task-"), what));
        task.info.setState(TaskInfoState.QUEUED);
        VCenter.print("task " + task.ref.getValue() + " created: " + what
                + (target == null ? "" : " on " + target.ref.getValue()));
        return task;
    }

    private static void ended(Task task) {
        VCenter.print("task " + task.ref.getValue() + " ended " + task.info.getState().value() + ": " + task.what
                + (task.description == null ? "" : " (" + task.description + ")"));
    }

    /**
     * The Session argument, initiatedBy, cancelable, parentTaskKey and activationId are not used
     * here, whereas vCenter records the initiator, cancelability, parent task and activation ID in
     * the new task's TaskInfo.
     */
    TaskInfo createTask(VCenter.Session s, ManagedObjectReference taskManager, ManagedObjectReference obj,
            String taskTypeId, String initiatedBy, boolean cancelable, String parentTaskKey, String activationId)
            throws RuntimeFaultFaultMsg {
        inv.expect(taskManager, inv.taskManager);
        Mo target = inv.get(obj, Mo.class);
        if (!registeredTaskType(taskTypeId)) {
            throw VcInventory.fault("InvalidArgument: task type " + taskTypeId + " is not registered by an extension");
        }
        return newTask(taskTypeId, target).info;
    }

    private boolean registeredTaskType(String taskTypeId) {
        for (Extension extension : extensions.values()) {
            for (ExtensionTaskTypeInfo type : extension.getTaskList()) {
                if (type.getTaskID() != null && type.getTaskID().equals(taskTypeId)) {
                    return true;
                }
            }
        }
        return false;
    }

    void setTaskDescription(VCenter.Session s, ManagedObjectReference task, LocalizableMessage description)
            throws RuntimeFaultFaultMsg {
        Task t = inv.get(task, Task.class);
        // Only the message text is kept, or the key when there is no text, as a plain string; the
        // message's arguments are dropped. vCenter keeps the whole LocalizableMessage as the
        // TaskInfo description.
        t.description = description == null ? null
                : description.getMessage() != null ? description.getMessage() : description.getKey();
    }

    void setTaskState(VCenter.Session s, ManagedObjectReference task, TaskInfoState state, Object result,
            LocalizedMethodFault fault) throws RuntimeFaultFaultMsg, InvalidStateFaultMsg {
        Task t = inv.get(task, Task.class);
        if (state == null) {
            throw VcInventory.fault("InvalidArgument: no state");
        }
        if (t.info.getState() == TaskInfoState.SUCCESS || t.info.getState() == TaskInfoState.ERROR) {
            throw VcInventory.invalidState("Task " + task.getValue() + " has already ended");
        }
        t.info.setState(state);
        t.info.setResult(state == TaskInfoState.SUCCESS ? result : null);
        t.info.setError(state == TaskInfoState.ERROR ? fault : null);
        if (state == TaskInfoState.SUCCESS || state == TaskInfoState.ERROR) {
            ended(t);
        }
    }

    void updateProgress(VCenter.Session s, ManagedObjectReference task, int percentDone)
            throws RuntimeFaultFaultMsg, InvalidStateFaultMsg {
        Task t = inv.get(task, Task.class);
        if (t.info.getState() != TaskInfoState.RUNNING) {
            throw VcInventory.invalidState("Task " + task.getValue() + " is not running");
        }
        if (percentDone < 0 || percentDone > 100) {
            throw VcInventory.fault("InvalidArgument: progress " + percentDone);
        }
        t.progress = percentDone;
    }

    // ---- Extensions ----

    Extension findExtension(VCenter.Session s, ManagedObjectReference em, String extensionKey)
            throws RuntimeFaultFaultMsg {
        inv.expect(em, inv.extensionManager);
        return extensions.get(extensionKey);
    }

    void registerExtension(VCenter.Session s, ManagedObjectReference em, Extension extension)
            throws RuntimeFaultFaultMsg {
        inv.expect(em, inv.extensionManager);
        if (extension == null || extension.getKey() == null || extension.getKey().isEmpty()) {
            throw VcInventory.fault("InvalidArgument: extension key");
        }
        if (extensions.containsKey(extension.getKey())) {
            throw VcInventory.fault("InvalidArgument: extension " + extension.getKey() + " is already registered");
        }
        extensions.put(extension.getKey(), extension);
        VCenter.print("extension " + extension.getKey() + " registered (version " + extension.getVersion() + ")");
    }

    void updateExtension(VCenter.Session s, ManagedObjectReference em, Extension extension)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg {
        inv.expect(em, inv.extensionManager);
        if (extension == null || !extensions.containsKey(extension.getKey())) {
            throw VcInventory.notFound("The extension " + (extension == null ? null : extension.getKey())
                    + " is not registered");
        }
        extensions.put(extension.getKey(), extension);
        VCenter.print("extension " + extension.getKey() + " updated (version " + extension.getVersion() + ")");
    }

    void unregisterExtension(VCenter.Session s, ManagedObjectReference em, String extensionKey)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg {
        inv.expect(em, inv.extensionManager);
        if (extensions.remove(extensionKey) == null) {
            throw VcInventory.notFound("The extension " + extensionKey + " is not registered");
        }
        VCenter.print("extension " + extensionKey + " removed");
    }
}
