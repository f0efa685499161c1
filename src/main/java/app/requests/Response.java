package app.requests;

import java.io.Serializable;

import analytics.Analytics;

public class Response implements Serializable
{
    private int code;
    private String message;

    public Response(int c)
    {
        setCode(c);
    }

    public int getCode()
    {
        return code;
    }

    public void setMessage(String m)
    {
        message = m;
    }

    public void setCode(int c)
    {
        code = c;
    }

    /**
     * Every response built with a message is also sent to analytics, including those with code 0.
     */
    public Response(int m, String s)
    {
        this(m);
        setMessage(s);
        Analytics.logEvent(s);
    }
}
