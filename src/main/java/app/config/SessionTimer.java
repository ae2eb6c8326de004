/*
 * Background thread that watches for idleness. run wakes every five seconds and sets the static
 * sessionExpired flag once more than timeoutMillis has passed since the last resetIdleTimer call;
 * other classes poll that flag.
 */
package app.config;

public class SessionTimer extends Thread {
    public static boolean sessionExpired = false;
    public static long timeoutMillis;
    private long lastActivityMillis;
    private boolean stopRequested;

    public SessionTimer(long timeout) {
        timeoutMillis = timeout;
        this.stopRequested = false;
    }

    public static void setTimeoutLevel(int timeOutLevel) {
        // Each level adds five minutes, so level 0 gives 300000 ms and level 2 gives 900000 ms.
        timeoutMillis = (timeOutLevel + 1) * 60000 * 5;
    }

    public synchronized void resetIdleTimer() {
        this.lastActivityMillis = System.currentTimeMillis();
    }

    @Override
    public void run() {
        resetIdleTimer();
        do {
            if (System.currentTimeMillis() - this.lastActivityMillis > timeoutMillis) {
                sessionExpired = true;
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
        } while (!this.stopRequested);
    }
}
