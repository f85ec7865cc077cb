/*
 * Runs Runnables on a fixed set of background HandlerThreads, each with its own Handler, started
 * at construction. Tasks are handed to the handlers in rotation, and cancelling removes a task
 * from every handler's queue.
 */
package fi.fenravo.huutonet.network;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

class TaskExecutor {

    List<HandlerThread> threads = new ArrayList<HandlerThread>();
    List<Handler> handlers = new ArrayList<Handler>();
    /**
     * Index of the handler that takes the next task; it wraps to 0 once it passes the last one.
     */
    private int nextHandler;

    public TaskExecutor(String namePrefix, int nThreads) {

        for (int i = 0 ; i < nThreads ; i++) {

            HandlerThread thread = new HandlerThread(namePrefix + i);
            thread.start();
            Handler handler = new Handler(thread.getLooper());

            threads.add(thread);
            handlers.add(handler);
        }
    }

    /**
     * Round robin: with three threads, tasks go to handlers 0, 1, 2, 0 and so on.
     */
    public void executeTask(Runnable task) {

        if (nextHandler >= handlers.size()) nextHandler = 0;

        handlers.get(nextHandler).post(task);

        nextHandler++;
    }

    /**
     * Removes only posts still waiting in the queues; a task already running is not stopped.
     */
    public void cancelTask(Runnable task) {

        for (Handler handler : handlers) {

            handler.removeCallbacks(task);
        }
    }

    /**
     * run is final, so subclasses put their work in onExecute; onCancel is declared here but not
     * called by this class.
     */
    public abstract static class Task implements Runnable {

        @Override
        public final void run() {

            onExecute();
        }

        public abstract void onExecute();

        public abstract void onCancel();
    }
}
