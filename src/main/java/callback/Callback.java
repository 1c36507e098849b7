/*
 * A callback that takes one value of type T and returns nothing.
 */
package callback;

public interface Callback<T> {
    void run(T t);
}
