/*
 * Callbacks for handing a job an intent, asking whether to stop it, and finishing it.
 */
package app.bridge;

import android.app.job.JobParameters;
import android.content.Intent;

/** Job callback interface. */
public interface JobCallback {

  void handleIntent(Intent intent);

  boolean shouldStopJob(int startId);

  void finishJob(JobParameters params, boolean wantsReschedule);
}
