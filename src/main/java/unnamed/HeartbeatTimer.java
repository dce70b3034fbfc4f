/*
 * Sends a request carrying the user id on a repeating schedule held in MainMidlet.taskTimer. start
 * creates that timer only when none exists, so a second start while it runs changes nothing. stop
 * cancels the timer and clears the field so a later start can create a new one.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import main.MainMidlet;

public final class HeartbeatTimer
{
    //*开始心跳
    //*delay-延时
    public static void start(int delay)
    {
        TimerTask taskTimerTask;

        if(MainMidlet.taskTimer == null)
        {
            MainMidlet.taskTimer = new Timer();

            taskTimerTask = new TimerTask()
            {
                public final void run()
                {
                    AdCanvas.requestQuery = null;
                    AdCanvas.requestQuery = "p1=" + MainMidlet.userId;
                    new HttpRequest(3, "p1=" + MainMidlet.userId, MainMidlet.midlet.getCurrent());
                }
            };

            // The first run comes after delay ms, then one every 5 * 60 * 1000 = 300000 ms, which
            // is five minutes.
            MainMidlet.taskTimer.schedule(taskTimerTask, delay, (long)(5 * 60 * 1000));
            AdCanvas.requestQuery = null;
            taskTimerTask = null;
        }
    }

    //*关闭心跳
    public static void stop()
    {
        if(MainMidlet.taskTimer != null)
        {
            MainMidlet.taskTimer.cancel();
            MainMidlet.taskTimer = null;
        }
    }
}
