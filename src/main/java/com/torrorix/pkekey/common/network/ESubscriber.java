package com.torrorix.pkekey.common.network;

import android.content.Context;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.common.network.bean.BaseResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Passes the server's reply on as it is: a success to onSuccess, a failure code to
 * onFailed(ApiException), a call that did not reach the server to onFailed(String).
 */
public abstract class ESubscriber<T> implements Observer<T> {
    private final Context context;

    public ESubscriber(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(T t);

    public abstract void onFailed(String msg);

    public abstract void onFailed(ApiException e);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        if (t instanceof BaseResponse && !((BaseResponse<?>) t).isSuccess()) {
            BaseResponse<?> response = (BaseResponse<?>) t;
            onFailed(new ApiException(response.getCode(), response.getMessage()));
        } else {
            onSuccess(t);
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
