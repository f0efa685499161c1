package org.spongycastle.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.spongycastle.util.io.Streams;

/**
 * Single use: the first getInputStream or write claims the stream, and any later call throws
 * IllegalStateException.
 */
class CMSProcessableInputStream
        implements CMSProcessable, d_2 {
    private InputStream a;
    private boolean b = false;

    public CMSProcessableInputStream(InputStream in) {
        this.a = in;
    }

    /**
     * Synchronized, so two threads cannot both claim the stream.
     */
    private synchronized void a() {
        if (b) {
            throw new IllegalStateException("CMSProcessableInputStream can only be used once");
        }
        b = true;
    }

    public Object getContent() {
        return getInputStream();
    }

    public InputStream getInputStream() {
        a();
        return a;
    }

    public void write(OutputStream zOut)
            throws IOException {
        a();
        Streams.pipeAll(a, zOut);
        // write closes the input. A stream handed out by getInputStream is left for the caller to
        // close.
        a.close();
    }
}
