/*
 * Sends requests to a fixed SOAP 1.1 .NET web service through ksoap2. exeObject turns an object
 * into JSON with Gson and hands it to getObject as one parameter named "json". getObject builds
 * the request, calls the endpoint and returns the response as text. Transport or parsing errors
 * are printed, and the caller gets null.
 */
package com.fenrovo.wechat;

import com.google.gson.Gson;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceUtils {

	 /**
	  * Used both as the request element's namespace and as the SOAPAction prefix: the action is
	  * this string followed directly by the method name.
	  */
	 private  static String iNameSpace="http://tempuri.org/";
	private  static String iwebserviceURL ="https://pay.example/topup/callback/WebService.asmx";
    private static Gson gson = new Gson();        
	/**
	 * 调用WebService方法，返回结果字符串
	 * @param methodNameString
	 * @param propertiesnew
	 * @return
	 */
	
	public static String getObject(String methodNameString,PropertyInfo[] propertiesnew){
				
		String str = null;		
		SoapObject soapObject = new SoapObject(iNameSpace, methodNameString);		
		// 设置调用WebService接口需要传入的参数
		for (int i = 0; i < propertiesnew.length; i++) {
		// Parameters are sent in array order; a null array throws before the try below, so that
		// exception reaches the caller.
		soapObject.addProperty(propertiesnew[i]);
		}
		
		// 借助SoapSerializationEnvelope传递SoapObject
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.bodyOut = soapObject;
		// Marks the envelope for .NET-style services, as the VER11 envelope is sent to an ASMX
		// endpoint.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(soapObject);
		HttpTransportSE ht = new HttpTransportSE(iwebserviceURL);
		ht.debug = true;
		try {
			ht.call(iNameSpace+methodNameString, envelope);
			System.out.println("webservice--result"+envelope.getResponse());
			// An empty response keeps str null, so callers see the same result as for a failed
			// call.
			if(!"".equals(envelope.getResponse().toString())){
				str = envelope.getResponse().toString();		
			}
			System.out.println("webservice--result"+str);
		} catch (Exception e) {
			e.printStackTrace();
		}
			return str;
	
	}
	
	
	public static boolean getPropertyValue(Object obj, boolean isfalse) {
		 // The result depends only on whether obj is null.
		 String isTrue=obj!=null?"true":"false"; 
		 if("true".equals(isTrue))
		 {		 
			return true;
		 }
		 else
		 {
			return false; 
		 }
		 
    }
	
	 public static String exeObject(Object object,String methodName) {
		  
		          String jsonStr=gson.toJson(object);
		          System.out.println("jsonStr--"+jsonStr);
		          String registerStr=null;
		          String checkStr=null;
		          if(jsonStr!=null){
		              PropertyInfo[] properties = { new PropertyInfo() };
		              properties[0].setName("json");
		             
		             properties[0].setValue(jsonStr);
		              try {              
		                   // getObject catches its own call errors and returns null, so checkStr
		                   // is null after a failed call.
		                   registerStr=getObject(methodName,properties);
		                   
		                  checkStr=registerStr;
		                  System.out.println("check method---"+registerStr);
		              } catch (Exception e) {
		                   e.printStackTrace();
		              }             
		          }
		          return checkStr;
		     }

}
