/*
 * A typed, named view over a GlyphMatrix cache. Groups made by withKey share the store, owner and
 * lock object registry.owner, and differ only in class filter, name and factory. getTasks reads
 * JobRequest entries, while getAllTasks and getReadyTasks read JobRequest2 data; each copies under
 * the lock and filters by type. dispose marks the group cancelled and empties the shared store, so
 * every group on that store then sees it empty.
 */
package app.dispatch;

import app.data.Named;
import app.data.NamedHandle;
import app.payment.ProcessingStatus;
import app.tls.AbstractConverter;
import support.collections.ArrayView;
import support.collections.Collections2;
import support.collections.Provider;
import functions.Factory;
import functions.Mapper;
import support.markers.ClientSubscriber;
import support.markers.MutableMarker;
import support.types.Casts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public final class TaskGroup implements Iterable, ClientSubscriber, Named, Disposable {

    /**
     * Factory passed to copyWith for each ready task.
     */
    public final Factory executor;
    public final Class type;
    public final String key;
    public final NamedHandle registry;
    public final GlyphMatrix store;
    /**
     * Set only by dispose and reported by isExpired; no shown code clears it.
     */
    public boolean cancelled;
    public final PaymentClient owner;

    public TaskGroup(PaymentClient subject, GlyphMatrix store, NamedHandle registry, Class type, Factory executor) {
        super();
        this.owner = subject;
        this.store = store;
        this.registry = registry;
        this.type = type;
        this.executor = executor;
        this.key = registry.name;
    }

    /**
     * The mapper gets each item with a 1-based position counted from the end. Example: for [a, b,
     * c] with verdicts 1, 0, 3 in walk order, c is kept, b skipped, a kept and the walk stops,
     * giving [c, a].
     */
    public static LinkedList collectUntilStop(ArrayList type, Mapper executor) {

        LinkedList<Object> result = new LinkedList<Object>();

        int count = 1;

        // Walks from the end; bit 1 of the verdict keeps the item, bit 2 stops the walk
        for (int i = type.size() - 1; -1 < i; i--) {

            Object byIndex = type.get(i);

            int test = ((Number) executor.apply(byIndex, count)).intValue();

            count = count + 1;

            if (test != 0) {

                if ((test & 1) == 1) {
                    result.add(byIndex);
                }

                if ((test & 2) == 2) {
                    break;
                }
            }
        }

        return result;
    }

    /** The jobs of the category, newest first, as the category's verdicts pick them. */
    public static LinkedList filterByCategory(ArrayList jobs, JobCategory category) {
        return collectUntilStop(jobs, category);
    }

    /**
     * Returns this when type and name already match; otherwise a new group on the same owner,
     * store and registry owner, using the given provider as factory. key must be non-null, and a
     * null type on this group never matches.
     */
    public final TaskGroup withKey(Class key, String cancelled, Provider executor) {

        if (key.equals(this.type)) {
            if (cancelled.equals(this.key)) {
                return this;
            }
        }

        Object registry = this.registry.owner;

        NamedHandle handle = new NamedHandle(registry, cancelled);

        return new TaskGroup(this.owner, this.store, handle, key, executor);
    }

    @Override
    public final boolean isExpired() {
        return this.cancelled;
    }

    @Override
    public final String getName() {
        return this.key;
    }

    /**
     * Scans newest first and returns true at the first JobRequest in PROCESSING or COMPLETED; an
     * empty store gives false.
     */
    public final boolean hasActiveTasks() {

        Object candidate = null;

        for (Object item : this.getTasks()) {

            ProcessingStatus status = ((JobRequest) item).state;

            if (status == ProcessingStatus.PROCESSING || status == ProcessingStatus.COMPLETED) {
                candidate = item;
            }

            if (candidate != null) {
                return true;
            }
        }

        return false;
    }

    public final boolean isInUse() {
        return hasActiveTasks();
    }

    public final ArrayList snapshot() {
        return getAllTasks();
    }

    @Override
    public final Iterator iterator() {
        return this.getReadyTasks().iterator();
    }

    public final ArrayList getAllTasks() {

        // Holds the same monitor as getReadyTasks and getTasks while copying from the store.
        synchronized (this.registry.owner) {

            Collection values = ((LinkedHashMap) this.store.data).values();

            ArrayList<Object> list;

            // Without a type every JobRequest2 is copied in insertion order; otherwise only tasks
            // whose definition type is the type or a subtype.
            if (this.type == null) {
                list = new ArrayList<Object>(values);
            } else {
                list = new ArrayList();
                for (Object item : values) {
                    JobRequest2 task = (JobRequest2) item;

                    boolean matches;

                    Class requiredType = this.type;
                    if (requiredType != null) {
                        matches = requiredType.isAssignableFrom(task.definition.type);
                    } else {
                        matches = true;
                    }
                    if (matches) {
                        list.add(item);
                    }
                }
            }

            if (list instanceof ClientSubscriber) {
                if (!(list instanceof MutableMarker)) {
                    Casts.throwCastFailure(list, "kotlin.collections.MutableList");
                    throw null;
                }
            }
            return list;
        }
    }

    public final ArrayList getReadyTasks() {
        LinkedHashMap mapData = (LinkedHashMap) this.store.data;

        int size;

        JobRequest2[] array;

        // Only the raw array copy happens under the lock; status checks and copyWith run after it
        // is released.
        synchronized (this.registry.owner) {

            size = mapData.size();

            array = new JobRequest2[size];

            // Filling from the end reverses insertion order so the newest entry comes first, e.g.
            // values A, B, C land as [C, B, A].
            int i = size;

            for (Object obj : mapData.values()) {
                i -= 1;
                array[i] = (JobRequest2) obj;
            }
        }

        ArrayList result = new ArrayList(size);

        for (int index = 0; index < size; index++) {

            JobRequest2 item = array[index];

            TypeDescriptor mapped;

            // Only tasks whose status is terminal and whose definition type fits are returned,
            // each as the result of copyWith with this group's factory.
            if (item.status.isTerminal()) {

                boolean accepted;

                Class requiredType = this.type;

                if (requiredType != null) {
                    accepted = requiredType.isAssignableFrom(item.definition.type);
                } else {
                    accepted = true;
                }

                if (accepted) {
                    mapped = item.copyWith(this.executor);
                } else {
                    mapped = null;
                }
            } else {
                mapped = null;
            }

            if (mapped != null) {
                result.add(mapped);
            }
        }

        return result;
    }

    @Override
    public final void dispose() {

        this.cancelled = true;

        GlyphMatrix mat = this.store;

        ((LinkedHashMap) mat.entries).clear();
        ((LinkedHashMap) mat.data).clear();

        // stride is reset as well, and the group stays cancelled afterwards.
        mat.stride = 0;
    }

    public final ArrayList getTasks() {

        JobRequest[] tasks;

        LinkedHashMap<String, JobRequest> source = (LinkedHashMap) this.store.entries;

        synchronized (this.registry.owner) {

            int size = source.size();

            tasks = new JobRequest[size];

            int i = size;

            for (Object item : source.values()) {
                i--;
                tasks[i] = (JobRequest) item;
            }
        }

        // JobRequest filtering tests the class of the channel owner's ErrorHandler, not a
        // definition type as for JobRequest2.
        if (this.type != null) {

            ArrayList<Object> filtered = new ArrayList<Object>();

            for (int i = 0; i < tasks.length; i++) {

                Object task = tasks[i];

                Class requiredType = this.type;

                boolean accept;

                if (requiredType != null) {
                    accept = requiredType.isAssignableFrom(((JobRequest) task).channel.owner.getClass());
                } else {
                    accept = true;
                }

                if (accept) {
                    filtered.add(task);
                }
            }

            return new ArrayList(filtered);
        }

        // The unfiltered result keeps the newest-first order of the array copy.
        ArrayView view = new ArrayView(tasks, false);

        return new ArrayList(view);
    }

    @Override
    public final String toString() {
        Class t = this.type;
        // An untyped group shows null in place of the simple name.
        String safeName = t != null ? t.getSimpleName() : null;
        Object stored = this.store;
        return AbstractConverter.describeWithArgs(this, new Object[]{safeName, stored}, false);
    }
}
