/*
 * Manages the remote keys of a connected key box: it asks the box for its key slot list, merges
 * that list with the keys stored locally for the same box, shows the result, and lets the user
 * delete keys or put the box into learning mode. Commands go out through sendCommand as type 0x10
 * packets. Replies arrive on KeyManageHandler, pass through onResponse and are dispatched by
 * handleKeyResponse on their first data byte. While busy is true the page keeps polling the box
 * with query-mode commands, and each reply rearms a 4-second exit timeout. Deletes confirmed
 * during learning are parked in pendingDelete and pendingKey and run between polls.
 */
package com.torrorix.pkekey.page.keymanage;

import store.BoxKeyStore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.torrorix.pkekey.R;
import com.torrorix.pkekey.base.BaseKeyBoxDeviceActivity;
import com.torrorix.pkekey.ble.KeyBoxLink;
import com.torrorix.pkekey.bean.RemoteKeyBean;
import com.torrorix.pkekey.databinding.ActivityRemoteKeyManageBinding;
import com.torrorix.pkekey.page.adapter.BoxKeyManageAdapter;
import com.torrorix.pkekey.sqlite.litepalsupport.model.BoxKey;

import util.BoxKeyCodec;
import util.ClickGuard;
import util.LogUtil2;
import util.ToastUtil;

import device.BaseDeviceHandler;
import device.DeviceCallback;

import dialog.DialogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import packet.CommandPacket;
import packet.ResponsePacket;

import config.ConnectionConfig;

import util.HexUtil;

/**
 * 遥控钥匙管理界面
 */
public class RemoteKeyManageActivity extends BaseKeyBoxDeviceActivity implements View.OnClickListener {

	public ActivityRemoteKeyManageBinding binding;

	public AnimationDrawable animationDrawable;

	/**
	 * busy is true from the learn button press until a reply, a disconnect or a back press ends
	 * learning mode; the delete dialog and most reply branches behave differently while it is set.
	 */
	public boolean busy,  enabled = true;

	public int state = 0;

	public BoxKeyStore keyStore;

	public List<RemoteKeyBean> remoteKeys;

	public BoxKeyManageAdapter keyAdapter;

	/**
	 * Set when a delete is confirmed during learning mode. The next query-mode reply performs the
	 * delete, and the key-list reply that follows clears the flag and resumes polling.
	 */
	public boolean pendingDelete;

	public RemoteKeyBean pendingKey;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		binding = ActivityRemoteKeyManageBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initViews();
	}

	@Override
	public void initViews() {
		super.initViews();
		binding.titleBar.ivBack.setOnClickListener(this);
		binding.titleBar.tvTitle.setText(getResources().getString(R.string.BoxKeyManage));
		binding.btnLearn.setOnClickListener(this);
		binding.btnMore.setOnClickListener(this);
		initDevice();
		// The handler casts the activity to RemoteKeyManageActivity and holds it weakly;
		// connection and response messages reach this page only through it.
		deviceHandler = new KeyManageHandler(this, connectionConfig, this);
		deviceHandler.setLoadingDialog(loadingDialog);
		deviceHandler.setDeviceListener(deviceListener);
		this.keyStore = new BoxKeyStore();
		keyAdapter = new BoxKeyManageAdapter(context);
		keyAdapter.setOnKeyClickListener(new BoxKeyManageAdapter.OnKeyClickListener() {
			@Override
			public void onDeleteClick(RemoteKeyBean key) {
				showDeleteDialog(key);
			}

			@Override
			public void onItemClick(RemoteKeyBean key) {
				// Tapping a row reacts only during learning mode, with a busy notice; otherwise
				// nothing happens.
				if (busy) {
					ToastUtil.show(RemoteKeyManageActivity.this, R.string.CanNotEditWhenBusy);
				}
			}
		});
		binding.rvKeys.setLayoutManager(new LinearLayoutManager(context));
		binding.rvKeys.setAdapter(keyAdapter);
		// The extra button is shown only when the connection config reports the advanced feature
		// as both supported and enabled.
		binding.btnMore.setVisibility(connectionConfig.isAdvancedSupported() && connectionConfig.isAdvancedEnabled() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		if(ClickGuard.isFastClick()) return;

		// Back during learning mode does not finish at once. With busy cleared, the next query
		// reply is answered with an exit command, and its 0x02 reply finishes the page; finishTask
		// finishes it after 2 seconds in any case.
		if (busy) {
			// 编程模式下按返回键时，先清除标志位，延时后退出界面
			busy = false;
			LogUtil2.d("zwm", "修改退出模式响应标志位");
			showLoading();
			deviceHandler.postDelayed(finishTask, 2000);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (animationDrawable != null) {
			animationDrawable.stop();
			animationDrawable = null;
		}
		hideLoading();
		// Drops a pending finishTask so it cannot run after destruction.
		if (deviceHandler != null && finishTask != null) {
			deviceHandler.removeCallbacks(finishTask);
		}
		if (busy) {
			// 页面销毁前确保退出编程模式
			sendExitMode();
		}
		releaseDevice();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 页面重新可见时刷新钥匙列表
		if (!busy) {
			resumeDevice();
			showLoading();
			sendKeyListRequest();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == binding.titleBar.ivBack.getId()) {
			onBackPressed();
		} else if (id == binding.btnLearn.getId()) {
			// 进入编程模式
			if(ClickGuard.isFastClick()) return;
			binding.llLearn.setVisibility(View.INVISIBLE);
			sendEnterMode();
			busy = true;
		} else if (id == binding.btnMore.getId()) {
		}
	}

	/**
	 * All three mode commands use type 0x10 and command 0x13 and differ in the first data byte:
	 * 0x01 (with 0x3C) enters, 0x02 exits, 0x03 queries. handleKeyResponse switches on these same
	 * values at data[2]. Each one does nothing when no device is connected.
	 */
	public final void sendEnterMode() {
		if (!isDeviceConnected()) {
			return;
		}
		CommandPacket packet = new CommandPacket();
		packet.setType((byte) 0x10);
		packet.setCommand((byte) 0x13);
		packet.setData(new byte[]{(byte) 0x01, (byte) 0x3C});
		sendCommand(packet);
	}

	public final void sendExitMode() {
		if (!isDeviceConnected()) {
			return;
		}
		CommandPacket packet = new CommandPacket();
		packet.setType((byte) 0x10);
		packet.setCommand((byte) 0x13);
		packet.setData(new byte[]{(byte) 0x02});
		sendCommand(packet);
	}

	public final void sendQueryMode() {
		if (!isDeviceConnected()) {
			return;
		}
		CommandPacket packet = new CommandPacket();
		packet.setType((byte) 0x10);
		packet.setCommand((byte) 0x13);
		packet.setData(new byte[]{(byte) 0x03});
		sendCommand(packet);
	}

	/**
	 * Sends no data; a reply starting with 0x12 is parsed by parseKeyList.
	 */
	public final void sendKeyListRequest() {
		if (!isDeviceConnected()) {
			return;
		}
		CommandPacket packet = new CommandPacket();
		packet.setType((byte) 0x10);
		packet.setCommand((byte) 0x12);
		sendCommand(packet);
	}

	/**
	 * The payload is five bytes: 0x01, then the first four decoded bytes of the key. It uses the
	 * PKE id when BoxKey.isPKE accepts it and the key id otherwise, but the decode length always
	 * comes from the key id; for example, an 8-character key id gives 4 bytes.
	 */
	public final void sendDeleteKey(BoxKey key) {
		if (!isDeviceConnected()) {
			return;
		}
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		CommandPacket packet = new CommandPacket();
		packet.setType((byte) 0x10);
		packet.setCommand((byte) 0x10);
		byte[] payload = new byte[5];
		payload[0] = 0x01;
		String keyHex = BoxKey.isPKE(key.getPkeId()) ? key.getPkeId() : key.getKeyId();
		byte[] keyValue = BoxKeyCodec.hexToBytes(keyHex, key.getKeyId().length() / 2);
		System.arraycopy(keyValue, 0, payload, 1, 4);
		packet.setData(payload);
		sendCommand(packet);
	}

	public final void showDeleteDialog(RemoteKeyBean key) {
		if (!isDeviceConnected()) {
			showMessage(getString(R.string.need_device_connected));
			return;
		}
		BoxKey boxKey = key.getBoxKey();
		// For example, order 2 with name "Car" gives "钥匙2(Car)", and an empty name gives "钥匙2".
		String name = TextUtils.isEmpty(boxKey.getName()) ? "钥匙" + boxKey.getOrder() : "钥匙" + boxKey.getOrder() + "(" + boxKey.getName() + ")";
		new DialogUtil.Builder(context)
				.setTitle(String.format(getString(R.string.box_delete_key_title), name))
				.setMessage(getString(R.string.box_delete_key_warnning))
				.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Active keys, which the box reported, leave the local store at once and
						// are deleted on the box now or after the next query reply. Inactive keys
						// exist only locally, so only the store entry goes, and that is also
						// deferred during learning mode.
						if (key.isActive()) {
							if (busy) {
								pendingDelete = true;
								pendingKey = key;
								showLoading();
							} else {
								sendDeleteKey(key.getBoxKey());
							}
							keyStore.delete(key.getBoxKey());
							updateEmptyView();
						} else {

							if (busy) {
								pendingDelete = true;
								pendingKey = key;
								showLoading();
							} else {
								keyStore.delete(key.getBoxKey());
								ToastUtil.show(RemoteKeyManageActivity.this, R.string.delete_success);
								sendKeyListRequest();
							}

						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.create()
				.show();
	}

	public final void handleKeyResponse(CommandPacket command, ResponsePacket response) {
		byte[] data = response.getData();
		if (data == null || data.length == 0) {
			return;
		}
		// Each non-empty reply during learning mode pushes the exit timeout 4 seconds ahead, so an
		// exit command goes out only after 4 seconds without any reply.
		if (busy) {
			deviceHandler.removeCallbacks(exitTimeoutTask);
			deviceHandler.postDelayed(exitTimeoutTask, 4000);
		}
		// For 0x10, 0x12 and 0x13 the status is data[1]: 0x00 means success, 0xFA means no
		// permission, 0x0F means unauthorized, and any other value is shown as an error with its
		// two-digit hex code.
		switch (data[0]) {
			case 0x0E:

				LogUtil2.d("zwm", "识别到钥匙信息");

				// Bytes 1 to 4 are a detected key's UID, which highlights the matching row.
				if (data.length >= 5) {
					byte[] uidBytes = new byte[4];
					System.arraycopy(data, 1, uidBytes, 0, 4);
					String hexUid = HexUtil.bytesToHex(uidBytes);
					LogUtil2.d("zwm", "识别到钥匙信息：" + hexUid);
					keyAdapter.markDetectedKey(hexUid);
				}
				break;
			case 0x10:
				if (data.length >= 2) {
					if (data[1] == 0x00) {
						ToastUtil.show(this, R.string.delete_success);
						sendKeyListRequest();
					} else if (data[1] == (byte) 0xFA) {
						showNoPermission();
					}else if(data[1] == (byte) 0x0f){
						showUnauthorizedOperation();
					} else {
						showErrorMessage(getResources().getString(R.string.BoxOps_Error)+"("+String.format("%02X", data[1])+")");
					}
				}
				break;
			case 0x12:
				if (data.length >= 2) {
					if (data[1] == 0x00) {
						parseKeyList(data);
						// The key-list reply that follows a parked delete ends the delete and
						// restarts query polling.
						if (pendingDelete && busy) {
							pendingDelete = false;
							pendingKey = null;
							sendQueryMode();
						}
					} else if (data[1] == (byte) 0xFA) {
						showNoPermission();
					}else if(data[1] == (byte) 0x0f){
						showUnauthorizedOperation();
					} else {
						showErrorMessage(getResources().getString(R.string.BoxOps_Error)+"("+String.format("%02X", data[1])+")");
					}
				}
				break;
			case 0x13:
				if (data.length >= 2) {
					if (data[1] == 0x00) {
						// Layout is [0x13, status, sub-op, count, flag, uid×4]. A reply of status
						// alone is dropped; bytes 3 to 8 are read directly, so a payload cut short
						// after the sub-op throws ArrayIndexOutOfBoundsException.
						if (data.length < 3) return;
						switch (data[2]) {
							case 0x01:
							case 0x03: {
								// Sub-ops 0x01 and 0x03 share this path. data[3] is read as an
								// unsigned count. A positive count during learning sends another
								// query, which keeps the loop going, or runs the parked delete
								// instead. A count of zero ends learning mode on the page and
								// cancels the timeout.
								int keyCount = data[3] & 0xFF;
								if (busy) {
									if (keyCount > 0) {
										// If data[4] is not 0xFF, bytes 5 to 8 are taken as a UID
										// and its row is highlighted.
										if (data[4] != (byte) 0xFF) {
											byte[] uidBytes = new byte[4];
											System.arraycopy(data, 5, uidBytes, 0, 4);
											String hexUid = HexUtil.bytesToHex(uidBytes);
											LogUtil2.d("zwm", "识别到钥匙信息：" + hexUid);
											keyAdapter.markDetectedKey(hexUid);
										}
										// While a delete is parked no new query goes out; polling
										// resumes only with the key-list reply after the delete.
										if (pendingDelete) {
											if (pendingKey != null) {
												if (pendingKey.isActive()) {
													sendDeleteKey(pendingKey.getBoxKey());
												} else {
													keyStore.delete(pendingKey.getBoxKey());
													ToastUtil.show(this, R.string.delete_success);
													sendKeyListRequest();
												}
											} else {
												sendQueryMode();
											}
										} else {
											sendQueryMode();
										}
									} else {
										binding.llLearn.setVisibility(View.VISIBLE);
										busy = false;
										deviceHandler.removeCallbacks(exitTimeoutTask);
									}
								} else {
									// When not learning, the reply is answered with an exit
									// command; this is how a back press during learning reaches
									// the 0x02 reply.
									LogUtil2.d("zwm","发送退出模式响应命令");
									// 恢复工作模式
									sendExitMode();
								}
								break;
							}
							case 0x02:
								LogUtil2.d("zwm","退出模式响应，关闭页面");
								// If busy is already false (after a back press or a disconnect),
								// the page finishes. Otherwise learning ended some other way, for
								// example through the exit timeout, and the page returns to idle.
								if (!busy) {
									finish();
								} else {
									binding.llLearn.setVisibility(View.VISIBLE);
									busy = false;
									deviceHandler.removeCallbacks(exitTimeoutTask);
								}
								break;
						}
					} else if (data[1] == (byte) 0xFA) {
						showNoPermission();
					}else if(data[1] == (byte) 0x0f){
						showUnauthorizedOperation();
					}
					else {
						showErrorMessage(getResources().getString(R.string.BoxOps_Error)+"("+String.format("%02X", data[1])+")");
					}
				}
				break;
			default:
				break;
		}
	}


	/**
	 * 退出的超时定时器
	 * 仍处于编程模式时发送退出模式命令
	 */
	public Runnable exitTimeoutTask = new Runnable() {
		@Override
		public void run() {
			// Checked at run time because a back press or a disconnect may have cleared busy after
			// the task was scheduled.
			if (busy) {
				sendExitMode();
			}
		}
	};

	/**
	 * 返回的定时器
	 */
	public Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	/**
	 * Local keys start inactive. A device key that matches one of them takes its order and marks
	 * it active; a device key with no match is appended as active. For example, local {A,B} and
	 * device {B,C} give A inactive, B active and C active.
	 */
	public final List<RemoteKeyBean> mergeKeyLists(List<BoxKey> localKeys, List<BoxKey> recentKeys) {
		List<RemoteKeyBean> all = new ArrayList<>();
		for (BoxKey k : localKeys) {
			all.add(new RemoteKeyBean(false, k));
		}
		for (BoxKey k : recentKeys) {
			if (!updateExistingKey(k, all)) {
				all.add(new RemoteKeyBean(true, k));
			}
		}
		return all;
	}

	public final boolean updateExistingKey(BoxKey source, List<RemoteKeyBean> target) {
		for (int i = 0; i < target.size(); i++) {
			RemoteKeyBean keyBean = target.get(i);
			// Both the box id and the key id must match, and the first match wins; false tells the
			// caller to append the key.
			if (keyBean.getBoxKey().getBoxId().equals(source.getBoxId())
					&& keyBean.getBoxKey().getKeyId().equals(source.getKeyId())) {
				keyBean.getBoxKey().setOrder(source.getOrder());
				keyBean.setActive(true);
				return true;
			}
		}
		return false;
	}

	public final void syncKeysToDb() {
		// Saves every merged entry, including keys just reported by the box, using the order the
		// box sent.
		for (RemoteKeyBean key : remoteKeys) {
			keyStore.save(key.getBoxKey());
		}
	}

	public final void updateEmptyView() {
		// A null list counts as non-empty and hides the placeholder; the placeholder appears only
		// for a list that exists and has no entries.
		if (remoteKeys == null || remoteKeys.size() != 0) {
			binding.llEmpty.setVisibility(View.GONE);
		} else {
			binding.llEmpty.setVisibility(View.VISIBLE);
			binding.tvEmpty.setText(getString(R.string.box_key_empty));
		}
	}

	public final void parseKeyList(byte[] data) {
		// 解析设备返回的钥匙列表并与数据库中的钥匙合并
		String deviceId = connectionConfig.getDeviceId();
		// The layout is [0x12, status, count, then count records of order plus four UID bytes].
		// For example, a count of 3 needs at least 3 + 15 = 18 bytes; a shorter reply only shows
		// an error and changes nothing.
		int count = data[2] & 0xFF;
		byte[] body = new byte[count * 5];
		if (data.length < body.length + 3) {
			showErrorMessage(getString(R.string.error));
			return;
		}
		System.arraycopy(data, 3, body, 0, body.length);
		List<BoxKey> localKeys = keyStore.findByBoxId(deviceId);
		List<BoxKey> recentKeys = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			int offset = i * 5;
			int order = body[offset] & 0xFF;
			byte[] uidBytes = new byte[4];
			System.arraycopy(body, offset + 1, uidBytes, 0, 4);
			String uid = HexUtil.bytesToHex(uidBytes);
			if ("00000000".equalsIgnoreCase(uid)) {
				continue;
			}

			Log.d("dczk","parseKeys: "+uid);
			recentKeys.add(new BoxKey(order, uid, "", deviceId));
		}
		remoteKeys = mergeKeyLists(localKeys, recentKeys);
		Collections.sort(remoteKeys);
		keyAdapter.setData(remoteKeys);

		syncKeysToDb();
		updateEmptyView();
	}

	public final void onResponse(CommandPacket command, ResponsePacket response) {
		// Only replies to type 0x10 commands are handled here, and each one closes the loading
		// dialog before dispatch.
		if (command.getType() == 0x10) {
			if(loadingDialog != null && loadingDialog.isShowing()){
				loadingDialog.cancel();
			}
			handleKeyResponse(command, response);
		}
	}

	public static class KeyManageHandler extends BaseDeviceHandler {

		public WeakReference<RemoteKeyManageActivity> activityRef;

		public KeyManageHandler(Activity activity, ConnectionConfig connectionConfig, DeviceCallback deviceCallback) {
			super(activity, connectionConfig, deviceCallback);
			// The cast requires a RemoteKeyManageActivity. The weak reference lets a queued
			// message outlive the page, and messages that arrive after the page is collected are
			// dropped.
			activityRef = new WeakReference<>((RemoteKeyManageActivity) activity);
		}

		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);
			RemoteKeyManageActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
				case KeyBoxLink.MSG_CONNECTION: {
					int status = msg.arg1;
					if (status == KeyBoxLink.STATE_DISCONNECTED) {
						// A disconnect ends learning mode on the page and cancels the exit
						// timeout, since sendExitMode sends nothing without a connection.
						activity.busy = false;
						activity.deviceHandler.removeCallbacks(activity.exitTimeoutTask);
						activity.showMessage(activity.getString(R.string.need_device_connected));
					}
					break;
				}
				case KeyBoxLink.MSG_RESPONSE: {
					// The command and response come as serializable extras under "_byteArray" and
					// "_byteTag".
					CommandPacket command = (CommandPacket) msg.getData().getSerializable("_byteArray");
					ResponsePacket response = (ResponsePacket) msg.getData().getSerializable("_byteTag");
					activity.onResponse(command, response);
					break;
				}
				default:
					break;
			}
		}
	}
}
