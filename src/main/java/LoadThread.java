/**
 * Loads one page on a background thread started by its own constructor, registered as
 * PageLoader.activeThread until loading ends and a half-second pause passes.
 */
public class LoadThread extends Thread {

  PageLoader loader;
  int pageNumber = -1;
  int slot = -1;
  int progress = 0;

  public LoadThread(PageLoader loader, int pageNumber, int slot) {
    PageLoader.setState(9);
    PageLoader.activeThread = this;
    Throttle.reset();
    this.loader = loader;
    this.pageNumber = pageNumber;
    this.slot = slot;
    this.start();
  }

  /**
      The work routine (executed as a Thread).
  */

  public void run() {
    synchronized (this) {
      Thread.currentThread();
      loader.loadPage(pageNumber);
      progress = 100;
      try {
        Thread.sleep(500);
      }
      catch (Exception e) {
      }
      PageLoader.activeThread = null;
      // A slot of -1 means no slot, so the Throttle limit is left unchanged and notifyDone is not
      // called.
      if (slot != -1) {
        Throttle.setLimit(slot,0);
        loader.notifyDone();
      }
    }
  }

}
