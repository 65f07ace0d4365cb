/*
 * Applies a JSON generic data string from the server to shared state: charging figures go into
 * ServerHub.userInfo and Session. On every non-blank call it also writes the dnis, received date,
 * typing signal and caller permissions, resetting each to a default when its key is absent. A null
 * or whitespace-only string changes nothing.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.GenericDataKeys;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import org.json.JSONException;
import org.json.JSONObject;

public class PollingSocketRequest
{
	private static final String logTag = PollingSocketRequest.class.getName();
	
	public void parseJson(String jsonString, boolean disableUserCharging)
	{
		if (jsonString != null)
		{
			boolean isNotBlank = Strings.isNotNullAndNotWhitespace(jsonString);

			try
			{
				if (isNotBlank)
				{
					JSONObject json = new JSONObject(jsonString);
					if (json.has(GenericDataKeys.charging.getName()))
					{
					    float creditBalance, minUnitsRealTime, dataCoefRealTime;
						JSONObject charging = json.getJSONObject(GenericDataKeys.charging.getName());
						
						// The JSON credit balance is used only when disableUserCharging is true;
						// otherwise the current balance is written back unchanged.
						if (charging.has(GenericDataKeys.creditBalance.getName()) && disableUserCharging)
						    creditBalance = (float) charging.getDouble(GenericDataKeys.creditBalance.getName());
						else
						    creditBalance = ServerHub.userInfo.GetCreditBalance();
						ServerHub.userInfo.SetCreditBalance(creditBalance);
						
						// A missing key falls back to the TCP value userInfo already holds, so
						// both real-time fields are always set once charging is present.
						if (charging.has(GenericDataKeys.minUnitsRealTime.getName()))
						    minUnitsRealTime = (float) charging.getDouble(GenericDataKeys.minUnitsRealTime.getName());
						else
						    minUnitsRealTime = ServerHub.userInfo.getTcpMinUnits();
						ServerHub.userInfo.setMinUnitsRealTime(minUnitsRealTime);
						
						if (charging.has(GenericDataKeys.dataCoefRealTime.getName()))
						    dataCoefRealTime = (float) charging.getDouble(GenericDataKeys.dataCoefRealTime.getName());
						else
						    dataCoefRealTime = ServerHub.userInfo.getTcpDataCoef();
						ServerHub.userInfo.setDataCoefRealTime(dataCoefRealTime);
						
						// c0, c1 and c2 must all be present; a missing one throws before any
						// Session coefficient is assigned.
						if (charging.has(GenericDataKeys.mtcCoefs.getName()))
						{
							JSONObject mtCoefs = charging.getJSONObject(GenericDataKeys.mtcCoefs.getName());
							float lowMTCoef = (float) mtCoefs.getDouble(GenericDataKeys.c0.getName());
							float mediumMTCoef = (float) mtCoefs.getDouble(GenericDataKeys.c1.getName());
							float highMTCoef = (float) mtCoefs.getDouble(GenericDataKeys.c2.getName());
							Session.lowMTCoef = lowMTCoef;
							Session.mediumMTCoef = mediumMTCoef;
							Session.highMTCoef = highMTCoef;
						}
					}
					
					// These four fields are reset on every parse when their key is absent: dnis to
					// 0, the date to an empty string, and typing signal and caller permissions to
					// -1.
					long tempDnis = 0L;
					if (json.has(GenericDataKeys.dnis.getName()))
					{
						tempDnis = json.getLong(GenericDataKeys.dnis.getName());
					}
					ServerHub.callDetails.setDnis(tempDnis);
					
					String tempMessageDate = "";
					if (json.has(GenericDataKeys.messageReceivedDate.getName()))
					{
						tempMessageDate = json.getString(GenericDataKeys.messageReceivedDate.getName());
					}
					Session.messageReceivedDate = tempMessageDate;
					
					int tempTypingSignal = -1;
					if (json.has(GenericDataKeys.typingSignal.getName()))
					{
						tempTypingSignal = json.getInt(GenericDataKeys.typingSignal.getName());
					}
					Session.typingSignal = tempTypingSignal;
					int tempCallerAppPermission = -1;
					if (json.has(GenericDataKeys.callerAppPermissions.getName()))
					{
						tempCallerAppPermission = json.getInt(GenericDataKeys.callerAppPermissions.getName());
					}
					Session.callerAppPermissions = tempCallerAppPermission;
				}
			}
			catch (JSONException localJSONException)
			{
				// Fields assigned before the failing key keep their new values; later ones are
				// left as they were.
				Session.logMessage(logTag, "Error parsing JSON Generic Data:" + jsonString);
			}
		}
	}
}
