/*
 * Wraps one InputStream so it can be used only once: through getInputStream, getContent or write.
 * A second use of any of these throws IllegalStateException.
 */
package org.spongycastle.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.spongycastle.util.io.Streams;

class CMSProcessableInputStream
        implements CMSProcessable, CMSReadable {
    private InputStream input;
    private boolean used = false;

    public CMSProcessableInputStream(InputStream in) {
        this.input = in;
    }

    /**
     * Synchronized so two threads cannot both see used as false and read the same stream.
     */
    private synchronized void checkSingleUsage() {
        if (used) {
            throw new IllegalStateException("CMSProcessableInputStream can only be used once");
        }
        used = true;
    }

    /**
     * Counts as the single use, because it goes through getInputStream.
     */
    public Object getContent() {
        return getInputStream();
    }

    public InputStream getInputStream() {
        checkSingleUsage();
        return input;
    }

    public void write(OutputStream zOut)
            throws IOException {
        checkSingleUsage();
        Streams.pipeAll(input, zOut);
        // write closes the input after copying it, while getInputStream leaves closing to the
        // caller.
        input.close();
    }
}
