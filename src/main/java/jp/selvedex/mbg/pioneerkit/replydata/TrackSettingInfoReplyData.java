/*
 * Holds an enabled flag and eight separately settable bits on top of the mode kept by the base
 * class; all of them start false.
 */
package jp.selvedex.mbg.pioneerkit.replydata;

/**
 * Setting reply: an enabled flag and eight flag bits, encoded only for mode 1.
 */
public class TrackSettingInfoReplyData extends SettingReplyDataBase {
	private boolean enabled;
	private final boolean[] flagBits = new boolean[8];

	public TrackSettingInfoReplyData(int mode) {
		super(mode);
	}

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * bit must be 0 to 7, and any other value throws ArrayIndexOutOfBoundsException; for example,
	 * setFlagBit(3, true) makes isFlagBit3 return true.
	 */
	public void setFlagBit(int bit, boolean value) {
		flagBits[bit] = value;
	}

	public boolean isFlagBit0() { return flagBits[0]; }
	public boolean isFlagBit1() { return flagBits[1]; }
	public boolean isFlagBit2() { return flagBits[2]; }
	public boolean isFlagBit3() { return flagBits[3]; }
	public boolean isFlagBit4() { return flagBits[4]; }
	public boolean isFlagBit5() { return flagBits[5]; }
	public boolean isFlagBit6() { return flagBits[6]; }
	public boolean isFlagBit7() { return flagBits[7]; }
}
