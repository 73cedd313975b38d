package xone.utils;

/**
 * Event that stays signalled once set: every waitOne returns at once until reset is called.
 */
public class ManualResetEvent {

    private final Object m_lock = new Object();
    private volatile boolean m_bSignaled;

    public ManualResetEvent(boolean bInitialState) {
        m_bSignaled = bInitialState;
    }

    public void waitOne() throws InterruptedException {
        synchronized (m_lock) {
            // The loop checks again after every wake-up, so a spurious wake or a reset before the
            // waiter runs sends it back to waiting.
            while (!m_bSignaled)
                m_lock.wait();
        }
    }

    public void set() {
        synchronized (m_lock) {
            m_bSignaled = true;
            m_lock.notifyAll();
        }
    }

    public void reset() {
        m_bSignaled = false;
    }
}
