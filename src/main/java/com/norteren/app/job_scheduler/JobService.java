/*
 * Routes JobService callbacks to configurable actions. Each callback runs its action in a fresh
 * scope that holds the JobParameters under params. The scope result then decides the value
 * returned to the system.
 */
package com.norteren.app.job_scheduler;

import android.app.job.JobParameters;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.Service;

public class JobService extends Service
{
    private Action onStartJob;
    private Action onStopJob;

    public boolean onStartJob(JobParameters params)
    {
        if (debug()) debug("onStartJob jobId=" + params.getJobId());
        
        if (onStartJob != null) {
            Scope scope = makeNewScope();
            scope.put("params", params);
            executeBoxed("JobService.onStartJob", onStartJob, scope);
            Object result = scope.result();
            // A null or non-Boolean result counts as false, which tells the system the job's work
            // is already finished.
            boolean stillRunning
                    = result instanceof Boolean ? (Boolean) result : false;
            if (debug()) debug("onStartJob returns " + stillRunning);
            return stillRunning;
        } else {
            if (debug()) debug("onStartJob: no onStartJob field, returning false");
            return false;
        }
    }

    public boolean onStopJob(JobParameters params)
    {
        if (debug()) debug("onStopJob jobId=" + params.getJobId());

        if (onStopJob != null) {
            Scope scope = makeNewScope();
            scope.put("params", params);
            executeBoxed("JobService.onStopJob", onStopJob, scope);
            Object result = scope.result();
            // Returning true asks the system to reschedule the stopped job. Without an action, or
            // with a non-Boolean result, it is not rescheduled.
            boolean needReschedule
                    = result instanceof Boolean ? (Boolean) result : false;
            if (debug()) debug("onStopJob returns " + needReschedule);
            return needReschedule;
        } else {
            if (debug()) debug("onStopJob: no onStopJob field, returning false");
            return false;
        }
    }
}
