/*
 * Wraps a plain socket impl so connecting registers the remote address and port with
 * MIIOAnalytics, and the streams it hands out are wrapped to report their bytes per endpoint.
 */
package java.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Socket impl over the legacy plain impl whose streams record their bytes in MIIOAnalytics.
 */
class MISocketImpl extends SocksSocketImpl {

	MISocketImpl() {
		super(new PlainSocketImpl(false));
	}

	@Override
	protected void connect(SocketAddress endpoint, int timeout) throws IOException {
		super.connect(endpoint, timeout);
		// Runs only after super.connect returns, so a failed connect registers nothing.
		MIIOAnalytics.addSocket(getInetAddress(), getPort());
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		// Each call wraps the underlying impl's stream anew, tagged with the remote address and
		// port.
		return new MIInputStream(getInetAddress(), getPort(), delegate.getInputStream(), this);
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		return new MIOutputStream(getInetAddress(), getPort(), delegate.getOutputStream(), this);
	}
}
