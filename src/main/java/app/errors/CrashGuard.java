package app.errors;

import com.facebook.j_2;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import crashreport.CrashData;
import crashreport.ExceptionAnalyzer;

public class CrashGuard {
    static private final Set<Object> reportedObjects = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    static private boolean enabled = false;

    static public void enable() {
        enabled = true;
    }

    static public void report(Throwable throwable, Object caller) {
       if (!enabled)
           return;

        reportedObjects.add(caller);

        if (j_2.i()) {
            ExceptionAnalyzer.analyze(throwable);

            CrashData.Builder.build(throwable, CrashData.Type.CrashShield).save();
        }

        logException(throwable);
    }

    private static void logException(Throwable throwable) {
    }

    static public boolean isReported(Object caller) {
        return reportedObjects.contains(caller);
    }
}
