/*
 * Captures how a task ended: result stays "none" unless onSuccess or onFail runs, and both copy
 * the response's fail reason, which tests compare directly or print as an assertion message.
 */
package fr.sollafen.blackmagic;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;

/** Records how a task ended. */
class Outcome implements HSCallBack<HSCallBackResponseBase> {
    String result = "none";
    String reason;

    public void onStart(HSCallBackResponseBase response) {}

    public void onProgress(HSCallBackResponseBase response) {}

    public void onSuccess(HSCallBackResponseBase response) {
        result = "success";
        reason = response.getFailReason();
    }

    public void onFail(HSCallBackResponseBase response) {
        result = "fail";
        reason = response.getFailReason();
    }
}
