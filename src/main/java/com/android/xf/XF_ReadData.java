/*
 * Serializable holder for one meter's values as returned by a concentrator. It has only plain
 * getters and setters, with no checks, conversion or copying. The Integer fields start as null, so
 * "not set" can be told apart from 0, while the double fields start at 0.0. toString prints every
 * field, using Arrays.toString so the contents of the three arrays are shown rather than their
 * identities.
 */
package com.android.xf;

import java.io.Serializable;
import java.util.Arrays;

/**   
 * 集中器业务数据返回格式
 */
public class XF_ReadData implements Serializable {
	/**
	 * Fixed at 1L. Changing it makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String meterNo;//表号
	private double sumUseGas;//累计用气量
	private Integer flowSensorState;//流量传感器状态 1:正常，2:故障
	private Integer powerState;//电池电量状态1,2,3,4  1：100%-75%,2：75%-50%,3：50%-25%,4:25%-0%
	private Integer valveState;//阀门状态 1：开阀，2：关阀
	/**
	 * The tariff arrays hold strings, so any numeric parsing happens outside this class.
	 */
	private String[] months;//计费月份序号       
	private String[] delayPrice;//阶梯气价      
	private String[] price;//阶梯燃气单价       
	private String meterType;//计费方式 1：气量，2：费量 3：暂缓付费
	private double sumUseMoney;//累计购气金额      
	private double surplusAmount;//剩余金额     
	/**
	 * Stored as received, with no date format enforced here.
	 */
	private String meterTime;//表当前时间 	
	private Integer meterState; //设备状态字	1	1-正常，0：异常
	/*
	 * 8-0： 
	 * 0：泄气记录
	 * 1：低电压
	 * 2：清零记录
	 * 3：磁干扰控制
	 * 4：结算日
	 * 5：时钟调整记录
	 * 6：时钟电池电压低
	 * 7：阀门关闭
	 */
	
	private Integer brokenNum;//破坏记录序号
	
	private Integer singleNum;//单次购气记录序号 
	
	private Integer BATPower;//电池电量
	private Integer rfgTimes;//无卡控制次数
	private Integer magTimes;//磁干扰控制次数
	
	private double nowPrice;//当前阶梯价格（表计算的） 
	private Integer bGasTimes;//买气次数 
	private double preMoney;//预缴气金额 
	private double lastMFSumUseGas;//上次结算日累计用气量 
	private String meterIdent;//表识别号

	public String getMeterNo() {
		return meterNo;
	}

	public void setMeterNo(String meterNo) {
		this.meterNo = meterNo;
	}

	public double getSumUseGas() {
		return sumUseGas;
	}

	public void setSumUseGas(double sumUseGas) {
		this.sumUseGas = sumUseGas;
	}

	public Integer getFlowSensorState() {
		return flowSensorState;
	}

	public void setFlowSensorState(Integer flowSensorState) {
		this.flowSensorState = flowSensorState;
	}

	public Integer getPowerState() {
		return powerState;
	}

	public void setPowerState(Integer powerState) {
		this.powerState = powerState;
	}

	public Integer getValveState() {
		return valveState;
	}

	public void setValveState(Integer valveState) {
		this.valveState = valveState;
	}

	public String[] getMonths() {
		return months;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show up here and in
	 * getMonths.
	 */
	public void setMonths(String[] months) {
		this.months = months;
	}

	public String[] getDelayPrice() {
		return delayPrice;
	}

	public void setDelayPrice(String[] delayPrice) {
		this.delayPrice = delayPrice;
	}

	public String[] getPrice() {
		return price;
	}

	public void setPrice(String[] price) {
		this.price = price;
	}

	public String getMeterType() {
		return meterType;
	}

	public void setMeterType(String meterType) {
		this.meterType = meterType;
	}

	public double getSumUseMoney() {
		return sumUseMoney;
	}

	public void setSumUseMoney(double sumUseMoney) {
		this.sumUseMoney = sumUseMoney;
	}

	public double getSurplusAmount() {
		return surplusAmount;
	}

	public void setSurplusAmount(double surplusAmount) {
		this.surplusAmount = surplusAmount;
	}

	public String getMeterTime() {
		return meterTime;
	}

	public void setMeterTime(String meterTime) {
		this.meterTime = meterTime;
	}

	public Integer getMeterState() {
		return meterState;
	}

	public void setMeterState(Integer meterState) {
		this.meterState = meterState;
	}

	public Integer getBrokenNum() {
		return brokenNum;
	}

	public void setBrokenNum(Integer brokenNum) {
		this.brokenNum = brokenNum;
	}

	public Integer getSingleNum() {
		return singleNum;
	}

	public void setSingleNum(Integer singleNum) {
		this.singleNum = singleNum;
	}

	public Integer getBATPower() {
		return BATPower;
	}

	/**
	 * The parameter name differs from the field only in case, so the field is assigned without
	 * this.
	 */
	public void setBATPower(Integer bATPower) {
		BATPower = bATPower;
	}

	public Integer getRfgTimes() {
		return rfgTimes;
	}

	public void setRfgTimes(Integer rfgTimes) {
		this.rfgTimes = rfgTimes;
	}

	public Integer getMagTimes() {
		return magTimes;
	}

	public void setMagTimes(Integer magTimes) {
		this.magTimes = magTimes;
	}

	public double getNowPrice() {
		return nowPrice;
	}

	public void setNowPrice(double nowPrice) {
		this.nowPrice = nowPrice;
	}

	/**
	 * The accessor is named getbGasTimes so it follows the bean naming rule for the field
	 * bGasTimes.
	 */
	public Integer getbGasTimes() {
		return bGasTimes;
	}

	public void setbGasTimes(Integer bGasTimes) {
		this.bGasTimes = bGasTimes;
	}

	public double getPreMoney() {
		return preMoney;
	}

	public void setPreMoney(double preMoney) {
		this.preMoney = preMoney;
	}

	public double getLastMFSumUseGas() {
		return lastMFSumUseGas;
	}

	public void setLastMFSumUseGas(double lastMFSumUseGas) {
		this.lastMFSumUseGas = lastMFSumUseGas;
	}

	/**
	 * A static accessor for the serialization constant. It reads no instance state.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getMeterIdent() {
		return meterIdent;
	}

	public void setMeterIdent(String meterIdent) {
		this.meterIdent = meterIdent;
	}

	/**
	 * A null array prints as "null" and a null Integer prints as "null", so unset fields are
	 * visible in the output.
	 */
	@Override
	public String toString() {
		return "XF_ReadData [meterNo=" + meterNo + ", sumUseGas=" + sumUseGas
				+ ", flowSensorState=" + flowSensorState + ", powerState="
				+ powerState + ", valveState=" + valveState + ", months="
				+ Arrays.toString(months) + ", delayPrice="
				+ Arrays.toString(delayPrice) + ", price="
				+ Arrays.toString(price) + ", meterType=" + meterType
				+ ", sumUseMoney=" + sumUseMoney + ", surplusAmount="
				+ surplusAmount + ", meterTime=" + meterTime + ", meterState="
				+ meterState + ", brokenNum=" + brokenNum + ", singleNum="
				+ singleNum + ", BATPower=" + BATPower + ", rfgTimes="
				+ rfgTimes + ", magTimes=" + magTimes + ", nowPrice="
				+ nowPrice + ", bGasTimes=" + bGasTimes + ", preMoney="
				+ preMoney + ", lastMFSumUseGas=" + lastMFSumUseGas
				+ ", meterIdent=" + meterIdent + "]";
	}


}
