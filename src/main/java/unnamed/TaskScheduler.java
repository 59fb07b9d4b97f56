package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One worker thread for the player: runs tasks now or after a delay, and drops pending ones.
 */
public class TaskScheduler {
    public static TaskScheduler instance;
    public final Handler handler;

    public TaskScheduler() {
        HandlerThread thread = new HandlerThread("TaskScheduler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public void execute(Runnable task) {
        handler.post(task);
    }

    /**
     * A task already pending is moved to the new time rather than run twice.
     */
    public void schedule(Runnable task, long delayMillis) {
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMillis);
    }

    public void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }
}
