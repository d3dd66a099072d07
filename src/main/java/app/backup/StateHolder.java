package app.backup;

/**
 * Holds two values and a mode; the no-argument form leaves both values null and the mode 0.
 */
public class StateHolder {
	public Object first;
	public Object second;
	public int mode;
	
	public StateHolder() {}
	
	public StateHolder(int mode) {
		// The mode constructor always fills both slots with fresh CipherText objects.
		first = new CipherText();
		second = new CipherText();
		this.mode = mode;
	}
}
