/*
 * Checks that an unconnected socket from TlsSocketFactory has TLS 1.2 as its one and only enabled
 * protocol.
 */
package app.twofactor;

import static org.junit.Assert.assertArrayEquals;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class TlsSocketFactoryTest {

    @Test
    public void socketsItMakesEnableTls12Only() throws Exception {
        try (SSLSocket socket = (SSLSocket) new TlsSocketFactory().createSocket()) {
            assertArrayEquals(new String[] {"TLSv1.2"}, socket.getEnabledProtocols());
        }
    }
}
