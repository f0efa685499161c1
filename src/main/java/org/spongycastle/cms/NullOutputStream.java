package org.spongycastle.cms;

import java.io.OutputStream;

/**
 * Discards everything written.
 */
class NullOutputStream
        extends OutputStream
{

    public void write(int b)
    {
        return;
    }

    public void write(byte b[])
    {
        return;
    }

    /**
     * Drops the array at once, where OutputStream's default would pass it byte by byte to
     * write(int).
     */
    public void write(byte b[], int off, int len)
    {
        return;
    }
}
