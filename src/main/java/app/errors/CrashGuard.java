/*
 * Remembers which objects have reported a throwable. When automatic app event logging is on, it
 * also hands each throwable to the Facebook SDK's exception analyzer and saves it as crash-shield
 * instrument data. Until enable() is called, report does nothing, so isReported stays false for
 * every caller.
 */
package app.errors;

import com.facebook.FacebookSdk;
import com.facebook.internal.instrument.ExceptionAnalyzer;
import com.facebook.internal.instrument.InstrumentData;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class CrashGuard {
    /**
     * Weak keys mean a recorded caller can still be garbage-collected.
     */
    static private final Set<Object> reportedObjects = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    static private boolean enabled = false;

    static public void enable() {
        enabled = true;
    }

    static public void report(Throwable throwable, Object caller) {
       if (!enabled)
           return;

        reportedObjects.add(caller);

        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            ExceptionAnalyzer.execute(throwable);

            InstrumentData.Builder.build(throwable, InstrumentData.Type.CrashShield).save();
        }

        logException(throwable);
    }

    private static void logException(Throwable throwable) {
    }

    static public boolean isReported(Object caller) {
        return reportedObjects.contains(caller);
    }
}
