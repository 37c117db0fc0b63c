package jk.slave;

import java.util.HashSet;
import java.util.Set;

/**
 * 分站配置，读自 slave.json
 */
public class SlaveSite {
    /** 分站代码 */
    public String code;
    /** 二网机组数 */
    public int areaCount;
    /** 不读取的数据项 */
    public Set<String> missRd = new HashSet<>();
}
