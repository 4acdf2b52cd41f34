package java.net;

import java.io.IOException;
import java.io.OutputStream;

public class MIOutputStream extends SocketOutputStream{

	private OutputStream out;
	private byte[] temp;
	private InetAddress address;
	private int port;
	
	/**
	 * temp is a reused one-byte buffer, so write(int) is not safe across threads sharing this
	 * stream.
	 */
	MIOutputStream(InetAddress address, int port, OutputStream out , SocksSocketImpl impl) throws IOException {
		super((AbstractPlainSocketImpl) impl.delegate());
		temp = new byte[1];
		this.address = address;
		this.out = out;
		this.port = port;
	}

	@Override
	/*
	 * All methods in MIOutputStream class delegate to the wrapped output stream and the number of bytes written in each call is recorded in MIIOAnalytics.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		// The full length is counted unless the write throws a SocketException; any other
		// IOException still counts len.
		int bytesWritten = len;
		try {
			out.write(b, off, len);
		} catch (SocketException se) {
			bytesWritten = 0;
			throw se;
		} finally {
			// Runs on failure too, recording 0 so every call reaches the analytics.
			MIIOAnalytics.addTX(address, bytesWritten > 0 ? bytesWritten : 0, port);
		}
	}

	@Override
	public void write(byte[] b) throws IOException {

		write(b, 0, b.length);

	}

	@Override
	public void write(int b) throws IOException {

		temp[0] = (byte) b;
		write(temp, 0, 1);
	}
}
