/*
 * Shows a list of share targets and, when a row is tapped, builds a payload for that platform and
 * posts it straight to the platform through the Umeng social SDK. onCreate binds every row and the
 * back button to this activity as click listener, registers the per-platform handlers with the
 * SDK, and stores a default text and image on the shared controller. onClick records the chosen
 * platform in mPlatform, replaces the controller's media with a content object built for that
 * platform, and then calls directShare, which reads mPlatform, so the field must be set first.
 * onActivityResult hands single-sign-on results back to the SDK handler that asked for them.
 */
package com.fenrovo.wechat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.valnorix.R;

/**
 * One listener serves every clickable view, and onClick dispatches on the view id, so a new row
 * needs both a setOnClickListener call in onCreate and a matching case in the switch.
 */
public class AllShareActivity extends Activity implements View.OnClickListener{

	/**
	 * Looked up from R.id.share and hidden in onCreate; its case opens the SDK share panel instead
	 * of posting directly.
	 */
	private Button shareBtn ;
	/**
	 * Tappable rows, one per share target; each is found in onCreate, bound to this activity, and
	 * its id picks the branch in onClick.
	 */
	private RelativeLayout myWeChatTableRow ;
	private RelativeLayout myFriCycleTableRow ;
	private RelativeLayout myQQFriTableRow ;
	private RelativeLayout myQQZoneFriTableRow ;
	private RelativeLayout mySinaWeiTableRow ;
	private RelativeLayout myTencentWeiTableRow ;
	private RelativeLayout mySMSTableRow ;
	/**
	 * Default body text: set on the controller in onCreate and reused as the body for the WEIXIN,
	 * WEIXIN_CIRCLE, QQ and QZONE branches, while the SINA, TENCENT and SMS branches pass their
	 * own literal text instead.
	 */
	private String shareContent = "\u00e5\ufffd\u00b2\u00e4\u00b8\u0160\u00e5\u0153\u00a8\u00e4\u00bb\u00bb\u00e4\u00bd\u2022\u00e7\u00bd\u2018\u00e7\u00bb\u0153\u00e7\u017d\u00af\u00e5\u00a2\u0192\u00e4\u00b8\u2039\u00e6\u0153\u20ac\u00e7\u0153\ufffd\u00e6\u00b5\ufffd\u00e9\u2021\ufffd\u00e3\u20ac\ufffd\u00e6\u0153\u20ac\u00e7\u0153\ufffd\u00e9\u2019\u00b1\u00e7\u0161\u201e\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e8\u00bd\u00af\u00e4\u00bb\u00b6\u00ef\u00bc\u203a \u00e8\u00bf\u02dc\u00e8\u0192\u00bd\u00e7\u203a\u00b4\u00e6\u2039\u00a8\u00e5\u2026\u00a8\u00e7\ufffd\u0192\u00e4\u00bb\u00bb\u00e6\u201e\ufffd\u00e6\u2030\u2039\u00e6\u0153\u00ba\u00e6\u02c6\u2013\u00e5\u00ba\u00a7\u00e6\u0153\u00ba\u00ef\u00bc\u0152\u00e5\u00af\u00b9\u00e6\u2013\u00b9\u00e6\u0153\u00aa\u00e5\u00ae\u2030\u00e8\u00a3\u2026\u00e7\u02c6\u00b1\u00e8\u00af\u00b4\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00ef\u00bc\u0152\u00e7\u2026\u00a7\u00e6\u00a0\u00b7\u00e6\u017d\u00a5\u00e9\u20ac\u0161\u00e3\u20ac\u201a\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e8\u00b5\u201e\u00e8\u00b4\u00b9\u00e6\u00af\u201d\u00e4\u00bc\u00a0\u00e7\u00bb\u0178\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e4\u00bd\u017d60%-80%\u00e3\u20ac\u201a\u00e7\u02c6\u00b1\u00e8\u00af\u00b4\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e8\u0192\u00bd\u00e5\u00b8\u00ae\u00e6\u201a\u00a8\u00e8\u00bd\u00bb\u00e6\ufffd\u00be\u00e5\u00ae\u017e\u00e7\u017d\u00b0\u00e4\u00b8\u20ac\u00e6\u0153\u00ba\u00e5\u00a4\u0161\u00e5\ufffd\u00b7\u00ef\u00bc\u0152\u00e8\u00ae\u00a9\u00e6\u201a\u00a8\u00e6\u2039\u00a5\u00e6\u0153\u2030\u00e4\u00b8\u20ac\u00e4\u00b8\u00aa\u00e5\u2026\u00a8\u00e6\u2013\u00b0\u00e7\u0153\u0178\u00e5\u00ae\u017e\u00e5\ufffd\u00b7\u00e7\u00a0\ufffd\u00ef\u00bc\ufffd\u00e4\u00bf\ufffd\u00e6\u0160\u00a4\u00e6\u201a\u00a8\u00e7\u0161\u201e\u00e6\u0153\u00ac\u00e6\u0153\u00ba\u00e5\ufffd\u00b7\u00e7\u00a0\ufffd\u00ef\u00bc\u0152\u00e6\ufffd\u0153\u00e7\u00bb\ufffd\u00e9\u00aa\u0161\u00e6\u2030\u00b0"; 
	/**
	 * Platform handed to the SDK by directShare; each direct-share branch in onClick assigns it
	 * just before calling directShare, because directShare takes no argument and reads this field.
	 */
	private SHARE_MEDIA mPlatform = SHARE_MEDIA.SINA;
	
	
	/**
	 * Controller obtained from the SDK factory under a fixed descriptor string and created with
	 * the activity; it holds the current text and media, so each setShareMedia call replaces
	 * whatever onCreate or an earlier tap stored.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain every id looked up below; if one is absent findViewById returns
		// null and the setOnClickListener call after it throws a NullPointerException.
		setContentView(R.layout.activity_all_share);
		shareBtn = (Button)findViewById(R.id.share);
		shareBtn.setOnClickListener(this);
		// The listener is attached but the button is then hidden, so the R.id.share case only runs
		// if the button is made visible again.
		shareBtn.setVisibility(View.GONE);
		myWeChatTableRow = (RelativeLayout)findViewById(R.id.tableRowWeChat);
		// The WeChat friend row maps to the WEIXIN branch in onClick.
		myWeChatTableRow.setOnClickListener(this);
		
		// 朋友圈
		myFriCycleTableRow = (RelativeLayout)findViewById(R.id.tableRowFriCycle);
		myFriCycleTableRow.setOnClickListener(this);
		
		
		// QQ好友
		myQQFriTableRow = (RelativeLayout)findViewById(R.id.tableRowQQFriCycle);
		myQQFriTableRow.setOnClickListener(this);
		
		
		// QQZone 朋友圈
		myQQZoneFriTableRow = (RelativeLayout)findViewById(R.id.tableRowQQZoneFriCycle);
		myQQZoneFriTableRow.setOnClickListener(this);
		
		// 新浪微博
		mySinaWeiTableRow = (RelativeLayout)findViewById(R.id.tableRowSinaFriCycle);
		mySinaWeiTableRow.setOnClickListener(this);
		
		// 腾讯微博
		myTencentWeiTableRow = (RelativeLayout) findViewById(R.id.tableRowTencentFriCycle);
		myTencentWeiTableRow.setOnClickListener(this);
		
		// 短信
		mySMSTableRow = (RelativeLayout) findViewById(R.id.tableRowSMSFriCycle);
		mySMSTableRow.setOnClickListener(this);
		
		// 返回
		buttonBackBtn = (Button) findViewById(R.id.buttonBack);
		buttonBackBtn.setOnClickListener(this);
					
		// One id and secret pair feeds both WeChat handlers below.
		String appID = "YOUR_WECHAT_APP_ID" ;
		String appSecret = "YOUR_WECHAT_APP_SECRET" ;
		// First WeChat handler, registered with its default setting; it is the one used for the
		// WEIXIN platform.
		UMWXHandler wxHandler = new UMWXHandler(this, appID, appSecret) ;
		wxHandler.addToSocialSDK();
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appID, appSecret) ;
		// setToCircle(true) makes this second handler the WEIXIN_CIRCLE target, so the two WeChat
		// handlers must stay separate instances.
		wxCircleHandler.setToCircle(true) ;
		wxCircleHandler.addToSocialSDK() ;
		String qqZoneAppID = "YOUR_QQ_APP_ID" ;
		String qqZoneAppSecret = "YOUR_QQ_APP_KEY" ;
		// The QQ handler gets its own id and key pair, kept apart from the one passed to the QZone
		// handler below.
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, qqZoneAppID, qqZoneAppSecret) ;
		qqSsoHandler.addToSocialSDK() ;
		
		
		// qzon空间分享SDK
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, "YOUR_QZONE_APP_ID", "YOUR_QZONE_APP_KEY");
		// addToSocialSDK is what registers each handler with the SDK; a handler that is built but
		// never added is not known to it.
		qZoneSsoHandler.addToSocialSDK();
		
		
		//短信分享
		SmsHandler smsHandler = new SmsHandler() ; 
		// The SMS handler takes no credentials.
		smsHandler.addToSocialSDK() ;
		
		
		
		// 设置新浪SSO handler
		mController.getConfig().setSsoHandler(new SinaSsoHandler()) ;

		// Turns off the SDK's own toast messages, so the SDK itself shows no popup text about
		// share progress.
		mController.getConfig().closeToast() ;
		
		// These defaults are what openShare in the R.id.share case works with, while each
		// direct-share branch replaces the media with its own content object first.
		mController.setShareContent(shareContent) ;
		// The default image is decoded here from the drawable into a Bitmap, whereas the branches
		// in onClick build UMImage straight from the resource id.
		UMImage urlImage = new UMImage(this, 
				BitmapFactory.decodeResource(getResources(), R.drawable.social_media)) ;
		mController.setShareMedia(urlImage) ;
		
	}
	
	@Override
	public void onClick(View v) {
		// Ids not listed below fall to the default case and are ignored.
		switch(v.getId()){
			case R.id.tableRowWeChat:{
				
				// 微信好友
				mPlatform = SHARE_MEDIA.WEIXIN ;
				WeiXinShareContent weixinContent = new WeiXinShareContent() ;
				weixinContent.setShareContent(shareContent) ;
				weixinContent.setTitle("\u00e6\u02c6\u2018\u00e5\u0153\u00a8\u00e7\u201d\u00a8\u00e7\u02c6\u00b1\u00e8\u00af\u00b4\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00ef\u00bc\u0152\u00e7\u00be\u017d\u00e5\u203a\u00bd\u00e3\u20ac\ufffd\u00e4\u00bc\u00a6\u00e6\u2022\u00a6\u00e3\u20ac\ufffd\u00e7\u2018\u017e\u00e5\u00a3\u00ab\u00e3\u20ac\ufffd\u00e7\u02c6\u00b1\u00e5\u00b0\u201d\u00e5\u2026\u00b0\u00e9\u00a1\u00b6\u00e7\u00ba\u00a7IT\u00e5\u203a\u00a2\u00e9\u02dc\u0178\u00e5\u017d\u2020\u00e6\u2014\u00b63\u00e5\u00b9\u00b4\u00e8\ufffd\u201d\u00e5\ufffd\u02c6\u00e6\u2030\u201c\u00e9\u20ac\u00a0\u00ef\u00bc\u0152\u00e7\u0153\u0178\u00e7\u0161\u201e\u00e6\u02dc\u00af\u00e6\u0153\u20ac\u00e7\u0153\ufffd\u00e6\u00b5\ufffd\u00e9\u2021\ufffd\u00e8\u00b4\u00a8\u00e9\u2021\ufffd\u00e6\u0153\u20ac\u00e5\u00a5\u00bd\u00e7\u0161\u201e\u00e7\u00bd\u2018\u00e7\u00bb\u0153\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e3\u20ac\u201a\u00e7\u017d\u00b0\u00e5\u0153\u00a8\u00e6\u00b3\u00a8\u00e5\u2020\u0152\u00e8\u00bf\u02dc\u00e9\u20ac\ufffd\u00e5\ufffd\u0152\u00e9\u2021\ufffd\u00e5\u00a5\u00bd\u00e7\u00a4\u00bc\u00ef\u00bc\u0152\u00e5\u00bf\u00ab\u00e5\u00bf\u00ab\u00e4\u00bd\u201c\u00e9\u00aa\u0152\u00e5\ufffd\u00a7\u00e3\u20ac\u201a") ;
				// Link the shared card points to; the moments, QQ and QZone branches use the same
				// link.
				weixinContent.setTargetUrl("http://mp.weixin.qq.com/s?__biz=MzAxNDI5Mjc0MQ==&mid=206876629&idx=1&sn=77de9ca10d967ad8827e868d60139128#rd") ;
				// Built with the application context rather than the activity, so the image object
				// holds no reference to this screen.
				UMImage image = new UMImage(getApplicationContext(), R.drawable.social_media) ;
				weixinContent.setShareImage(image);
				// Must come before directShare: the SDK sends whatever media the controller holds
				// at the moment of that call, which would otherwise be the default image from
				// onCreate or the previous tap's content.
				mController.setShareMedia(weixinContent) ;

				
				directShare() ;
				break ;
			}
			
			case R.id.tableRowFriCycle:{
				
				// 微信朋友圈
				mPlatform = SHARE_MEDIA.WEIXIN_CIRCLE ;
				CircleShareContent circleMedia = new CircleShareContent() ;
				circleMedia.setShareContent(shareContent) ;
				circleMedia.setTitle("\u00e6\u02c6\u2018\u00e5\u0153\u00a8\u00e7\u201d\u00a8\u00e7\u02c6\u00b1\u00e8\u00af\u00b4\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00ef\u00bc\u0152\u00e7\u00be\u017d\u00e5\u203a\u00bd\u00e3\u20ac\ufffd\u00e4\u00bc\u00a6\u00e6\u2022\u00a6\u00e3\u20ac\ufffd\u00e7\u2018\u017e\u00e5\u00a3\u00ab\u00e3\u20ac\ufffd\u00e7\u02c6\u00b1\u00e5\u00b0\u201d\u00e5\u2026\u00b0\u00e9\u00a1\u00b6\u00e7\u00ba\u00a7IT\u00e5\u203a\u00a2\u00e9\u02dc\u0178\u00e5\u017d\u2020\u00e6\u2014\u00b63\u00e5\u00b9\u00b4\u00e8\ufffd\u201d\u00e5\ufffd\u02c6\u00e6\u2030\u201c\u00e9\u20ac\u00a0\u00ef\u00bc\u0152\u00e7\u0153\u0178\u00e7\u0161\u201e\u00e6\u02dc\u00af\u00e6\u0153\u20ac\u00e7\u0153\ufffd\u00e6\u00b5\ufffd\u00e9\u2021\ufffd\u00e8\u00b4\u00a8\u00e9\u2021\ufffd\u00e6\u0153\u20ac\u00e5\u00a5\u00bd\u00e7\u0161\u201e\u00e7\u00bd\u2018\u00e7\u00bb\u0153\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e3\u20ac\u201a\u00e7\u017d\u00b0\u00e5\u0153\u00a8\u00e6\u00b3\u00a8\u00e5\u2020\u0152\u00e8\u00bf\u02dc\u00e9\u20ac\ufffd\u00e5\ufffd\u0152\u00e9\u2021\ufffd\u00e5\u00a5\u00bd\u00e7\u00a4\u00bc\u00ef\u00bc\u0152\u00e5\u00bf\u00ab\u00e5\u00bf\u00ab\u00e4\u00bd\u201c\u00e9\u00aa\u0152\u00e5\ufffd\u00a7\u00e3\u20ac\u201a") ;
				UMImage circleImage = new UMImage(getApplicationContext(), R.drawable.social_media) ;
				circleMedia.setShareImage(circleImage) ;
				circleMedia.setTargetUrl("http://mp.weixin.qq.com/s?__biz=MzAxNDI5Mjc0MQ==&mid=206876629&idx=1&sn=77de9ca10d967ad8827e868d60139128#rd") ;
				// Replaces any content left on the controller by an earlier tap before sharing.
				mController.setShareMedia(circleMedia) ;
				directShare() ;
				break ;
			}
			
			case R.id.tableRowQQFriCycle:{
				
				// QQ好友
				mPlatform = SHARE_MEDIA.QQ ;
				QQShareContent qqShareContent = new QQShareContent() ;
				qqShareContent.setShareContent(shareContent) ;
				qqShareContent.setTitle("\u00e6\u02c6\u2018\u00e5\u0153\u00a8\u00e7\u201d\u00a8\u00e7\u02c6\u00b1\u00e8\u00af\u00b4\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00ef\u00bc\u0152\u00e7\u00be\u017d\u00e5\u203a\u00bd\u00e3\u20ac\ufffd\u00e4\u00bc\u00a6\u00e6\u2022\u00a6\u00e3\u20ac\ufffd\u00e7\u2018\u017e\u00e5\u00a3\u00ab\u00e3\u20ac\ufffd\u00e7\u02c6\u00b1\u00e5\u00b0\u201d\u00e5\u2026\u00b0\u00e9\u00a1\u00b6\u00e7\u00ba\u00a7IT\u00e5\u203a\u00a2\u00e9\u02dc\u0178\u00e5\u017d\u2020\u00e6\u2014\u00b63\u00e5\u00b9\u00b4\u00e8\ufffd\u201d\u00e5\ufffd\u02c6\u00e6\u2030\u201c\u00e9\u20ac\u00a0\u00ef\u00bc\u0152\u00e7\u0153\u0178\u00e7\u0161\u201e\u00e6\u02dc\u00af\u00e6\u0153\u20ac\u00e7\u0153\ufffd\u00e6\u00b5\ufffd\u00e9\u2021\ufffd\u00e8\u00b4\u00a8\u00e9\u2021\ufffd\u00e6\u0153\u20ac\u00e5\u00a5\u00bd\u00e7\u0161\u201e\u00e7\u00bd\u2018\u00e7\u00bb\u0153\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e3\u20ac\u201a\u00e7\u017d\u00b0\u00e5\u0153\u00a8\u00e6\u00b3\u00a8\u00e5\u2020\u0152\u00e8\u00bf\u02dc\u00e9\u20ac\ufffd\u00e5\ufffd\u0152\u00e9\u2021\ufffd\u00e5\u00a5\u00bd\u00e7\u00a4\u00bc\u00ef\u00bc\u0152\u00e5\u00bf\u00ab\u00e5\u00bf\u00ab\u00e4\u00bd\u201c\u00e9\u00aa\u0152\u00e5\ufffd\u00a7\u00e3\u20ac\u201a") ;
				qqShareContent.setShareImage(new UMImage(getApplicationContext(), R.drawable.social_media));
				qqShareContent.setTargetUrl("http://mp.weixin.qq.com/s?__biz=MzAxNDI5Mjc0MQ==&mid=206876629&idx=1&sn=77de9ca10d967ad8827e868d60139128#rd") ;
				mController.setShareMedia(qqShareContent) ;
				
				directShare() ;
				break ;
			}
			
			case R.id.tableRowQQZoneFriCycle:{
				// QZone朋友圈
				mPlatform = SHARE_MEDIA.QZONE ;
				QZoneShareContent qQZoneShareContent = new QZoneShareContent();
				qQZoneShareContent.setShareContent(shareContent) ;
				qQZoneShareContent.setTitle("\u00e6\u02c6\u2018\u00e5\u0153\u00a8\u00e7\u201d\u00a8\u00e7\u02c6\u00b1\u00e8\u00af\u00b4\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00ef\u00bc\u0152\u00e7\u00be\u017d\u00e5\u203a\u00bd\u00e3\u20ac\ufffd\u00e4\u00bc\u00a6\u00e6\u2022\u00a6\u00e3\u20ac\ufffd\u00e7\u2018\u017e\u00e5\u00a3\u00ab\u00e3\u20ac\ufffd\u00e7\u02c6\u00b1\u00e5\u00b0\u201d\u00e5\u2026\u00b0\u00e9\u00a1\u00b6\u00e7\u00ba\u00a7IT\u00e5\u203a\u00a2\u00e9\u02dc\u0178\u00e5\u017d\u2020\u00e6\u2014\u00b63\u00e5\u00b9\u00b4\u00e8\ufffd\u201d\u00e5\ufffd\u02c6\u00e6\u2030\u201c\u00e9\u20ac\u00a0\u00ef\u00bc\u0152\u00e7\u0153\u0178\u00e7\u0161\u201e\u00e6\u02dc\u00af\u00e6\u0153\u20ac\u00e7\u0153\ufffd\u00e6\u00b5\ufffd\u00e9\u2021\ufffd\u00e8\u00b4\u00a8\u00e9\u2021\ufffd\u00e6\u0153\u20ac\u00e5\u00a5\u00bd\u00e7\u0161\u201e\u00e7\u00bd\u2018\u00e7\u00bb\u0153\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e3\u20ac\u201a\u00e7\u017d\u00b0\u00e5\u0153\u00a8\u00e6\u00b3\u00a8\u00e5\u2020\u0152\u00e8\u00bf\u02dc\u00e9\u20ac\ufffd\u00e5\ufffd\u0152\u00e9\u2021\ufffd\u00e5\u00a5\u00bd\u00e7\u00a4\u00bc\u00ef\u00bc\u0152\u00e5\u00bf\u00ab\u00e5\u00bf\u00ab\u00e4\u00bd\u201c\u00e9\u00aa\u0152\u00e5\ufffd\u00a7\u00e3\u20ac\u201a") ;
				qQZoneShareContent.setShareImage(new UMImage(getApplicationContext(), R.drawable.social_media)) ;
				qQZoneShareContent.setTargetUrl("http://mp.weixin.qq.com/s?__biz=MzAxNDI5Mjc0MQ==&mid=206876629&idx=1&sn=77de9ca10d967ad8827e868d60139128#rd") ;
				mController.setShareMedia(qQZoneShareContent) ;
				directShare() ;
				break ;
			}
			
			case R.id.tableRowSinaFriCycle:{
				// 新浪微薄
				mPlatform = SHARE_MEDIA.SINA ;
				SinaShareContent sinaContent = new SinaShareContent() ;
				// Unlike the branches above, the body is its own literal rather than shareContent,
				// and no title is set.
				sinaContent.setShareContent("\u00e6\u02c6\u2018\u00e5\u0153\u00a8\u00e7\u201d\u00a8\u00e7\u0161\u201e\u00e7\u02c6\u00b1\u00e8\u00af\u00b4\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00ef\u00bc\u0152\u00e6\u017e\u0153\u00e7\u0153\u0178\u00e6\u02dc\u00af\u00e7\u00be\u017d\u00e5\u203a\u00bd\u00e3\u20ac\ufffd\u00e4\u00bc\u00a6\u00e6\u2022\u00a6\u00e3\u20ac\ufffd\u00e7\u2018\u017e\u00e5\u00a3\u00ab\u00e3\u20ac\ufffd\u00e7\u02c6\u00b1\u00e5\u00b0\u201d\u00e5\u2026\u00b0\u00e9\u00a1\u00b6\u00e7\u00ba\u00a7IT\u00e5\u203a\u00a2\u00e9\u02dc\u0178\u00e5\u017d\u2020\u00e6\u2014\u00b63\u00e5\u00b9\u00b4\u00e8\ufffd\u201d\u00e5\ufffd\u02c6\u00e6\u2030\u201c\u00e9\u20ac\u00a0\u00e7\u0161\u201e\u00ef\u00bc\u0152\u00e7\u0153\u0178\u00e7\u0161\u201e\u00e6\u02dc\u00af\u00e6\u0153\u20ac\u00e7\u0153\ufffd\u00e6\u00b5\ufffd\u00e9\u2021\ufffd\u00e8\u00b4\u00a8\u00e9\u2021\ufffd\u00e6\u0153\u20ac\u00e5\u00a5\u00bd\u00e7\u0161\u201e\u00e7\u00bd\u2018\u00e7\u00bb\u0153\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e3\u20ac\u201a20\u00e5\u02c6\u2020\u00e9\u2019\u0178\u00e6\u2030\ufffd\u00e8\u0160\u00b1\u00e4\u00ba\u20201M\u00ef\u00bc\u0152\u00e6\u2022\u02c6\u00e6\u017e\u0153\u00e5\u2019\u0152\u00e6\u2122\u00ae\u00e9\u20ac\u0161\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e6\u00b2\u00a1\u00e6\u0153\u2030\u00e4\u00bb\u20ac\u00e4\u00b9\u02c6\u00e5\u00b7\u00ae\u00e5\u02c6\u00ab\u00e3\u20ac\u201a\u00e7\u017d\u00b0\u00e5\u0153\u00a8\u00e6\u00b3\u00a8\u00e5\u2020\u0152\u00e8\u00bf\u02dc\u00e9\u20ac\ufffd\u00e5\ufffd\u0152\u00e9\u2021\ufffd\u00e5\u00a5\u00bd\u00e7\u00a4\u00bc\u00ef\u00bc\u0152\u00e4\u00bb\u00a5\u00e5\ufffd\u017d\u00e5\u2021\u00ba\u00e5\u203a\u00bd\u00e7\u2026\u00b2\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e7\u00b2\u00a5\u00e7\u00a5\u017e\u00e9\u00a9\u00ac\u00e7\u0161\u201e\u00e9\u0192\u00bd\u00e4\u00b8\ufffd\u00e7\u201d\u00a8\u00e6\u2039\u2026\u00e5\u00bf\u0192\u00e8\u00af\ufffd\u00e8\u00b4\u00b9\u00e5\u2019\u00af\u00e3\u20ac\u201ahttp://weibo.com/p/1001603855377207815648") ;
				sinaContent.setShareImage(new UMImage(getApplicationContext(), R.drawable.social_media)) ;
				// The target link differs from the WeChat, QQ and QZone branches.
				sinaContent.setTargetUrl("http://weibo.com/p/1001603855377207815648") ;
				mController.setShareMedia(sinaContent) ;
				directShare() ;
				break ;
			}
			
			case R.id.tableRowTencentFriCycle:{
				// 腾讯微薄
				mPlatform = SHARE_MEDIA.TENCENT ;
				TencentWbShareContent tecentWbShareContent = new TencentWbShareContent() ;
				tecentWbShareContent.setShareContent("\u00e6\u02c6\u2018\u00e5\u0153\u00a8\u00e7\u201d\u00a8\u00e7\u0161\u201e\u00e7\u02c6\u00b1\u00e8\u00af\u00b4\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00ef\u00bc\u0152\u00e6\u017e\u0153\u00e7\u0153\u0178\u00e6\u02dc\u00af\u00e7\u00be\u017d\u00e5\u203a\u00bd\u00e3\u20ac\ufffd\u00e4\u00bc\u00a6\u00e6\u2022\u00a6\u00e3\u20ac\ufffd\u00e7\u2018\u017e\u00e5\u00a3\u00ab\u00e3\u20ac\ufffd\u00e7\u02c6\u00b1\u00e5\u00b0\u201d\u00e5\u2026\u00b0\u00e9\u00a1\u00b6\u00e7\u00ba\u00a7IT\u00e5\u203a\u00a2\u00e9\u02dc\u0178\u00e5\u017d\u2020\u00e6\u2014\u00b63\u00e5\u00b9\u00b4\u00e8\ufffd\u201d\u00e5\ufffd\u02c6\u00e6\u2030\u201c\u00e9\u20ac\u00a0\u00e7\u0161\u201e\u00ef\u00bc\u0152\u00e7\u0153\u0178\u00e7\u0161\u201e\u00e6\u02dc\u00af\u00e6\u0153\u20ac\u00e7\u0153\ufffd\u00e6\u00b5\ufffd\u00e9\u2021\ufffd\u00e8\u00b4\u00a8\u00e9\u2021\ufffd\u00e6\u0153\u20ac\u00e5\u00a5\u00bd\u00e7\u0161\u201e\u00e7\u00bd\u2018\u00e7\u00bb\u0153\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e3\u20ac\u201a20\u00e5\u02c6\u2020\u00e9\u2019\u0178\u00e6\u2030\ufffd\u00e8\u0160\u00b1\u00e4\u00ba\u20201M\u00ef\u00bc\u0152\u00e6\u2022\u02c6\u00e6\u017e\u0153\u00e5\u2019\u0152\u00e6\u2122\u00ae\u00e9\u20ac\u0161\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e6\u00b2\u00a1\u00e6\u0153\u2030\u00e4\u00bb\u20ac\u00e4\u00b9\u02c6\u00e5\u00b7\u00ae\u00e5\u02c6\u00ab\u00e3\u20ac\u201a\u00e7\u017d\u00b0\u00e5\u0153\u00a8\u00e6\u00b3\u00a8\u00e5\u2020\u0152\u00e8\u00bf\u02dc\u00e9\u20ac\ufffd\u00e5\ufffd\u0152\u00e9\u2021\ufffd\u00e5\u00a5\u00bd\u00e7\u00a4\u00bc\u00ef\u00bc\u0152\u00e4\u00bb\u00a5\u00e5\ufffd\u017d\u00e5\u2021\u00ba\u00e5\u203a\u00bd\u00e7\u2026\u00b2\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e7\u00b2\u00a5\u00e7\u00a5\u017e\u00e9\u00a9\u00ac\u00e7\u0161\u201e\u00e9\u0192\u00bd\u00e4\u00b8\ufffd\u00e7\u201d\u00a8\u00e6\u2039\u2026\u00e5\u00bf\u0192\u00e8\u00af\ufffd\u00e8\u00b4\u00b9\u00e5\u2019\u00af @\u00e7\u02c6\u00b1\u00e8\u00af\u00b4\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e3\u20ac\u201ahttp://weibo.com/p/1001603855377207815648") ;
				tecentWbShareContent.setShareImage(new UMImage(getApplicationContext(), R.drawable.social_media)) ;
				tecentWbShareContent.setTargetUrl("http://weibo.com/p/1001603855377207815648") ;
				mController.setShareMedia(tecentWbShareContent) ;
				directShare() ;
				break ;
			}
			
			case R.id.tableRowSMSFriCycle:{
				//短信分享
				mPlatform = SHARE_MEDIA.SMS ;
				SmsShareContent smsShareContent = new SmsShareContent() ;
				smsShareContent.setShareContent("\u00e6\u02c6\u2018\u00e6\u00ad\u00a3\u00e5\u0153\u00a8\u00e4\u00bd\u00bf\u00e7\u201d\u00a8\u00e7\u02c6\u00b1\u00e8\u00af\u00b4\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00ef\u00bc\u0152\u00e6\u017e\u0153\u00e7\u0153\u0178\u00e6\u02dc\u00af\u00e5\u2026\u00a8\u00e7\ufffd\u0192\u00e9\u00a1\u00b6\u00e7\u00ba\u00a7IT\u00e5\u203a\u00a2\u00e9\u02dc\u0178\u00e8\ufffd\u201d\u00e5\ufffd\u02c6\u00e6\u2030\u201c\u00e9\u20ac\u00a0\u00e7\u0161\u201e\u00ef\u00bc\u015220\u00e5\u02c6\u2020\u00e9\u2019\u0178\u00e6\u2030\ufffd\u00e8\u0160\u00b1\u00e4\u00ba\u20201M\u00ef\u00bc\u0152\u00e8\u20ac\u0152\u00e4\u00b8\u201d\u00e6\u2022\u02c6\u00e6\u017e\u0153\u00e5\u2019\u0152\u00e6\u2122\u00ae\u00e9\u20ac\u0161\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e6\u00b2\u00a1\u00e6\u0153\u2030\u00e4\u00bb\u20ac\u00e4\u00b9\u02c6\u00e5\u00b7\u00ae\u00e5\u02c6\u00ab\u00e3\u20ac\u201a\u00e7\u017d\u00b0\u00e5\u0153\u00a8\u00e6\u00b3\u00a8\u00e5\u2020\u0152\u00e8\u00bf\u02dc\u00e9\u20ac\ufffd\u00e5\ufffd\u0152\u00e9\u2021\ufffd\u00e5\u00a5\u00bd\u00e7\u00a4\u00bc\u00ef\u00bc\u0152\u00e4\u00bb\u00a5\u00e5\ufffd\u017d\u00e5\u2021\u00ba\u00e5\u203a\u00bd\u00e7\u2026\u00b2\u00e7\u201d\u00b5\u00e8\u00af\ufffd\u00e7\u00b2\u00a5\u00e7\u00a5\u017e\u00e9\u00a9\u00ac\u00e7\u0161\u201e\u00e9\u0192\u00bd\u00e4\u00b8\ufffd\u00e7\u201d\u00a8\u00e6\u2039\u2026\u00e5\u00bf\u0192\u00e8\u00af\ufffd\u00e8\u00b4\u00b9\u00e5\u2019\u00af\u00e3\u20ac\u201a\u00e5\u00bf\u00ab\u00e4\u00b8\u2039\u00e8\u00bd\u00bd\u00e5\u2019\u0152\u00e6\u02c6\u2018\u00e4\u00b8\u20ac\u00e8\u00b5\u00b7\u00e5\u2026\ufffd\u00e8\u00b4\u00b9\u00e7\u2022\u2026\u00e8\ufffd\u0160\u00e5\ufffd\u00a7\u00e3\u20ac\u201ahttp://a.app.qq.com/o/simple.jsp?pkgname=com.ishuoapp") ;
				// Replaces the controller media so the default image from onCreate is not what
				// gets sent.
				mController.setShareMedia(smsShareContent) ;
				directShare() ;
				break ;
			}
				
			case R.id.buttonBack:{
				// Closes the screen without sharing anything.
				finish() ;
				break ;
			}
			
			case R.id.share:{
				// Opens the SDK's platform picker using the text and media currently held by the
				// controller, which after any direct share is that branch's content rather than
				// the onCreate defaults.
				mController.openShare(this, false) ;
				break ;
			}
			
			default:break ;
		}
	}
	
	
	/**
	 * Assigned in onCreate from R.id.buttonBack; the only behaviour it triggers is finish() in
	 * onClick.
	 */
	private Button buttonBackBtn ;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass call comes first, and the SDK forwarding below runs after it.
		super.onActivityResult(requestCode, resultCode, data);
		// SSO授权回调
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if (ssoHandler != null) {
			// The handler that started the authorization sees its result only through this call.
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Posts the controller's current content straight to mPlatform, without showing the picker, so
	 * callers must set both the media and mPlatform before calling.
	 */
	private void directShare(){
		// The anonymous SnsPostListener gets the SDK's start and completion calls for this post,
		// the latter with the platform and a status code.
		mController.directShare(this, mPlatform, new SocializeListeners.SnsPostListener(){
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int stCode,
					SocializeEntity entity) {
			}
		
		});
	}
}
