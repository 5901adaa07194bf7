package com.torrorix.pkekey.common.network;

import android.content.Context;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.common.network.bean.BaseResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Unwraps the server's reply: its data to onSuccess, a failure code to onFailed(ApiException), a
 * call that did not reach the server to onFailed(String).
 */
public abstract class EHttpResultSubscriber<T> implements Observer<BaseResponse<T>> {
    private final Context context;

    public EHttpResultSubscriber(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(T data);

    public abstract void onFailed(String msg);

    public abstract void onFailed(ApiException e);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(BaseResponse<T> response) {
        if (response.isSuccess()) {
            onSuccess(response.getData());
        } else {
            onFailed(new ApiException(response.getCode(), response.getMessage()));
        }
    }

    @Override
    public void onError(Throwable e) {
        onFailed(context.getString(R.string.network_error));
    }

    @Override
    public void onComplete() {
    }
}
