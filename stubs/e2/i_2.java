/*
 * Stand-in for an outside task type known only by this name: the caller of CommonHelpers' fireActionRx hands an
 * implementation in.
 */
package e2;

public abstract class i_2 {
    // Whether there is nothing to run.
    public abstract boolean n();

    // Runs listener with the task.
    public abstract void b(Listener listener);

    // Runs the task as the given type.
    public abstract void k(Class<?> type);

    public interface Listener {
        void run(i_2 task);
    }
}
