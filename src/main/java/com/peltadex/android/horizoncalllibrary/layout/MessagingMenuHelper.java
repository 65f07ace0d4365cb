/*
 * Turns the data segment permissions held in ServerHub.userInfo into which options a floating menu
 * shows. Each check passes a DataMessageSegmentType protocol value to HasDataSegmentPermission and
 * makes a matching show or hide call, so every option these methods touch is set explicitly on
 * each call. EnactPermissions configures the full FloatingMenu and EnactQuickPermissions the
 * QuickFloatingMenu.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.view.View;

import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

public class MessagingMenuHelper 
{
	/**
	 * Camera shows if any of Jpeg, Png or Mp4 is permitted; every other option maps to one type.
	 * Example: with only Png permitted and showSMS true, camera shows while send file, SMS,
	 * location, voicemail and message are all hidden.
	 */
	public static void EnactPermissions(View rootView, FloatingMenu floatingMenu, boolean showSMS)
	{
		if ( !ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Jpeg.getProtocolValue()) 
				&& !ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Png.getProtocolValue()) 
				&& !ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Mp4.getProtocolValue()))
		{
			floatingMenu.ShowCameraOption(false);
		}
		else
		{						
			floatingMenu.ShowCameraOption(true);
		}

		if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Binary.getProtocolValue()))
		{
			floatingMenu.ShowSendFileOption(true);
		}
		else
		{
			floatingMenu.ShowSendFileOption(false);
		}
		
		// showSMS can only narrow: false hides SMS even when the Sms permission is held.
		if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Sms.getProtocolValue())
				&& showSMS)
		{
			floatingMenu.ShowSMSOption(true);
		}
		else
		{
			floatingMenu.ShowSMSOption(false);					
		}
		
		if ( ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.GpsCoords.getProtocolValue()))
		{
			floatingMenu.ShowLocationOption(true);
		}
		else
		{						
			floatingMenu.ShowLocationOption(false);
		}
		
		if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.VoiceMail.getProtocolValue()))
		{
			floatingMenu.ShowVoicemailOption(true);
		}
		else
		{						
			floatingMenu.ShowVoicemailOption(false);
		}
		
		if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Text.getProtocolValue()))
		{
			floatingMenu.ShowMessageOption(true);
		}
		else
		{						
			floatingMenu.ShowMessageOption(false);
		}		
		
	}
	
/**
 * Unlike the full menu, Mp4 drives a separate video option here, so camera needs Jpeg or Png
 * alone; no SMS, send file or location option is set on the quick menu.
 */
public static void EnactQuickPermissions(View rootView,QuickFloatingMenu floatingMenu, boolean showSMS)
	{
		if ( !ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Jpeg.getProtocolValue()) 
				&& !ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Png.getProtocolValue()) )
		{
			floatingMenu.ShowQuickCameraOption(false);
		}
		else
		{						
			floatingMenu.ShowQuickCameraOption(true);
		}

		if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Mp4.getProtocolValue()))
		{
			floatingMenu.ShowQuickVideoOption(true);
		}
		else
		{
			floatingMenu.ShowQuickVideoOption(false);
		}
				
		if ( ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.VoiceMail.getProtocolValue()))
		{
			floatingMenu.ShowQuickVoicemailOption(true);
		}
		else
		{						
			floatingMenu.ShowQuickVoicemailOption(false);
		}
		
		if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Text.getProtocolValue()))
		{
			floatingMenu.ShowQuickMessageOption(true);
		}
		else
		{						
			floatingMenu.ShowQuickMessageOption(false);
		}		
		
	}
}
