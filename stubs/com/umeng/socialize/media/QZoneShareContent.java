// Stand-in of the Umeng share SDK's QZoneShareContent (not served here): content of a share to QZone.
package com.umeng.socialize.media;

public class QZoneShareContent extends ShareContent {
}
