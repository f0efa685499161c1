/*
 * Base class for requests run by the executor service. A subclass supplies the blocking work in
 * doInBackground and a numeric type that listeners use to tell requests apart. The class is
 * Serializable so that a task can travel inside an Intent extra.
 */
package app.requests;

import android.os.ResultReceiver;

import java.io.Serializable;

public abstract class RequestTask implements Serializable
{
    protected ResultReceiver receiver = null;

    protected boolean cancelled;

    public abstract Response doInBackground();
    public abstract int getType();

    public void cancel()
    {
        cancelled = true;
    }

    public void setReceiver(ResultReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }
}
