package jk.dat;

/**
 * 基站控制数据
 */
public class CtrlDat {
	/** 分站代码 */
	public String siteCode;
	/** 一网设定频率 */
	public int SbPlS1;
	/** 二网各机组设定频率 */
	public int[] SbPlS2;
	/** 泵类开关：bit0 一网，bit1.. 二网机组 */
	public int bpqKG;

	public CtrlDat() {
	}

	public CtrlDat(String code, int areaCount) {
		this.siteCode = code;
		this.SbPlS2 = new int[areaCount];
	}
}
