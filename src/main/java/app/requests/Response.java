/*
 * Serializable result of a request. Code 0 marks success and other codes mark failures, with each
 * task choosing its own values. The constructor that takes a message also logs that message as an
 * analytics event, so every response built with a message is reported.
 */
package app.requests;

import java.io.Serializable;

import analytics.Analytics;

public class Response implements Serializable
{
    private int code;
    private String message;

    public Response(int code)
    {
        setCode(code);
    }

    public int getCode()
    {
        return code;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public Response(int code, String message)
    {
        this(code);
        setMessage(message);
        Analytics.logEvent(message);
    }
}
