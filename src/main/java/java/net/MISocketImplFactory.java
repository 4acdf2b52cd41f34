package java.net;

/*
 * SocketImplFactory installed by MIIOAnalytics.initialize(); every new client Socket gets an MISocketImpl.
 */
public class MISocketImplFactory implements SocketImplFactory {

	@Override
	public SocketImpl createSocketImpl() {
		// Each socket gets a fresh impl, so sockets share no impl state.
		return new MISocketImpl();
	}
}
