package cn.taltalin.nativeplugins.diagnosiscamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The start: does the uni-app host's part for one openCamera call, with Robolectric as Android.
 * Run by name: mvn -q test -Dtest=OpenCameraExample -Doptions='{"mode":"tongue","tip":"请伸出舌头"}'
 */
@RunWith(RobolectricTestRunner.class)
public class OpenCameraExample {
    static final Predicate<View> SHUTTER = v -> v.getClass().getSimpleName().equals("CaptureButton");

    final List<JSONObject> answers = new ArrayList<>();
    /** What the page gets back: printed, and kept in answers. */
    final UniJSCallback callback = data -> {
        System.out.println(data);
        answers.add((JSONObject) data);
    };
    Activity page;
    DiagnosisCameraModule module;

    @Test
    public void openCamera() {
        addCameras();
        openPage();
        module.openCamera(JSON.parseObject(System.getProperty("options", "{}")), callback);
        allowCamera();
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        DiagnosisCameraActivity camera = startCamera(started.intent);
        tap(camera, SHUTTER);
        returnResult(started.requestCode, camera);

        String path = answers.get(0).getString("path");
        BitmapFactory.Options photo = new BitmapFactory.Options();
        photo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, photo);
        System.out.println(photo.outWidth + "x" + photo.outHeight + ", " + new File(path).length() + " bytes");
    }

    /** The phone's two cameras: back id 0 with sensor 90°, front id 1 with sensor 270°. */
    static void addCameras() {
        int[][] cameras = {{Camera.CameraInfo.CAMERA_FACING_BACK, 90}, {Camera.CameraInfo.CAMERA_FACING_FRONT, 270}};
        for (int id = 0; id < cameras.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = cameras[id][0];
            info.orientation = cameras[id][1];
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** The page and the module that the host makes for it. */
    void openPage() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new DiagnosisCameraModule();
        module.mUniSDKInstance = new UniSDKInstance(page);
    }

    /** Answers a CAMERA request as a user who allows it, and forwards the answer to the module. */
    void allowCamera() {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Starts the camera screen and creates its preview surface, as the window system would. */
    static DiagnosisCameraActivity startCamera(Intent intent) {
        DiagnosisCameraActivity camera = Robolectric.buildActivity(DiagnosisCameraActivity.class, intent).setup().get();
        SurfaceView preview = (SurfaceView) find(camera.getWindow().getDecorView(), v -> v instanceof SurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        }
        return camera;
    }

    /** Forwards the camera screen's result to the module, as the page activity would. */
    void returnResult(int requestCode, Activity camera) {
        module.onActivityResult(requestCode, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    static void tap(Activity activity, Predicate<View> which) {
        find(activity.getWindow().getDecorView(), which).performClick();
    }

    static View find(View view, Predicate<View> which) {
        if (which.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), which);
                if (found != null) return found;
            }
        }
        return null;
    }
}
