package androidx.core.app;

import com.melsanex.logger.EPOCLogger;

/**
 * A JobIntentService that survives the SecurityException the job engine can throw while taking
 * the next piece of work: the work is then treated as finished. It sits in this package because
 * dequeueWork is package private.
 */
public abstract class SafeJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            EPOCLogger.e(e);
            return null;
        }
    }
}
