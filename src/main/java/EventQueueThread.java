/*
 * Queues integer event codes in a shared static Vector and drains them on a polling thread:
 * addEvent appends to the tail and creates the vector on first use, while run wakes every 100 ms
 * and hands each queued event, oldest first, to dispatch and then completion.
 */
import java.util.Vector;

public class EventQueueThread extends Thread {

    static Vector events;
    static boolean polling = false;
    static boolean idle = false;
    static int cycles = 0;

    public EventQueueThread() {
    }

    public static void addEvent(int event) {
        if (events == null) {
            events = new Vector(1, 1);
        }
        if (idle) {
        }
        events.addElement(new Integer(event));
    }

    public static void processEvent(int event) {
        // Negative codes are dropped without reaching the handler.
        if (event >= 0) {
            GameServices.handleEvent(event);
        }
    }

    @Override
    public void run() {
        boolean endThread = false;
        while (!endThread) {
            try {
                cycles++;
                idle = false;
                polling = true;
                int nEventCount = 0;
                if (events != null) {
                    // The size is read once per cycle, so events added while this pass drains wait
                    // for the next pass.
                    nEventCount = events.size();
                }
                if (nEventCount > 0) {
                    for (int i = 0; i < nEventCount; i++) {
                        int event = ((Integer) (events.elementAt(0))).intValue();
                        // Removed before dispatch and completion, so an event that throws is not
                        // retried and the events behind it still run.
                        events.removeElementAt(0);
                        GameServices.dispatchEvent(event);
                        GameServices.completeEvent(event);
                    }
                }
                idle = true;
                sleep(100);
            } catch (Exception e) {
            }
        }
    }
}
