/*
 * Response that carries the NotificationAction of a successful request under code 0, or an error
 * code and message with no action.
 */
package app.requests;

import model.NotificationAction;

public class DataResponse extends Response
{
    private NotificationAction data;
    public DataResponse(NotificationAction action)
    {
        super(0);
        data = action;
    }
    public NotificationAction getData()
    {
        return data;
    }
    public DataResponse(int code, String message)
    {
        super(code, message);
    }
}
