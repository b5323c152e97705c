package com.renmerix.core.io;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Index of cached responses: key (URL with its fields) to an entry map. Every CacheObj made with
 * the same name shares one index, which is kept in the app's cache folder so that it outlives the
 * process.
 */
public class CacheObj {

    private static final HashMap<String, HashMap<String, Object>> indexes = new HashMap<String, HashMap<String, Object>>();

    private final HashMap<String, Object> index;
    private final File indexFile;

    @SuppressWarnings("unchecked")
    public CacheObj(Context context, String cacheName) {
        this.indexFile = new File(context.getApplicationContext().getCacheDir(), cacheName + ".idx");
        synchronized (indexes) {
            HashMap<String, Object> shared = indexes.get(indexFile.getAbsolutePath());
            if (shared == null) {
                shared = new HashMap<String, Object>();
                if (indexFile.isFile()) {
                    try {
                        ObjectInputStream in = new ObjectInputStream(new FileInputStream(indexFile));
                        shared = (HashMap<String, Object>) in.readObject();
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                indexes.put(indexFile.getAbsolutePath(), shared);
            }
            this.index = shared;
        }
    }

    /** @return the value stored under key, or null */
    public Object get(String key) {
        synchronized (index) {
            return index.get(key);
        }
    }

    /**
     * Stores value under key.
     * @param save also write the index to disk now
     */
    public Object put(String key, Object value, boolean save) {
        synchronized (index) {
            Object old = index.put(key, value);
            if (save) {
                try {
                    indexFile.getParentFile().mkdirs();
                    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(indexFile));
                    out.writeObject(index);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return old;
        }
    }
}
