/*
 * Callback that receives byte counts for sent and received data.
 */
package java.net;

public interface MICallInterface {

	public void addTx(long length);
	
	public void addRx(long length);
	
}
