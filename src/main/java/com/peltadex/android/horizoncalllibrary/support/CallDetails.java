package com.peltadex.android.horizoncalllibrary.support;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;

/**
 * State of the current call (ServerHub.callDetails): the numbers, the sponsoring advert, the
 * voice server endpoint and what the ringing and routing replies carried. Also holds the dialling
 * rules that give every number one stored form: "00", country code, national number.
 */
public class CallDetails {

	/** Call index of the connected call, sent in the UDP init packet; -1 when there is none. */
	public static byte conversationId = -1;

	public long sessionId;
	public long numberDialled;
	public String terminalId;
	public byte cidType;
	public long cid;
	public byte quality;
	public byte vCallIndex;
	public boolean isLocalCall;

	protected String phoneNumber = "";
	protected String dialledNumber = "";
	protected boolean sponsoredCall = false;
	protected long advertId = -1;
	protected int advertBalance = 0;
	protected String udpIp;
	protected int udpPort;
	protected short tcpPort;
	protected long dnis;

	/**
	 * Completes a number received from the network (caller id, user ext, alias, SMS sender) to the
	 * stored form. "+" and "00" numbers are international; a single leading "0" is a national
	 * number and gets the CountryCode preference; any other number already starts with its
	 * country code. Numbers starting with "#" (short codes) and email addresses stay as they are.
	 */
	public String CompleteInboundPhoneNumber(String number) {
		if (number == null || number.startsWith("#") || number.contains("@")) {
			return number;
		}
		number = Session.ReplaceInvalidDigits(number);
		if (number.length() == 0 || number.startsWith("00")) {
			return number;
		}
		if (number.startsWith("0")) {
			int countryCode = Preferences.getInt(Preference.CountryCode);
			// Without a country code the national number is kept as it is
			return countryCode > 0 ? "00" + countryCode + number.substring(1) : number;
		}
		return "00" + number;
	}

	/**
	 * Brings a dialled or contact number to the stored form. The "##" of a forced collect call is
	 * dropped (callers read it first), a single "#" short code is kept. In North America
	 * (CountryCode 1) a seven-digit local number gets the AreaCode preference and a ten-digit one
	 * the country code, but a group number (999..., as GroupTextMessage reads it) is none of these;
	 * all other numbers follow CompleteInboundPhoneNumber.
	 */
	public String ApplyDiallingRules(String number) {
		if (number != null && number.startsWith("##")) {
			number = number.substring(2);
		}
		if (number == null || number.startsWith("#") || number.contains("@")) {
			return number;
		}
		number = Session.ReplaceInvalidDigits(number);
		if (Preferences.getInt(Preference.CountryCode) == 1 && !number.startsWith("0") && !GroupTextMessage.IsGroupMessage(number)) {
			int areaCode = Preferences.getInt(Preference.AreaCode);
			if (number.length() == 7 && areaCode > 0) {
				number = "1" + areaCode + number;
			}
			else if (number.length() == 10) {
				number = "1" + number;
			}
		}
		return CompleteInboundPhoneNumber(number);
	}

	public String GetPhoneNumber() {
		return phoneNumber;
	}

	public void SetPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void SetPhoneNumber(long phoneNumber) {
		this.phoneNumber = String.valueOf(phoneNumber);
	}

	public String GetDialledNumber() {
		return dialledNumber;
	}

	public void SetDialledNumber(String dialledNumber) {
		this.dialledNumber = dialledNumber;
	}

	public boolean IsSponsoredCall() {
		return sponsoredCall;
	}

	/**
	 * Marks the next call as paid by the advert advertId. The credit is kept per advert, so the
	 * id of the message that showed it is not needed.
	 */
	public void SetSponsoredCall(int messageId, long advertId) {
		this.sponsoredCall = true;
		this.advertId = advertId;
	}

	public void ResetSponsoredCall() {
		sponsoredCall = false;
		advertId = -1;
		advertBalance = 0;
	}

	public long GetAdvertID() {
		return advertId;
	}

	/**
	 * The balance from the reserve reply, in hundredths.
	 */
	public void SetAdvertBalance(int hundredths) {
		advertBalance = hundredths;
	}

	public float GetAdvertBalance() {
		return advertBalance / 100.0f;
	}

	public String GetUDPIP() {
		return udpIp;
	}

	public void SetUDPIP(String udpIp) {
		this.udpIp = udpIp;
	}

	public int GetUDPPort() {
		return udpPort;
	}

	public void SetUDPPort(int udpPort) {
		this.udpPort = udpPort;
	}

	/**
	 * The port comes off the wire as a short; ports above 32767 are read unsigned.
	 */
	public int getTcpPort() {
		return tcpPort & 0xFFFF;
	}

	public void SetTcpPort(short tcpPort) {
		this.tcpPort = tcpPort;
	}

	public long getDnis() {
		return dnis;
	}

	public void setDnis(long dnis) {
		this.dnis = dnis;
	}

	@Override
	public String toString() {
		return "CallDetails { phoneNumber=" + phoneNumber + ", dialledNumber=" + dialledNumber
				+ ", udp=" + udpIp + ":" + udpPort + ", tcpPort=" + getTcpPort()
				+ ", sessionId=" + sessionId + ", numberDialled=" + numberDialled + ", terminalId=" + terminalId
				+ ", cidType=" + cidType + ", cid=" + cid + ", quality=" + quality + ", vCallIndex=" + vCallIndex
				+ ", conversationId=" + conversationId + ", isLocalCall=" + isLocalCall
				+ ", sponsored=" + sponsoredCall + ", advertId=" + advertId + ", dnis=" + dnis + " }";
	}
}

