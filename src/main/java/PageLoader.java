/**
 * Loads a page on its own thread, started by the constructor, and clears Session.pageLoader when
 * done; a slot of -1 skips showing the page and resuming the game.
 */
public final class PageLoader extends Thread {

    public Session owner = null;
    public int page = -1;
    public int slot = -1;
    public int progress = 0;


    public PageLoader(Session owner, int page, int slot) {
        Session.setState(9);
        Session.pageLoader = this;
        Screen.prepare();
        this.owner = owner;
        this.page = page;
        this.slot = slot;
	  start();
    }

    synchronized public final void run() {
	    owner.loadPage(page);
	    progress = 100;
      try {
		    // Keeps progress at 100 for half a second before the loader is cleared; any exception
		    // from the sleep is ignored.
		    sleep( 500 );
	    }
	    catch(Exception e) {
      }
      Session.pageLoader = null;
      if (slot != -1) {
        Screen.showPage(slot, 0);
        owner.resumeGame();
      }
    }
}
