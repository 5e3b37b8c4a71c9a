// Stand-in for MMKV's native core (libmmkv.so, which cannot run under Robolectric): a Robolectric
// shadow of com.tencent.mmkv.MMKV doing real key-value storage, one properties file per store id
// under the root folder that initialize gives (the app's files/mmkv), written on every put.
package stubs.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVLogLevel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

@Implements(value = MMKV.class, isInAndroidSdk = false)
public class ShadowMMKV {
    private static String rootDir;
    private File file;
    private final Properties values = new Properties();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv").getAbsolutePath();
        new File(rootDir).mkdirs();
        return rootDir;
    }

    @Implementation
    protected static void setLogLevel(MMKVLogLevel level) {
    }

    @Implementation
    protected static MMKV mmkvWithID(String mmapID, int mode) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        // The mode is ignored, and each call gives a fresh store read from the file. MMKV shares
        // one instance per id, but here a store got earlier misses later puts made through
        // another.
        MMKV mmkv = ReflectionHelpers.callConstructor(MMKV.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        ShadowMMKV shadow = org.robolectric.shadow.api.Shadow.extract(mmkv);
        shadow.file = new File(rootDir, mmapID + ".properties");
        if (shadow.file.exists()) {
            try (InputStream in = new FileInputStream(shadow.file)) {
                shadow.values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return mmkv;
    }

    private String get(String key) {
        return values.getProperty(key);
    }

    private SharedPreferences.Editor put(String key, Object value) {
        // A null string is stored as the text null, where MMKV removes the key.
        values.setProperty(key, String.valueOf(value));
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Returns null, where MMKV's puts return the MMKV itself, so a chained put fails here.
        return null;
    }

    @Implementation
    protected String getString(String key, String defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : v;
    }

    @Implementation
    protected int getInt(String key, int defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    @Implementation
    protected long getLong(String key, long defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Long.parseLong(v);
    }

    @Implementation
    protected boolean getBoolean(String key, boolean defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    @Implementation
    protected SharedPreferences.Editor putString(String key, String value) {
        return put(key, value);
    }

    @Implementation
    protected SharedPreferences.Editor putInt(String key, int value) {
        return put(key, value);
    }

    @Implementation
    protected SharedPreferences.Editor putLong(String key, long value) {
        return put(key, value);
    }

    @Implementation
    protected SharedPreferences.Editor putBoolean(String key, boolean value) {
        return put(key, value);
    }
}
