package app.io;

import java.io.IOException;

/**
 * Each add method returns the writer so that calls can be chained.
 */
public interface ValueWriter {

    /**
     * Writes a String value
     *
     * @param value String value to write
     *
     * @return The ValueWriter instance
     *
     * @throws IOException If there's problems writing the value
     */
    ValueWriter add(String value) throws IOException;

    /**
     * Writes a boolean value
     *
     * @param value boolean value to write
     *
     * @return The ValueWriter instance
     *
     * @throws IOException If there's problems writing the value
     */
    ValueWriter addFlag(boolean value) throws IOException;

}
