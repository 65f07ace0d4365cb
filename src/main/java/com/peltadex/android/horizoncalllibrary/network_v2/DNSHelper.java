/*
 * Static helpers that turn node ids and names into IPv4 addresses through DNS and parse and
 * validate dotted address strings. Every lookup appends the shared, changeable domainSuffix.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSHelper {	
	
	private static final String logTag = DNSHelper.class.getName();

	public static String domainSuffix = ".nodes.example";
	
	/**
	 * Affects every later lookup, because the suffix is one static field.
	 */
	public static void setDomainSuffix(String nsDomainSuffix) {
		domainSuffix = nsDomainSuffix;
	}

	public static String ipFromNodeId(long nodeId){
		// Node 12 resolves as "node12.nodes.example" with the default suffix.
		String fqdn = "node" + nodeId + domainSuffix;

		return ipFromFqdn(fqdn);		
	}
	
	public static String failoverIpFromNodeId(long nodeId){
		// Node 12's failover name is "node12b.nodes.example".
		String fqdn = "node" + nodeId +  "b" + domainSuffix;

		return ipFromFqdn(fqdn);		
	}
	
	
	public static String ipFromFqdn(String fqdn){
		String ip = null;
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(fqdn);
			ip = inetAddress.getHostAddress();
		} catch (UnknownHostException e) {
			Session.logMessage(logTag, "ERROR resolving DNS for fqdn " + fqdn, e);
			for(int i =0; i < e.getStackTrace().length; i++){
				Session.logMessage(logTag, e.getStackTrace()[i].toString());
			}
						
			// A resolution failure returns Session.DefaultIPAddress rather than null.
			ip = Session.DefaultIPAddress;
		}
		
		return ip;
	}
	
	public static byte[] ipFromFqdnAsBytes(String fqdn){
		byte[] bs = null;
		// Appends the suffix itself, so callers pass a bare name: "node12" resolves
		// "node12.nodes.example".
		String ipAddress = ipFromFqdn(fqdn + domainSuffix);
		if(ipAddress != null){
			String[] ipAddressParts = ipAddress.split("\\.");
			// Returns null for an address without four dot parts, such as an IPv6 textual form.
			if(ipAddressParts != null && ipAddressParts.length >= 4){
				bs = stringToIpAddressBytes(ipAddress);
			}
		}
		return bs;
	}
	
	public static byte[] stringToIpAddressBytes(String ipAddressPartsConcatenated){
		String[] ipAddressParts = ipAddressPartsConcatenated.split("\\.");
		// The (byte) cast keeps the bit pattern: 200 becomes -56, which still sends as 0xC8.
		byte[] ipAddressBytes = { (byte)Integer.parseInt(ipAddressParts[0]),
				(byte)Integer.parseInt(ipAddressParts[1]),
				(byte)Integer.parseInt(ipAddressParts[2]),
				(byte)Integer.parseInt(ipAddressParts[3]) };
		
		return ipAddressBytes;
	}
	
	public static boolean isIpAddress(String ipAddress){
		boolean isIpAddress = false;
		if(!Strings.isNullOrEmpty(ipAddress)){
			String[] ipaddressParts = ipAddress.split("\\.");
			if(ipaddressParts.length >= 4){
				for(int i = 0; i < 4; i++){
					String octet = ipaddressParts[i];
					int oct;
					try{
						oct = Integer.parseInt(octet);
						if(oct > 255 || oct < 0){
							return false;
						}
					}catch(NumberFormatException nferr){
						return false;
					}
				}
				isIpAddress = true;
			}
		}
		
		
		return isIpAddress;
	}
}
