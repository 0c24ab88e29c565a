/*
 * Lookup that answers by exact class key from two maps: instances registered directly, and
 * implementation classes built with their no-argument constructor on first request and then cached
 * with the instances. lookup(Class) wraps the template lookup and returns the first result or
 * null. No subtype search is done, so only the key used at registration finds an object. Only
 * lookup(Class) takes the lock; register and the template lookup do not.
 */
package com.brivitix.android.io;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.openide.util.Lookup;
import org.openide.util.LookupListener;

public class LazyLookup extends Lookup {

    private static final String CLASS = LazyLookup.class.getName();

    private final Map<Class<?>,Class<?>> classMap;
    private final Map<Class<?>,Object> objectMap;

    public LazyLookup() {
        classMap = new HashMap<Class<?>, Class<?>>();
        objectMap = new HashMap<Class<?>, Object>();
    }

    /**
     * Passing a Class as the second argument always picks this overload, so a Class object itself
     * cannot be stored as an instance. An instance registered under the same key wins, since
     * allInstances checks objectMap first.
     */
    public void register(@Nonnull Class<?> interfaceClass, @Nonnull Class<?> implementationClass) {
        classMap.put(interfaceClass, implementationClass);
    }

    /**
     * Registers an instance that is already built, such as the application Context. It replaces
     * any instance held for that interface.
     */
    public void register(@Nonnull Class<?> interfaceClass, @Nonnull Object instance) {
        objectMap.put(interfaceClass, instance);
    }

    @Override
    @CheckForNull
    public synchronized <T> T lookup(@Nonnull Class<T> clazz) {
        Log.v("lookup ", clazz.toString());
        Collection<? extends T> instances = lookup(new Template<T>(clazz)).allInstances();
        return instances.isEmpty() ? null : instances.iterator().next();
    }


    @Override
    @CheckForNull
    public <T> Result<T> lookup(@Nonnull  final Lookup.Template<T> template) {
        Log.v("lookup ", template.toString());
        final Class<? extends T> clazz = template.getType();
        return new Result<T>() {
            // Listeners are ignored, so a Result never reports later registrations.
            public void addLookupListener(LookupListener l) {
                // not needed for this
            }

            public void removeLookupListener(LookupListener l) {
                // not needed for this
            }

            @Nonnull
            public Collection<? extends T> allInstances() {
                List<T> results = new ArrayList<T>();
                T instance = (T) objectMap.get(clazz);
                if (instance == null) {
                    Class<? extends T> implementationClass = (Class<? extends T>) classMap.get(clazz);
                    if (implementationClass != null) {
                        try {
                            // Needs an accessible no-argument constructor; failures come back as
                            // RuntimeException.
                            instance = implementationClass.newInstance();
                        } catch (InstantiationException e) {
                            throw new RuntimeException(e);
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                        // Caching makes each registered class a single shared object per
                        // LazyLookup.
                        objectMap.put(clazz, instance);
                    }
                }
                if (instance != null) {
                    results.add(instance);
                }
                return results;
            }
        };
    }
}
