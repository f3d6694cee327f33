/*
 * Runs one unit of work on a fresh background thread per execute call and delivers its result or
 * error back on a chosen looper. A task picks its callback handler once, in the constructor: tasks
 * targeting the main looper share one lazily created static handler, while other loopers get a
 * handler of their own. The worker thread wraps the outcome in a message tagged with a kind code
 * and sends it to that handler. The handler then dispatches to onPostExecute, onProgressUpdate or
 * onError on the callback thread.
 */
package com.obbevio.mobileapp.support;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/*
 Minimal AsyncTask-like helper: the work runs on a dedicated HandlerThread and
 results, progress and errors are delivered through a Handler.
*/
public abstract class BackgroundTask<Params, Progress, Result> {

    /**
     * Created lazily by getMainHandler and shared by every task whose callbacks go to the main
     * looper.
     */
    private static TaskHandler mainHandler;

    /**
     * This task's own handler for the looper it was built with, so results go to that looper.
     */
    private final Handler handler;

    private final String threadName = "MdiAsyncTask";

    private static class TaskMessage<Data> {
        final BackgroundTask task;
        final Data[] data;

        TaskMessage(BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    private static class TaskHandler extends Handler {

        public TaskHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            TaskMessage message = (TaskMessage) msg.obj;
            // Code 1 passes data[0] to onPostExecute, code 2 passes the whole array to
            // onProgressUpdate, and code 3 casts data[0] to String for onError; other codes are
            // ignored.
            switch (msg.what) {
                case 1:
                    message.task.onPostExecute(message.data[0]);
                    break;
                case 2:
                    message.task.onProgressUpdate(message.data);
                    break;
                case 3:
                    message.task.onError((String) message.data[0]);
            }
        }
    }

    public BackgroundTask(Looper callbackLooper) {
        // A null looper also falls back to the main thread, so callbacks then run there through
        // the shared handler.
        handler = ((callbackLooper == null) || (callbackLooper == Looper.getMainLooper())) ?
                getMainHandler() : new TaskHandler(callbackLooper);
    }

    public BackgroundTask(Context context) {
        this(context.getMainLooper());
    }

    public BackgroundTask() {
        this(Looper.getMainLooper());
    }

    private static Handler getMainHandler() {
        // The class lock keeps two tasks built at once from each creating their own main handler.
        synchronized(BackgroundTask.class) {
            if(mainHandler == null) {
                mainHandler = new TaskHandler(Looper.getMainLooper());
            }

            return mainHandler;
        }
    }

    private String reportError(String error) {
        // The message is wrapped in a one-element String array so that code 3 can read it as
        // data[0]; it may be null when the exception had no message.
        getHandler().obtainMessage(3, new TaskMessage(this, new String[]{error})).sendToTarget();

        return error;
    }

    private Handler getHandler() {
        return handler;
    }

    private Result postResult(Result result) {
        // The single result becomes a one-element varargs array, which code 1 reads back as
        // data[0].
        Message message = getHandler().obtainMessage(1, new TaskMessage(this, result));
        message.sendToTarget();
        return result;
    }

    protected abstract Result doInBackground(Params... params);

    protected abstract void onPostExecute(Result res);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onError(String error) {
    }

    public final void execute(final Params... params) {

        // Every execute call starts a new thread, so a task can run more than once, each time on
        // its own thread, which quits once the work is done.
        final HandlerThread thread = new HandlerThread(threadName);
        thread.start();

        // getLooper waits until the started thread has prepared its looper, so the post below
        // always has a live queue.
        Looper looper = thread.getLooper();
        Handler handler = new Handler(looper);

        handler.post(
            new Runnable() {
                public void run() {
                    try {
                        Result result = doInBackground(params);
                        postResult(result);

                    } catch (Exception e) {
                        // Any Exception thrown by doInBackground or by posting the result is
                        // routed to onError instead of escaping the worker thread; Errors are not
                        // caught.
                        reportError(e.getMessage());

                    } finally {
                        // Quitting in finally ends the thread after both success and failure,
                        // since each thread serves exactly one run.
                        thread.quit();
                    }
                }
            }
        );
    }
}
