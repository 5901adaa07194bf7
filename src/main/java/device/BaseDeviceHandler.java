package device;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.torrorix.pkekey.ble.KeyBoxLink;

import config.ConnectionConfig;

/**
 * The screen's handler of key-box messages: 201 (arg1 the connection status) and 210 (the request
 * under "_byteArray", the reply under "_byteTag"). Subclasses add their cases after calling super.
 */
public class BaseDeviceHandler extends Handler {
    protected final Activity activity;
    protected final ConnectionConfig connectionConfig;
    protected DeviceCallback deviceListener;
    protected Dialog loadingDialog;
    protected KeyBoxLink deviceService;

    public BaseDeviceHandler(Activity activity, ConnectionConfig connectionConfig, DeviceCallback deviceListener) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.connectionConfig = connectionConfig;
        this.deviceListener = deviceListener;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        // The waiting dialog closes with the reply, or once the box is gone and no reply comes.
        boolean done = msg.what == KeyBoxLink.MSG_RESPONSE
                || msg.what == KeyBoxLink.MSG_CONNECTION && msg.arg1 == KeyBoxLink.STATE_DISCONNECTED;
        if (done && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }

    public void setLoadingDialog(Dialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    public void setDeviceService(KeyBoxLink deviceService) {
        this.deviceService = deviceService;
    }

    public void setDeviceListener(DeviceCallback deviceListener) {
        this.deviceListener = deviceListener;
    }
}
