/*
 * Opens a native camera activity from a uni-app JS call and reports the captured file path, or an
 * error message, through the JS callback. openCamera stores the callback and options, then either
 * asks for camera permission or starts the activity. onRequestPermissionsResult resumes the launch
 * once permission is granted, and onActivityResult builds the reply and clears the stored state.
 * Only one request is tracked, so a second openCamera before the first finishes overwrites the
 * earlier callback.
 */
package cn.taltalin.nativeplugins.diagnosiscamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class DiagnosisCameraModule extends UniModule {
    /**
     * Request codes separate this module's camera launch and permission prompt from other results
     * routed here; both handlers return early on any other code.
     */
    private static final int REQUEST_CAMERA = 42130;
    private static final int REQUEST_PERMISSION = 42131;

    private UniJSCallback pendingCallback;
    private JSONObject pendingOptions;

    @UniJSMethod(uiThread = true)
    public void openCamera(JSONObject options, UniJSCallback callback) {
        // Starting an activity for result and requesting permissions need an Activity, so other
        // contexts fail at once without storing the callback.
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            invokeError(callback, "当前上下文无法打开相机");
            return;
        }

        Activity activity = (Activity) mUniSDKInstance.getContext();
        pendingCallback = callback;
        // A null options object becomes an empty one so later getString calls see absent keys
        // instead of a null object.
        pendingOptions = options == null ? new JSONObject() : options;

        // Without permission the launch is deferred to onRequestPermissionsResult, which reuses
        // pendingOptions.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION);
            return;
        }

        startCameraActivity(activity, pendingOptions);
    }

    private void startCameraActivity(Activity activity, JSONObject options) {
        Intent intent = new Intent(activity, DiagnosisCameraActivity.class);
        // Keys missing from options are passed on as null extras.
        intent.putExtra("mode", options.getString("mode"));
        intent.putExtra("title", options.getString("title"));
        intent.putExtra("hint", options.getString("hint"));
        intent.putExtra("tip", options.getString("tip"));
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }

        // Only the first entry is checked because only CAMERA is requested; an empty result array
        // counts as denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && mUniSDKInstance.getContext() instanceof Activity) {
            startCameraActivity((Activity) mUniSDKInstance.getContext(), pendingOptions);
        } else {
            invokeError(pendingCallback, "未获得相机权限，请在系统设置中允许使用相机");
            clearPending();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }

        // Success needs both RESULT_OK and a result Intent; a null path extra is still returned as
        // is.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String path = data.getStringExtra("path");
            JSONObject ret = new JSONObject();
            ret.put("success", true);
            ret.put("path", path);
            if (pendingCallback != null) {
                pendingCallback.invoke(ret);
            }
        } else {
            // With no Intent or no error extra, the default cancel message is used.
            String message = data == null ? "已取消拍摄" : data.getStringExtra("error");
            invokeError(pendingCallback, message == null ? "已取消拍摄" : message);
        }
        // Clearing after every camera result keeps a later result from reaching an already
        // answered callback.
        clearPending();
    }

    /**
     * Does nothing when no callback is pending, for example after clearPending.
     */
    private void invokeError(UniJSCallback callback, String message) {
        if (callback == null) {
            return;
        }
        JSONObject ret = new JSONObject();
        ret.put("success", false);
        ret.put("message", message);
        callback.invoke(ret);
    }

    private void clearPending() {
        pendingCallback = null;
        pendingOptions = null;
    }
}
