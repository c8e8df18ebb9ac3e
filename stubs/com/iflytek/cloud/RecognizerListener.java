// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud): the callers only pass it on, so it has no members.
package com.iflytek.cloud;

public interface RecognizerListener {
}
