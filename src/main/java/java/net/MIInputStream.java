package java.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes impl to the superclass but reads only from the wrapped stream.
 */
public class MIInputStream extends SocketInputStream{

	private InetAddress address;
	private int port;
	private InputStream in;

	
	MIInputStream(InetAddress address, int port, InputStream in, SocksSocketImpl impl) throws IOException {
		super((AbstractPlainSocketImpl) impl.delegate());
		this.address = address;
		this.port = port;
		this.in = in;
	}

/*
 * All methods in MIInputStream class delegate to the wrapped input stream and the number of bytes read in each call is recorded in MIIOAnalytics.
 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {

		int bytesRead = in.read(b, off, len);
		// End of stream returns -1, which is recorded as 0 bytes so counts never drop.
		MIIOAnalytics.addRX(address, bytesRead > 0 ? bytesRead : 0, port);

		return bytesRead;
	}

	@Override
	public int read() throws IOException {

		int bytesRead = in.read();
		// read() returns the byte value, so a successful read counts as one byte
		MIIOAnalytics.addRX(address, bytesRead >= 0 ? 1 : 0, port);
		return bytesRead;
	}

	@Override
	public int read(byte[] b) throws IOException {

		// Routed through read(b, off, len) so the count is recorded exactly once.
		return read(b, 0, b.length);
	}
}
