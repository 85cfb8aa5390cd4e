package com.android.xf;

/**
 * Field holder for a gas card; lengths and units in the comments are not enforced here, so callers
 * must keep to them.
 */
public class wGasCard {
    /**
     * 用户编号，6~8个字节
     */
    public String yhh;
    /**
     * 区域代码， 10~12个字节
     */
    public String dqdm;
    /**
     * 单位类型，0 == 立方米，1 == 升，2 == 瓶，3 == 小时
     */
    public int klx;
    /**
     * 充值气量，单位（L,m3,瓶）
     */
    public int ql;
    /**
     * 累计购气量
     */
    public int ljgql;
    /**
     * 充值次数
     */
    public int cs;
    /**
     * 充值限额
     */
    public int czsx;
    /**
     * icDevice 无效
     */
    public int icdev;
    /**
     * 卡密码 六个字节的数组
     */
    public String kmm;
    /**
     * These three fields carry no comment in the code, so nothing here states their meaning or
     * unit.
     */
    public int bjql;
    public int qzxk;
    public int tzed;

    /**
     * 卡号
     */
    public String kh;

}
