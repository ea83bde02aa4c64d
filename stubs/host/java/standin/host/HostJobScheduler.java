/*
 * Host stand-in (not app code): Robolectric's JobScheduler records an enqueued job but drops its
 * JobWorkItem, so work sent with JobIntentService.enqueueWork would never run. This shadow keeps the
 * work items so that AppHost can hand each one to its service, as Android's job scheduler does.
 */
package standin.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;
import java.util.Deque;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

	static final Deque<Object[]> QUEUE = new ArrayDeque<>();

	@Implementation
	@Override
	public int enqueue(JobInfo job, JobWorkItem work) {
		synchronized (QUEUE) {
			QUEUE.add(new Object[] {job, work});
		}
		return super.enqueue(job, work);
	}
}
