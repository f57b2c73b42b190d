// Stand-in for vCenter's property collector (a server that commands other machines is not rebuilt here): selects objects by filter specs, reads their properties, and reports changes to waiting callers.
package stubs.lab;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.lab.VcInventory.Mo;

/**
 * The vim25 property-collector calls. Each session has its own default collector (the
 * ServiceContent's) and the ones it creates, each with its filters. Runs under the lock of the
 * inventory; a blocked waitForUpdatesEx waits on that lock, so other calls go on meanwhile.
 */
final class VcCollector {
    /** A wait with no change returns null after this long. */
    private static final long WAIT_MILLIS = 5 * 60 * 1000L;

    final ManagedObjectReference defaultRef = ref("PropertyCollector", "propertyCollector");

    /** A property collector of one session. */
    static final class Collector {
        final ManagedObjectReference ref;
        final VCenter.Session owner;
        final Map<String, Filter> filters = new LinkedHashMap<>();
        int version;
        boolean cancelled;
        boolean destroyed;

        Collector(ManagedObjectReference ref, VCenter.Session owner) {
            this.ref = ref;
            this.owner = owner;
        }
    }

    private static final class Filter {
        final PropertyFilterSpec spec;
        final Collector collector;
        /** As last reported: object -> property path -> serialized value. */
        Map<ManagedObjectReference, Map<String, byte[]>> reported = new LinkedHashMap<>();

        Filter(PropertyFilterSpec spec, Collector collector) {
            this.spec = spec;
            this.collector = collector;
        }
    }

    private final VcInventory inv;
    private final Map<String, Collector> created = new HashMap<>();
    private final Map<String, Filter> filters = new HashMap<>();
    private int lastId;

    VcCollector(VcInventory inv) {
        this.inv = inv;
    }

    private static ManagedObjectReference ref(String type, String value) {
        ManagedObjectReference ref = new ManagedObjectReference();
        ref.setType(type);
        ref.setValue(value);
        return ref;
    }

    private Collector collector(VCenter.Session s, ManagedObjectReference pc) throws RuntimeFaultFaultMsg {
        if (defaultRef.equals(pc)) {
            if (s.collector == null) {
                s.collector = new Collector(defaultRef, s);
            }
            return s.collector;
        }
        Collector c = pc == null ? null : created.get(pc.getValue());
        if (c == null || c.owner != s || !c.ref.equals(pc)) {
            throw VcInventory.fault("The object " + pc + " has already been deleted or has not been completely created.");
        }
        return c;
    }

    // ---- Calls ----

    List<ObjectContent> retrieveProperties(VCenter.Session s, ManagedObjectReference pc, List<PropertyFilterSpec> specSet)
            throws RuntimeFaultFaultMsg {
        collector(s, pc);
        Map<Mo, Map<String, Object>> selected = new LinkedHashMap<>();
        for (PropertyFilterSpec spec : specSet) {
            select(spec, s, false, selected);
        }
        List<ObjectContent> contents = new ArrayList<>();
        for (Map.Entry<Mo, Map<String, Object>> entry : selected.entrySet()) {
            ObjectContent content = new ObjectContent();
            content.setObj(entry.getKey().ref);
            for (Map.Entry<String, Object> property : entry.getValue().entrySet()) {
                DynamicProperty dp = new DynamicProperty();
                dp.setName(property.getKey());
                dp.setVal(property.getValue());
                content.getPropSet().add(dp);
            }
            contents.add(content);
        }
        return contents;
    }

    ManagedObjectReference createPropertyCollector(VCenter.Session s, ManagedObjectReference pc) throws RuntimeFaultFaultMsg {
        collector(s, pc);
        Collector c = new Collector(ref("PropertyCollector", "session[" + s.key + "]pc-" + (++lastId)), s);
        created.put(c.ref.getValue(), c);
        return c.ref;
    }

    /**
     * partialUpdates is ignored in this stub: a changed property is always reported whole. In
     * vCenter, true lets a change to a nested property report only that nested part.
     */
    ManagedObjectReference createFilter(VCenter.Session s, ManagedObjectReference pc, PropertyFilterSpec spec,
            boolean partialUpdates) throws RuntimeFaultFaultMsg {
        Collector c = collector(s, pc);
        select(spec, s, false, new LinkedHashMap<>());      // faults a bad spec now
        ManagedObjectReference ref = ref("PropertyFilter", "session[" + s.key + "]filter-" + (++lastId));
        Filter f = new Filter(spec, c);
        c.filters.put(ref.getValue(), f);
        filters.put(ref.getValue(), f);
        return ref;
    }

    /**
     * The stub ignores options. A wait with no change returns null only after the fixed five
     * minutes, and one UpdateSet holds every change, never truncated. In vCenter, maxWaitSeconds 0
     * returns at once, an unset maxWaitSeconds waits until a change comes, and maxObjectUpdates
     * limits each reply.
     */
    UpdateSet waitForUpdatesEx(VCenter.Session s, ManagedObjectReference pc, String version, WaitOptions options)
            throws RuntimeFaultFaultMsg, InvalidStateFaultMsg {
        Collector c = collector(s, pc);
        if (version == null || version.isEmpty()) {
            for (Filter f : c.filters.values()) {
                f.reported = new LinkedHashMap<>();
            }
        } else if (!version.equals(String.valueOf(c.version))) {
            // A stale version raises InvalidState here, while vCenter raises its own
            // InvalidCollectorVersion fault.
            throw VcInventory.invalidState("InvalidCollectorVersion: " + version);
        }
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            if (c.destroyed) {
                throw VcInventory.fault("The property collector " + pc.getValue() + " was destroyed.");
            }
            if (c.cancelled) {
                c.cancelled = false;
                // A cancelled wait raises a plain RuntimeFault named only in its message, while
                // vCenter raises the RequestCanceled fault type.
                throw VcInventory.fault("RequestCanceled: the wait for updates was cancelled.");
            }
            UpdateSet update = changes(c, s);
            long left = deadline - System.currentTimeMillis();
            if (update != null || left <= 0) {
                return update;
            }
            try {
                inv.wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw VcInventory.fault("interrupted");
            }
        }
    }

    /** Makes the collector's pending (or next) wait throw. */
    void cancelWaitForUpdates(VCenter.Session s, ManagedObjectReference pc) throws RuntimeFaultFaultMsg {
        collector(s, pc).cancelled = true;
        inv.notifyAll();
    }

    void destroyPropertyFilter(VCenter.Session s, ManagedObjectReference filter) throws RuntimeFaultFaultMsg {
        Filter f = filter == null ? null : filters.get(filter.getValue());
        if (f == null || f.collector.owner != s) {
            throw VcInventory.fault("The object " + filter + " has already been deleted or has not been completely created.");
        }
        filters.remove(filter.getValue());
        f.collector.filters.remove(filter.getValue());
    }

    /**
     * Destroying a collector drops its filters from the shared map. A waiter wakes through
     * notifyAll and sees destroyed, so it faults instead of waiting out its five minutes.
     */
    void destroyPropertyCollector(VCenter.Session s, ManagedObjectReference pc) throws RuntimeFaultFaultMsg {
        Collector c = collector(s, pc);
        if (c == s.collector) {
            throw VcInventory.fault("InvalidRequest: the session's property collector cannot be destroyed.");
        }
        created.remove(pc.getValue());
        filters.values().removeAll(c.filters.values());
        c.destroyed = true;
        inv.notifyAll();
    }

    // ---- Selection ----

    /**
     * Adds to out the objects a filter spec selects, with the requested properties that are set.
     * In a filter (lenient), a root object that no longer exists selects nothing.
     */
    private void select(PropertyFilterSpec spec, VCenter.Session s, boolean lenient, Map<Mo, Map<String, Object>> out)
            throws RuntimeFaultFaultMsg {
        for (ObjectSpec os : spec.getObjectSet()) {
            Mo root;
            try {
                root = inv.get(os.getObj(), Mo.class);
            } catch (RuntimeFaultFaultMsg e) {
                if (lenient) {
                    continue;
                }
                throw e;
            }
            Map<String, TraversalSpec> named = new HashMap<>();
            names(os.getSelectSet(), named, new HashSet<>());
            Set<Mo> reached = new LinkedHashSet<>();
            if (!Boolean.TRUE.equals(os.isSkip())) {
                reached.add(root);
            }
            traverse(root, os.getSelectSet(), named, s, reached, new IdentityHashMap<>());
            for (Mo mo : reached) {
                Set<String> paths = paths(spec, mo);
                if (paths == null) {
                    continue;
                }
                Map<String, Object> properties = out.computeIfAbsent(mo, k -> new LinkedHashMap<>());
                for (String path : paths) {
                    Object value = inv.read(mo, path, s);
                    if (value != null) {
                        properties.put(path, value);
                    }
                }
            }
        }
    }

    /** The named TraversalSpecs in a selection tree. */
    private static void names(List<SelectionSpec> specs, Map<String, TraversalSpec> named, Set<SelectionSpec> seen) {
        for (SelectionSpec spec : specs) {
            if (spec instanceof TraversalSpec && seen.add(spec)) {
                TraversalSpec ts = (TraversalSpec) spec;
                if (ts.getName() != null) {
                    named.put(ts.getName(), ts);
                }
                names(ts.getSelectSet(), named, seen);
            }
        }
    }

    private void traverse(Mo mo, List<SelectionSpec> specs, Map<String, TraversalSpec> named, VCenter.Session s,
            Set<Mo> reached, Map<TraversalSpec, Set<Mo>> visited) throws RuntimeFaultFaultMsg {
        for (SelectionSpec spec : specs) {
            TraversalSpec ts = spec instanceof TraversalSpec ? (TraversalSpec) spec : named.get(spec.getName());
            if (ts == null) {
                throw VcInventory.fault("InvalidArgument: no TraversalSpec named " + spec.getName());
            }
            if (!VcInventory.isA(mo.ref.getType(), ts.getType())
                    || !visited.computeIfAbsent(ts, k -> new HashSet<>()).add(mo)) {
                continue;
            }
            Object value = inv.read(mo, ts.getPath(), s);
            Collection<?> targets = value instanceof Collection ? (Collection<?>) value
                    : value == null ? List.of() : List.of(value);
            for (Object target : targets) {
                Mo next = inv.get((ManagedObjectReference) target, Mo.class);
                if (!Boolean.TRUE.equals(ts.isSkip())) {
                    reached.add(next);
                }
                traverse(next, ts.getSelectSet(), named, s, reached, visited);
            }
        }
    }

    /** The paths the spec asks of this object's type, or null when it asks none of it. */
    private static Set<String> paths(PropertyFilterSpec spec, Mo mo) {
        Set<String> paths = null;
        for (PropertySpec ps : spec.getPropSet()) {
            if (VcInventory.isA(mo.ref.getType(), ps.getType())) {
                if (paths == null) {
                    paths = new LinkedHashSet<>();
                }
                paths.addAll(Boolean.TRUE.equals(ps.isAll()) ? mo.names() : ps.getPathSet());
            }
        }
        return paths;
    }

    // ---- Updates ----

    /** What changed in the collector's filters since they last reported, or null if nothing. */
    private UpdateSet changes(Collector c, VCenter.Session s) throws RuntimeFaultFaultMsg {
        UpdateSet update = new UpdateSet();
        Map<Filter, Map<ManagedObjectReference, Map<String, byte[]>>> next = new HashMap<>();
        for (Filter f : c.filters.values()) {
            Map<Mo, Map<String, Object>> now = new LinkedHashMap<>();
            select(f.spec, s, true, now);
            Map<ManagedObjectReference, Map<String, byte[]>> seen = new LinkedHashMap<>();
            PropertyFilterUpdate filterUpdate = new PropertyFilterUpdate();
            for (Map.Entry<Mo, Map<String, Object>> entry : now.entrySet()) {
                Map<String, byte[]> before = f.reported.get(entry.getKey().ref);
                Map<String, byte[]> after = new LinkedHashMap<>();
                ObjectUpdate objectUpdate = new ObjectUpdate();
                objectUpdate.setObj(entry.getKey().ref);
                objectUpdate.setKind(before == null ? ObjectUpdateKind.ENTER : ObjectUpdateKind.MODIFY);
                for (Map.Entry<String, Object> property : entry.getValue().entrySet()) {
                    byte[] bytes = VCenter.serialize(property.getValue());
                    after.put(property.getKey(), bytes);
                    if (before == null || !Arrays.equals(bytes, before.get(property.getKey()))) {
                        objectUpdate.getChangeSet().add(change(property.getKey(), PropertyChangeOp.ASSIGN, property.getValue()));
                    }
                }
                if (before != null) {
                    for (String path : before.keySet()) {
                        if (!after.containsKey(path)) {
                            objectUpdate.getChangeSet().add(change(path, PropertyChangeOp.REMOVE, null));
                        }
                    }
                }
                if (before == null || !objectUpdate.getChangeSet().isEmpty()) {
                    filterUpdate.getObjectSet().add(objectUpdate);
                }
                seen.put(entry.getKey().ref, after);
            }
            for (ManagedObjectReference gone : f.reported.keySet()) {
                if (!seen.containsKey(gone)) {
                    ObjectUpdate leave = new ObjectUpdate();
                    leave.setObj(gone);
                    leave.setKind(ObjectUpdateKind.LEAVE);
                    filterUpdate.getObjectSet().add(leave);
                }
            }
            if (!filterUpdate.getObjectSet().isEmpty()) {
                update.getFilterSet().add(filterUpdate);
            }
            next.put(f, seen);
        }
        if (update.getFilterSet().isEmpty()) {
            return null;
        }
        next.forEach((f, seen) -> f.reported = seen);
        update.setVersion(String.valueOf(++c.version));
        return update;
    }

    private static PropertyChange change(String name, PropertyChangeOp op, Object value) {
        PropertyChange change = new PropertyChange();
        change.setName(name);
        change.setOp(op);
        change.setVal(value);
        return change;
    }
}
