// Stand-in for the old WeChat SDK (com.tencent.mm.sdk): the common type of the requests that IWXAPI.sendReq takes.
package com.tencent.mm.sdk.modelmsg;

public abstract class BaseReq {
}
