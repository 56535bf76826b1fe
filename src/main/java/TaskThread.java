/**
 * Runs one game task on its own thread: the constructor sets mode 9, registers itself as
 * GameCore.activeTask and starts; run executes the task, pauses 500 ms, clears activeTask and,
 * unless slot is -1, resets the slot and calls finishTask.
 */
public class TaskThread extends Thread {

    GameCore game;
    int code = -1;
    int slot = -1;
    int progress = 0;

    public TaskThread(GameCore gc, int taskCode, int slotIndex) {
        GameCore.setMode(9);
        GameCore.activeTask = this;
        GameServices.prepare();
        game = gc;
        code = taskCode;
        slot = slotIndex;
        start();
    }

    @Override
    public void run() {
        synchronized (this) {
            game.runTask(code);
            progress = 100;
            try {
                sleep(500);
            } catch (Exception e) {
            }
            GameCore.activeTask = null;
            if (slot != -1) {
                GameServices.setSlot(slot, 0);
                game.finishTask();
            }
        }
    }
}
