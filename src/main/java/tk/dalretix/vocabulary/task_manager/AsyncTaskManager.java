package tk.dalretix.vocabulary.task_manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Runs a Task, shows its progress text in a dialog and tells the listener when it ends. A running
 * task is handed over to a new activity through retainTask and handleRetainedTask.
 */
public final class AsyncTaskManager implements IProgressTracker, DialogInterface.OnCancelListener {

    private final OnTaskCompleteListener mTaskCompleteListener;
    private final ProgressDialog mProgressDialog;
    private Task mAsyncTask;

    public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
        mTaskCompleteListener = taskCompleteListener;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(this);
    }

    public void setupTask(Task asyncTask) {
        mAsyncTask = asyncTask;
        mAsyncTask.setProgressTracker(this);
        mAsyncTask.execute();
    }

    @Override
    public void onProgress(String message) {
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        mProgressDialog.setMessage(message);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mAsyncTask.cancel(true);
        mTaskCompleteListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    @Override
    public void onComplete() {
        mProgressDialog.dismiss();
        mTaskCompleteListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    // The task stops reporting to the old activity's dialog until handleRetainedTask reattaches it.
    public Object retainTask() {
        if (mAsyncTask != null) {
            mAsyncTask.setProgressTracker(null);
        }
        return mAsyncTask;
    }

    public void handleRetainedTask(Object instance) {
        if (instance instanceof Task) {
            mAsyncTask = (Task) instance;
            mAsyncTask.setProgressTracker(this);
        }
    }
}
