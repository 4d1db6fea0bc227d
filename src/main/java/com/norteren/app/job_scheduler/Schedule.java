/*
 * Builds the configured job and submits it to the system JobScheduler. The scheduler's result code
 * is stored as the scope result, and then onSuccess or onFailure runs in that same scope.
 */
package com.norteren.app.job_scheduler;

import android.app.job.JobScheduler;
import android.content.Context;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class Schedule extends AppObject implements Action
{
    private JobInfo job;
    private Action onSuccess;
    private Action onFailure;

    @Override
    public Object execute(Scope scope)
    {
        android.app.job.JobInfo jobInfo = job.build(scope);
        JobScheduler jobScheduler
                = (JobScheduler) easy.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int res = jobScheduler.schedule(jobInfo);
        scope.putResult(res);
        // Any code other than RESULT_SUCCESS takes the failure branch. Either action may replace
        // the scope result that execute returns.
        if (res == JobScheduler.RESULT_SUCCESS) {
            if (debug()) debug("Success");
            if (onSuccess != null)
                executeBoxed("JobScheduler.Schedule.onSuccess", onSuccess, scope);
        } else { // RESULT_FAILURE
            if (debug()) debug("Failure");
            if (onFailure != null)
                executeBoxed("JobScheduler.Schedule.onFailure", onFailure, scope);
        }

        return scope.result();
    }
}
