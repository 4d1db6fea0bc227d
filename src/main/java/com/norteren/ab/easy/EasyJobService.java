/*
 * JobService that creates its own Easy, set up for service use, and forwards each job start and
 * stop to that Easy's easyService, which must be a job_scheduler JobService or the cast throws
 * ClassCastException.
 */
package com.norteren.ab.easy;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class EasyJobService extends JobService {
    Easy easy;

    @Override
    public void onCreate() {
        Log.i("EasyJobService", "onCreate, class=" + this.getClass().getName());
        easy = new Easy();
        easy.setupForService(this);
        super.onCreate();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("EasyJobService", "onStartJob params=" + params);
        return ((com.norteren.app.job_scheduler.JobService) easy.easyService).onStartJob(params);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("EasyJobService", "onStopJob params=" + params);
        return ((com.norteren.app.job_scheduler.JobService) easy.easyService).onStopJob(params);
    }

    @Override
    public void onDestroy() {
        // Shuts Easy down before the base class tears the service down.
        easy.shutDown();
        super.onDestroy();
    }
}
