/*
 * Polls vCenter's property collector for the task's info property until the task reaches a final
 * state, reusing one filter spec built before the loop for every read. Each pass reads, checks for
 * a final state, checks the deadline, then sleeps. So at least one read is always made, and the
 * wait can run past the timeout by up to one poll interval.
 */
package com.solsaza.nexsanraid;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VimPortType;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Waits for a vCenter task to finish, through the port and service content of the caller.
 */
public class SolsazaVimWaitForValues {
    private static final Log _logger = LogFactory.getLog(SolsazaVimWaitForValues.class);

    /**
     * Half a second between reads; the timeout is 10 × 60 × 1000 = 600,000 ms, ten minutes.
     */
    private static final long POLL_INTERVAL_MS = 500;
    private static final long TIMEOUT_MS = 10 * 60 * 1000;

    private final VimPortType _vimPort;
    private final ServiceContent _serviceContent;

    public SolsazaVimWaitForValues(VimPortType vimPort, ServiceContent serviceContent) {
        _vimPort = vimPort;
        _serviceContent = serviceContent;
    }

    /**
     * Blocks until the task's state is SUCCESS or ERROR and returns its info, or null when the
     * task cannot be read or does not finish in time.
     */
    public TaskInfo waitForTaskResult(ManagedObjectReference task) throws Exception {
        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType(task.getType());
        propertySpec.getPathSet().add("info");
        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(task);
        objectSpec.setSkip(false);
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
        propertyFilterSpec.getPropSet().add(propertySpec);
        propertyFilterSpec.getObjectSet().add(objectSpec);

        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            TaskInfo taskInfo = null;
            List<ObjectContent> objectContents = _vimPort.retrieveProperties(
                    _serviceContent.getPropertyCollector(), Collections.singletonList(propertyFilterSpec));
            if (objectContents != null) {
                for (ObjectContent oc : objectContents) {
                    for (DynamicProperty dp : oc.getPropSet()) {
                        // When several returned contents carry an info property, the last one read
                        // wins.
                        if (dp.getName().equals("info")) {
                            taskInfo = (TaskInfo) dp.getVal();
                        }
                    }
                }
            }
            // A missing info ends the wait at once rather than being retried on the next poll.
            if (taskInfo == null) {
                _logger.debug("waitForTaskResult: no info for task " + task.getValue());
                return null;
            }
            // ERROR is returned just like SUCCESS, so the caller must check the state of the
            // returned info. Queued or running states fall through to the deadline check and the
            // next poll.
            if (taskInfo.getState() == TaskInfoState.SUCCESS || taskInfo.getState() == TaskInfoState.ERROR) {
                return taskInfo;
            }
            if (System.currentTimeMillis() > deadline) {
                _logger.debug("waitForTaskResult: timed out on task " + task.getValue());
                return null;
            }
            // An interrupt while sleeping ends the wait with InterruptedException, passed on
            // through the method's throws clause.
            Thread.sleep(POLL_INTERVAL_MS);
        }
    }
}
