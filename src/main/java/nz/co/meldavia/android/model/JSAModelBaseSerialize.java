/*
 * Saves a model by Java-serializing the whole object, preceded by the set of field names to
 * restore, into a file in the app's files directory. It loads by reading that file back and
 * copying chosen field values onto the live instance with reflection. Saves run on the model's
 * background thread under the model lock; loads run on the calling thread or are posted to the
 * background handler. During a load the listener is registered to record every event the model
 * dispatches, and any property dispatched before the restore step is left out, so newer values are
 * not overwritten by saved ones.
 */
package nz.co.meldavia.android.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * A model whose persistent properties (its non-static, non-transient, non-final fields, declared below this class)
 * can be saved to a private file and loaded back. A load restores each property unless it was dispatched (changed)
 * while the load ran, and dispatches an event named after each property it restores. The model has a background
 * thread for loads and saves.
 */
public abstract class JSAModelBaseSerialize extends JSAModelBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Told the name of every event the model dispatches.
     */
    public interface EventDispatchListener {
        /**
         * Given the property name on every dispatchEvent of this model, before the base class
         * handles the event; loadModelInto later reads the collected names through
         * getDispatchedEvents to decide what not to restore.
         */
        void addDispatchedEvent(String eventId);

        Set<String> getDispatchedEvents();
    }

    public interface OnLoadModelIntoListener extends EventDispatchListener {
        /**
         * @return whether the load may still go ahead (asked when the saved state has been read)
         */
        boolean onLoadModelInto();

        void onLoadModelIntoComplete();

        /**
         * loadModelInto always passes true for logError.
         */
        void onLoadModelIntoException(Exception e, boolean logError);
    }

    public interface OnSaveModelListener {
        void onSaveModelComplete();

        void onSaveModelException(Exception e);
    }

    /**
     * Transient, so serialization skips it, and a saved state read back from the file has it null;
     * only the live model uses it for getModelFile.
     */
    private final transient Context mContext;
    /**
     * Copy-on-write so that dispatchEvent can iterate while a load on another thread registers or
     * unregisters its listener, without locking and without ConcurrentModificationException.
     */
    private final transient List<EventDispatchListener> mEventDispatchListeners = new CopyOnWriteArrayList<>();

    protected JSAModelBaseSerialize(Context context) {
        super(true);
        // Keeping the application context rather than the one passed in avoids holding a
        // short-lived context, such as an activity, for as long as the model lives.
        mContext = context.getApplicationContext();
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    protected boolean dispatchEvent(String propertyName, Object data) {
        // Every registered load listener records the name before dispatch, so a property changed
        // during a load is known before that load chooses what to restore.
        for (EventDispatchListener listener : mEventDispatchListeners) {
            listener.addDispatchedEvent(propertyName);
        }
        return super.dispatchEvent(propertyName, data);
    }

    protected final void registerEventDispatchListener(EventDispatchListener listener) {
        mEventDispatchListeners.add(listener);
    }

    protected final void unregisterEventDispatchListener(EventDispatchListener listener) {
        mEventDispatchListeners.remove(listener);
    }

    /**
     * @return the file the model's state is saved in
     */
    protected File getModelFile() {
        // Named after the concrete class, so a subclass named x.UserModel saves to
        // files/x.UserModel.model and two model classes never share a file.
        return new File(mContext.getFilesDir(), getClass().getName() + ".model");
    }

    private List<Field> getPersistentFields() {
        final List<Field> fields = new ArrayList<>();
        // Walks from the concrete class up to, but not including, this class, so fields declared
        // here or in any superclass above it are never persistent.
        for (Class<?> cls = getClass(); cls != JSAModelBaseSerialize.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                final int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !Modifier.isFinal(modifiers)) {
                    // Needed so that private fields of subclasses can be read and set by
                    // reflection, both here and on the saved copy in onLoadModelInto.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private Set<String> getPersistentFieldNames() {
        final Set<String> names = new HashSet<>();
        for (Field field : getPersistentFields()) {
            names.add(field.getName());
        }
        return names;
    }

    /**
     * Writes the state, and the names of the properties to restore from it, to the model file.
     */
    private void writeModelFile(Set<String> names, JSAModelBaseSerialize state) throws IOException {
        // Replaces any earlier file. The names are written first, copied into a HashSet so that
        // whatever Set was passed is stored as a serializable HashSet; the model follows without
        // its transient fields.
        final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getModelFile()));
        try {
            out.writeObject(new HashSet<>(names));
            out.writeObject(state);
        }
        finally {
            out.close();
        }
    }

    /**
     * @return the names of the properties to restore and the saved state, or null if none is saved
     */
    @SuppressWarnings("unchecked")
    private JSATuple<Set<String>, JSAModelBaseSerialize> readModelFile() throws IOException, ClassNotFoundException {
        final File file = getModelFile();
        // No file means nothing was saved or the saved state was reset; callers treat null as
        // nothing to restore.
        if (!file.exists()) {
            return null;
        }
        final ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            // Reads in the order writeModelFile wrote: the name set, then the model. A file whose
            // classes no longer match throws here, and every caller catches that.
            return new JSATuple<>((Set<String>) in.readObject(), (JSAModelBaseSerialize) in.readObject());
        }
        finally {
            in.close();
        }
    }

    protected final void saveModel(final OnSaveModelListener listener) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Takes the same lock as loadModelInto, so a load cannot set fields while they
                    // are being serialized.
                    synchronized (getLock()) {
                        writeModelFile(getPersistentFieldNames(), JSAModelBaseSerialize.this);
                    }
                    // Both callbacks run on the background thread, outside the lock; listener must
                    // not be null.
                    listener.onSaveModelComplete();
                }
                catch (Exception e) {
                    listener.onSaveModelException(e);
                }
            }
        });
    }

    /**
     * Restores the saved properties, on the calling thread.
     */
    protected final void loadModelInto(OnLoadModelIntoListener listener) {
        // Registered before the file is read, so events dispatched by other threads during the
        // read are counted too; the finally unregisters it whatever happens.
        registerEventDispatchListener(listener);
        try {
            final JSATuple<Set<String>, JSAModelBaseSerialize> saved = readModelFile();
            synchronized (getLock()) {
                // The listener is asked only after the read and inside the lock, so it can still
                // veto the load. With no saved file nothing is restored, but completion is still
                // reported.
                if (saved != null && listener.onLoadModelInto()) {
                    final Set<String> remaining = new HashSet<>(saved.getA());
                    // Example: saved names {name, age}, and age was dispatched while the file was
                    // being read, so only name is restored and the newer age is kept.
                    remaining.removeAll(listener.getDispatchedEvents());
                    final List<JSATuple<String, Object>> properties = onLoadModelInto(saved.getB(), remaining);
                    final Map<String, Field> fields = new LinkedHashMap<>();
                    // If a subclass and its superclass declare fields of the same name, the
                    // superclass's field, found later in the walk, replaces the subclass's in this
                    // map.
                    for (Field field : getPersistentFields()) {
                        fields.put(field.getName(), field);
                    }
                    for (JSATuple<String, Object> property : properties) {
                        final Field field = fields.get(property.getA());
                        // Names with no persistent field on this model are skipped.
                        if (field != null) {
                            field.set(this, property.getB());
                            // Dispatched while the lock is still held, so listeners see the new
                            // value; because the load listener is still registered, these names
                            // are added to its dispatched events as well.
                            dispatchEvent(property.getA(), property.getB());
                        }
                    }
                }
            }
            listener.onLoadModelIntoComplete();
        }
        catch (Exception e) {
            // Any failure, such as an unreadable file or a failed field.set, ends here; properties
            // set before the failure stay set and have already been dispatched.
            listener.onLoadModelIntoException(e, true);
        }
        finally {
            unregisterEventDispatchListener(listener);
        }
    }

    protected final void loadModelIntoBackground(OnLoadModelIntoListener listener) {
        loadModelIntoBackground(0L, listener);
    }

    protected final void loadModelIntoBackground(long delay, final OnLoadModelIntoListener listener) {
        final Runnable load = new Runnable() {
            @Override
            public void run() {
                loadModelInto(listener);
            }
        };
        // The delay is in milliseconds, as for Handler.postDelayed. With no background handler
        // nothing is posted and no listener callback ever runs.
        if (mBackgroundThreadHandler != null) {
            mBackgroundThreadHandler.postDelayed(load, delay);
        }
    }

    /**
     * Hook choosing the properties a load restores.
     *
     * @param newModelState           the saved state
     * @param remainingPersistentData the names of the properties to restore
     * @return the names and values of the properties to set on this model
     */
    protected List<JSATuple<String, Object>> onLoadModelInto(JSAModelBaseSerialize newModelState, Set<String> remainingPersistentData) {
        final List<JSATuple<String, Object>> properties = new ArrayList<>();
        // Reads values from the saved copy's persistent fields, in declaration order up the class
        // chain. A subclass may override this to restore fewer properties or to change the values.
        for (Field field : newModelState.getPersistentFields()) {
            if (remainingPersistentData.contains(field.getName())) {
                try {
                    properties.add(new JSATuple<>(field.getName(), field.get(newModelState)));
                }
                catch (IllegalAccessException e) {
                    // Wrapped as an unchecked exception so that it leaves through loadModelInto's
                    // catch and reaches onLoadModelIntoException.
                    throw new IllegalStateException(e);
                }
            }
        }
        return properties;
    }

    /**
     * Drops the saved state, so that a later load restores nothing.
     */
    protected final void resetPersistentData() {
        resetPersistentData(new HashSet<String>());
    }

    /**
     * Drops the saved state except the properties named, which a later load still restores.
     */
    protected final void resetPersistentData(Set<String> staticDataToIgnore) {
        try {
            final JSATuple<Set<String>, JSAModelBaseSerialize> saved = readModelFile();
            if (saved == null) {
                return;
            }
            final Set<String> names = new HashSet<>(saved.getA());
            // Keeps only the saved names that are also listed to keep. For example, saved {a, b,
            // c} with {b, d} rewrites the file with names {b} and the same saved state, so a later
            // load restores only b.
            names.retainAll(staticDataToIgnore);
            if (names.isEmpty()) {
                // With nothing left to keep, the file is deleted, which readModelFile then reports
                // as null.
                getModelFile().delete();
            }
            else {
                writeModelFile(names, saved.getB());
            }
        }
        catch (Exception e) {
            // A file that cannot be read or rewritten is deleted outright. All of this runs on the
            // calling thread, without the model lock.
            getModelFile().delete();
        }
    }
}
