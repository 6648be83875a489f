/*
 * Holds a setting reply's mode and a type that the constructor fixes at 114; encodeSettingInfo
 * encodes only mode 1.
 */
package jp.selvedex.mbg.pioneerkit.replydata;

public class SettingReplyDataBase {
	private int type;
	private int mode;
	
	public SettingReplyDataBase(int mode) {
		setType(114);
		setMode(mode);
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

}
