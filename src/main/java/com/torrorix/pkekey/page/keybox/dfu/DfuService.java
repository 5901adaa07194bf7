package com.torrorix.pkekey.page.keybox.dfu;

import android.app.Activity;

import androidx.annotation.Nullable;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * DFU 前台服务（实际执行升级的服务）
 *
 * - 继承自 Nordic 提供的 DfuBaseService。
 *
 * - getNotificationTarget() 指向通知点击后打开的 DfuNotificationActivity（自定义）。
 *
 * - isDebug() 不开启详细日志。
 *
 */
public class DfuService extends DfuBaseService {

	/**
	 *
	 * 通知点击目标 Activity
	 *
	 */
	@Nullable
	@Override
	public Class<? extends Activity> getNotificationTarget() {
		// DfuBaseService uses this class as the target of the progress notification's tap action.
		return DfuNotificationActivity.class;
	}

	/**
	 * <p>
	 * 是否启用 DFU 内部调试日志
	 * </p>
	 */
	@Override
	public boolean isDebug() {
		return false;
	}
}
