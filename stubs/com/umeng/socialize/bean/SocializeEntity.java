// Stand-in of the Umeng share SDK's SocializeEntity (not served here): the shared entity a share result may carry; none is made here.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
