/*
 * Keeps one process-wide list of message observers and passes each notified string to every
 * registered observer, in the order they were added. getAgent creates the shared instance on its
 * first call while holding the class lock.
 */
package matrix.sdk.count;

import java.util.ArrayList;

public class Agent {
    private static Agent agent = null;


    public synchronized static Agent getAgent() {
        if (agent == null) {
            agent = new Agent();
        }
        return agent;
    }




    private ArrayList<MyObserver.MessegeObserver> messageObservers = new ArrayList<MyObserver.MessegeObserver>();

    /**
     * Duplicates are kept, so an observer added twice is called twice per message, and remove
     * drops only the first match.
     */
    public void addMessageObserver(MyObserver.MessegeObserver mo) {
        if (messageObservers != null) {
            messageObservers.add(mo);
        }
    }

    public void notifyMessageObserver(String msg) {
        if (messageObservers == null) return;
        for (int i = 0; i < messageObservers.size(); i++) {
            messageObservers.get(i).handle(msg);
        }

    }

    public void removeMessageObserver(MyObserver.MessegeObserver mo) {
        if (messageObservers != null)
            messageObservers.remove(mo);
    }


}
