// Stand-in of the Umeng share SDK's media type (not served here): what can be set as the media of a share.
package com.umeng.socialize.media;

public interface ShareMedia {
}
