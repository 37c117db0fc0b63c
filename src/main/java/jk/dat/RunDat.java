package jk.dat;

/**
 * 前置机采样数据：S1 一网，S2 二网各机组
 */
public class RunDat {
	/** 分站代码 */
	public String code;
	/** 机组数 */
	public int count;
	/** 水位 */
	public int Sw;
	/** 泵类开关 */
	public int bpqKG;

	public int GsWdS1, GsYlS1, HsYlS1, CtrlPlS1, SbDlS1, LlS1, ErrCodeS1;
	public int[] HsWdS1;

	public int[] GsWdS2, HsWdS2, GsYlS2, HsYlS2, CtrlPlS2, SbDlS2, LlS2, ErrCodeS2;
}
