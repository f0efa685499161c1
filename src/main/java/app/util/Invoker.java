/*
 * Declares invoke, which takes a Producer and returns a value of its type.
 */
package app.util;

public interface Invoker {
    interface Producer<T> {
        T produce();
    }

    <T> T invoke(Producer<T> command);

}
