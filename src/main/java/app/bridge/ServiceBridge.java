/*
 * A contract with no behaviour of its own. It groups calls that take string and Bundle arguments
 * for storing, removing, fetching and sending values, plus getters for a registration id, package
 * name, timestamp, status code, token and user id.
 */
package app.bridge;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/** Interface for service operations. */
public interface ServiceBridge
{
	void	removeEntry( String text );
	String	getRegistrationId();
	void	putValue( String text, String value, Bundle bundle );
	Map		fetchMap( String text, String text2, boolean status );
	String	getPackageName();
	long	getTimestamp();
	List	getValues( String text, String text2 );
	int		getStatusCode( String s2 );
	void	sendMessage( String val0, String val1, Bundle val2 );
	void	setSenderId( String val0 );
	void	saveBundle( Bundle val0 );
	String	getToken();
	String	getUserId();
}
