/*
 * Tracks foreground and destroyed flags and a generation counter, so work tagged with a generation
 * can ask current() whether it is still valid. It also holds one pending target of type T.
 */
package cz.seldavik.teslahlas;

final class HistoryLifecycle<T> {
    volatile boolean foreground;
    volatile boolean destroyed;
    volatile long generation;
    private T target;

    void resume() { foreground = true; }

    synchronized void invalidate() {
        // Each bump makes every earlier generation fail current(). After destroy, target() ignores
        // new values and takeTarget() hands each target out once.
        generation++;
        target = null;
    }

    synchronized void stop() {
        foreground = false;
        invalidate();
    }

    synchronized void destroy() {
        stop();
        destroyed = true;
    }

    boolean current(long operation) {
        return foreground && !destroyed && generation == operation;
    }

    synchronized void target(T next) {
        if (!destroyed) target = next;
    }

    boolean hasTarget() {
        synchronized (this) { return target != null; }
    }

    synchronized T takeTarget() {
        T current = target;
        target = null;
        return current;
    }
}
