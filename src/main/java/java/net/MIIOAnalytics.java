/*
 * Tallies socket traffic in bytes for each destination, keyed as "hostAddress:port". addRX and
 * addTX find or create that key's entry, add to its atomic counters, then pass the same count to
 * this thread's call and request listeners if either is set. getMap and getSocketMap return the
 * current map and swap in an empty one, so each call yields what was gathered since the previous
 * call. asMap and getObject convert an entry to and from an integer-keyed map using the RX, TX,
 * DESTINATION and TIME codes.
 */
package java.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/*
 * Addon class for extracting input output analytics on socket.
 */
public class MIIOAnalytics {

	/**
	 * Live counters; getMap replaces this map, so each add method reads the field anew on every
	 * call.
	 */
	static ConcurrentHashMap<String, MIIOAnalytics> analyticsHolder = new ConcurrentHashMap<String, MIIOAnalytics>();
	
	static ConcurrentHashMap<String, MIIOAnalytics> copyHolder;

	static ConcurrentHashMap<String, MIIOAnalytics> socketsConnected = new ConcurrentHashMap<String, MIIOAnalytics>();
	
	/**
	 * Per-thread listener; the remove methods set null instead of calling ThreadLocal.remove.
	 */
	static ThreadLocal<MICallInterface> threadLocal = new ThreadLocal<>();
	
	static ThreadLocal<MICallInterface> reqThreadLocal = new ThreadLocal<>();
	
	private Long time;
	
	private AtomicLong rx;
	
	private AtomicLong tx;
	
	private String destination;
	
	/**
	 * Keys used by asMap and getObject; port has no code and is not exported.
	 */
	static final int RX = 1;
	
	static final int TX = 2;
	
	static final int DESTINATION = 3;
	
	static final int TIME = 4;
	
	private int port;
	
	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public AtomicLong getRx() {
		return rx;
	}

	public void setRx(AtomicLong rx) {
		this.rx = rx;
	}

	public AtomicLong getTx() {
		return tx;
	}

	public void setTx(AtomicLong tx) {
		this.tx = tx;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setPort(int port) {
		this.port = port;
		
	}
	
	public int getPort(){
		return this.port;
	}
	
	public MIIOAnalytics(String destination){
		// Creation time in milliseconds, so a holder entry records the first traffic for its key
		// since the last swap.
		time = System.currentTimeMillis();
		rx = new AtomicLong(0);
		tx = new AtomicLong(0);
		this.destination = destination;
	}

	/*
	 * Method initializes SocketImplFactory to MISocketImplFactory
	 */
	public static void initialize() throws IOException {
		// Socket.setSocketImplFactory throws SocketException if a factory was already set, so only
		// the first call succeeds in a JVM.
		Socket.setSocketImplFactory(new MISocketImplFactory());
		
	}

	/*
	 * Method returns the ConcurrentHashmap containing analytics and replaces it with a new empty map.
	 */
	public static synchronized Map getMap() throws Exception {
		// The swap runs under the class lock, and addRX calls made after it go to the new map.
		copyHolder = analyticsHolder;
		analyticsHolder = new ConcurrentHashMap<String, MIIOAnalytics>();
		return copyHolder;
	}
	
	public static void setThreadLocal(MICallInterface call){
		threadLocal.set(call);
	}
	
	public static void removeThreadLocal(){
		threadLocal.set(null);
	}
	
	public static void setReqThreadLocal(MICallInterface request){
		reqThreadLocal.set(request);
	}
	
	public static void removeReqThreadLocal(){
		reqThreadLocal.set(null);
	}

	/*
	 * Method for adding input data value and destination to HashMap, HashMap
	 * contains destination as key and MIIOAnalytics object as value.
	 */
	public static void addRX(InetAddress destination, long bytesRead, int port) {
		
		MIIOAnalytics analytics = analyticsHolder.get(destination.getHostAddress() + ":" + port);
		if (analytics == null) {
			MIIOAnalytics analyticsObject = new MIIOAnalytics(destination.getHostAddress() + ":" + port);
			analyticsObject.setPort(port);
			// putIfAbsent returns the entry another thread stored first, or null if ours was
			// stored; the next line keeps whichever one is in the map.
			analytics = analyticsHolder.putIfAbsent(destination.getHostAddress() + ":" + port, analyticsObject);
			analytics = analytics == null ? analyticsObject : analytics;
		}
		analytics.rx.addAndGet(bytesRead);
		MICallInterface call = threadLocal.get();
		if(call!=null){
			call.addRx(bytesRead);
		}
		// The request listener is notified independently of the call listener, so one read can
		// count toward both.
		MICallInterface req = reqThreadLocal.get();
		if(req!=null){
			req.addRx(bytesRead);
		}
	}

	/*
	 * Method for adding output data value and destination to HashMap, HashMap
	 * contains destination as key and MIIOAnalytics object as value.
	 */
	public static void addTX(InetAddress destination, long bytesWritten, int port) {
		
		MIIOAnalytics analytics = analyticsHolder.get(destination.getHostAddress() + ":" + port);
		if (analytics == null) {
			MIIOAnalytics analyticsObject = new MIIOAnalytics(destination.getHostAddress() + ":" + port);
			analyticsObject.setPort(port);
			analytics = analyticsHolder.putIfAbsent(destination.getHostAddress() + ":" + port, analyticsObject);
			analytics = analytics == null ? analyticsObject : analytics;
		}
		analytics.tx.addAndGet(bytesWritten);
		MICallInterface call = threadLocal.get();
		if(call!=null){
			call.addTx(bytesWritten);
		}
		MICallInterface req = reqThreadLocal.get();
		if(req!=null){
			req.addTx(bytesWritten);
		}
	}
	/**
	 * Method records a connected destination (address and port) if not already present.
	 */
	public static void addSocket(InetAddress address, int port) {
		
		// A new object is built even when the key exists, and then discarded; unlike addRX, its
		// port is not set.
		MIIOAnalytics analyticsObject = new MIIOAnalytics(address.getHostAddress() + ":" + port);
		socketsConnected.putIfAbsent(address.getHostAddress() + ":" + port,analyticsObject);
	}
	/*
	 * Method to get Connections map, as ConcurrentHashMap with destination and port as key and MIIOAnalytics object as value,
	 * and replaces it with a new empty map.
	 */
	public static synchronized Map getSocketMap() {
		
		// This local hides the static copyHolder, which stays untouched.
		ConcurrentHashMap<String, MIIOAnalytics> copyHolder = socketsConnected;
		socketsConnected = new ConcurrentHashMap<String, MIIOAnalytics>();
		
		return copyHolder;
	}
	
	public static Map<Integer, Object> asMap(MIIOAnalytics analytics){
		
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		// Counters are copied as plain long values at this moment.
		map.put(RX, analytics.rx.longValue());
		map.put(TIME, analytics.time);
		map.put(TX, analytics.tx.longValue());
		map.put(DESTINATION, analytics.destination);
		return map;
	}
	
	public static MIIOAnalytics getObject(Map<Integer, Object> map){
		
		// A missing destination becomes "", and missing counters start at zero.
		String destination = map.get(DESTINATION) == null ? "" : (String)map.get(DESTINATION);
		MIIOAnalytics analytics = new MIIOAnalytics(destination);
		// Any value whose toString parses as a long works, so Integer 42 gives 42.
		analytics.rx = map.get(RX) == null ? new AtomicLong(0) : new AtomicLong(Long.valueOf(map.get(RX).toString()));
		analytics.tx = map.get(TX) == null ? new AtomicLong(0) : new AtomicLong(Long.valueOf(map.get(TX).toString()));
		// TIME must be a Long or null; an Integer here throws ClassCastException.
		analytics.time = map.get(TIME) == null ? 0L : (Long)map.get(TIME);
		
		return analytics;
	}
	
}
