/*
 * Wraps the base class's dequeueWork so that a SecurityException thrown while taking the next work
 * item comes back as a null work item instead of propagating.
 */
package androidx.core.app;

/**
 * JobIntentService that survives the system dropping a job's work item: on O+ dequeueWork can throw
 * a SecurityException when the job was already stopped, which would crash the service's thread.
 * Kept in this package to override the package-private dequeueWork.
 */
public abstract class FixedJobIntentService extends JobIntentService {
    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            return null;
        }
    }
}
