/*
 * Holds an order's parameters and a payment launch's parameters as public String fields, with
 * getters and setters for each field. One constructor fills OrderSN, Body, TotalFee, Attach,
 * spbillCreateIp and nonceStr. The other fills TimeStamp, Package, PrepayId and nonceStr. Fields
 * that the chosen constructor does not set stay null. If an instance goes through exeObject, Gson
 * uses these field names as the JSON keys, so renaming a field changes the request.
 */
package com.fenrovo.wechat;

public class WechatEntity {

	/**
	 * Every field is a String, TotalFee and TimeStamp included, so no number format is checked
	 * here.
	 */
	public String OrderSN, Body, TotalFee, Attach, spbillCreateIp, nonceStr,
			TimeStamp, Package, PrepayId;
	
	

	public WechatEntity() {
		super();
	}

	public WechatEntity(String orderSN, String body, String totalFee,
			String attach, String spbillCreateIp, String nonceStr) {
		super();
		this.OrderSN = orderSN;
		this.Body = body;
		this.TotalFee = totalFee;
		this.Attach = attach;
		this.spbillCreateIp = spbillCreateIp;
		this.nonceStr = nonceStr;
	}

	/**
	 * Only nonceStr is shared with the order constructor; the order fields stay null.
	 */
	public WechatEntity(String timeStamp, String pkg, String prepayId,
			String nonceStr) {
		super();
		this.TimeStamp = timeStamp;
		this.Package = pkg;
		this.PrepayId = prepayId;
		this.nonceStr = nonceStr;
	}

	public String getOrderSN() {
		return OrderSN;
	}

	public void setOrderSN(String orderSN) {
		this.OrderSN = orderSN;
	}

	public String getBody() {
		return Body;
	}

	public void setBody(String body) {
		this.Body = body;
	}

	public String getTotalFee() {
		return TotalFee;
	}

	public void setTotalFee(String totalFee) {
		this.TotalFee = totalFee;
	}

	public String getAttach() {
		return Attach;
	}

	public void setAttach(String attach) {
		this.Attach = attach;
	}

	public String getSpbillCreateIp() {
		return spbillCreateIp;
	}

	public void setSpbillCreateIp(String spbillCreateIp) {
		this.spbillCreateIp = spbillCreateIp;
	}
	

	public String getTimeStamp() {
		return TimeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.TimeStamp = timeStamp;
	}
	
	/**
	 * 随机字符串
	 * 
	 * @return
	 */
	public String getNonceStr() {
		return nonceStr;
	}

	public void setNonceStr(String nonceStr) {
		this.nonceStr = nonceStr;
	}

	public String getPackage() {
		return Package;
	}

	public void setPackage(String pack) {
		this.Package = pack;
	}

	
	/**
	 * 预支付ID，用于调微信接口
	 * 
	 * @return
	 */
	public String getPrepayId() {
		return PrepayId;
	}

	public void setPrepayId(String prepayId) {
		this.PrepayId = prepayId;
	}

	/**
	 * Null fields print as "null".
	 */
	@Override
	public String toString() {
		return "WechatEntity [OrderSN=" + OrderSN + ", Body=" + Body
				+ ", TotalFee=" + TotalFee + ", Attach=" + Attach
				+ ", spbillCreateIp=" + spbillCreateIp + ", nonceStr="
				+ nonceStr + ", TimeStamp=" + TimeStamp + ", Package="
				+ Package + ", PrepayId=" + PrepayId + "]";
	}
}
