package fr.sollafen.hippsystems;

/**
 * Reports the course of a task: onStart first, onProgress on the way, then onSuccess or onFail.
 */
public interface HSCallBack<T> {
    void onStart(T response);

    void onProgress(T response);

    void onSuccess(T response);

    void onFail(T response);
}
