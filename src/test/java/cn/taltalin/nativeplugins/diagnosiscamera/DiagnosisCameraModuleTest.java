/*
 * Tests the module's side of openCamera, with OpenCameraExample acting as host: a plain activity
 * serves as the page, and every answer is collected in host.answers. The tests follow openCamera
 * through the CAMERA permission request, the started camera screen and the result forwarded to
 * onActivityResult. Each JSON answer is checked for success, message and path, covering a granted
 * or refused permission, a context that cannot start an activity, a cancel, a failed save and
 * results for the wrong request.
 */
package cn.taltalin.nativeplugins.diagnosiscamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.function.Predicate;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisCameraModuleTest {
    /**
     * Finds the screen's back button by its exact text.
     */
    private static final Predicate<View> BACK = v -> v instanceof TextView && "‹".contentEquals(((TextView) v).getText());

    /**
     * JUnit makes a new test instance per test, so each test gets its own host and an empty
     * answers list.
     */
    private final OpenCameraExample host = new OpenCameraExample();

    @Before
    public void openPage() {
        OpenCameraExample.addCameras();
        host.openPage();
    }

    /** openCamera with CAMERA granted; returns what the page was asked to start. */
    private ShadowActivity.IntentForResult open(String options) {
        // Granting CAMERA beforehand lets openCamera go straight to the camera screen without
        // asking.
        shadowOf(host.page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.module.openCamera(JSON.parseObject(options), host.callback);
        // Robolectric removes the returned entry from the queue of started activities, so a later
        // call sees only what is started afterwards.
        return shadowOf(host.page).getNextStartedActivityForResult();
    }

    private void assertFailure(String message, JSONObject answer) {
        // getBoolean returns null for a missing key, so an answer without a success field fails
        // this check.
        assertEquals(Boolean.FALSE, answer.getBoolean("success"));
        assertEquals(message, answer.getString("message"));
    }

    private JSONObject lastAnswer() {
        return host.answers.get(host.answers.size() - 1);
    }

    @Test
    public void openCameraStartsTheScreenWithTheOptionsAndAnswersWithThePhotoPath() {
        ShadowActivity.IntentForResult started =
                open("{\"mode\":\"tongue\",\"title\":\"舌象\",\"hint\":\"伸出舌头\",\"tip\":\"自然光下拍摄\"}");
        Intent intent = started.intent;
        assertEquals(DiagnosisCameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("tongue", intent.getStringExtra("mode"));
        assertEquals("舌象", intent.getStringExtra("title"));
        assertEquals("伸出舌头", intent.getStringExtra("hint"));
        assertEquals("自然光下拍摄", intent.getStringExtra("tip"));

        DiagnosisCameraActivity camera = OpenCameraExample.startCamera(intent);
        OpenCameraExample.tap(camera, OpenCameraExample.SHUTTER);
        host.returnResult(started.requestCode, camera);

        JSONObject answer = host.answers.get(0);
        assertEquals(Boolean.TRUE, answer.getBoolean("success"));
        File photo = new File(answer.getString("path"));
        assertTrue(photo.isFile());
        // The photo is expected in the app's cache directory under diagnosis, named after the mode
        // followed by digits.
        assertEquals(new File(camera.getCacheDir(), "diagnosis"), photo.getParentFile());
        assertTrue(photo.getName(), photo.getName().matches("tongue_\\d+\\.jpg"));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        jpeg.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), jpeg);
        // inJustDecodeBounds reads only the header, which is enough to confirm the file is a JPEG.
        assertEquals("image/jpeg", jpeg.outMimeType);
    }

    @Test
    public void cameraPermissionIsRequestedAndItsAnswerOpensTheCameraOrFails() {
        JSONObject options = JSON.parseObject("{\"mode\":\"face\",\"tip\":\"摘下眼镜\"}");
        host.module.openCamera(options, host.callback);
        ShadowActivity.PermissionsRequest request = shadowOf(host.page).getLastRequestedPermission();
        // The module uses this request code for the permission request, and the same number must
        // come back in onRequestPermissionsResult.
        assertEquals(42131, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The last thing started is the system's permission request, not the camera.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(host.page).getNextStartedActivityForResult().intent.getAction());

        // Both a denial and an empty grant array produce the failure answer, and each openCamera
        // call is answered exactly once.
        host.module.onRequestPermissionsResult(42131, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.module.openCamera(options, host.callback);
        host.module.onRequestPermissionsResult(42131, request.requestedPermissions, new int[0]);
        assertEquals(2, host.answers.size());
        for (JSONObject answer : host.answers) {
            assertFailure("未获得相机权限，请在系统设置中允许使用相机", answer);
        }

        host.module.openCamera(options, host.callback);
        // Granting and forwarding the answer makes the module start the screen; answers stays at
        // two because no result has come back yet.
        host.allowCamera();
        Intent started = shadowOf(host.page).getNextStartedActivityForResult().intent;
        assertEquals("face", started.getStringExtra("mode"));
        assertEquals("摘下眼镜", started.getStringExtra("tip"));
        assertEquals(2, host.answers.size());
    }

    @Test
    public void errorsAndCancelsOfTheScreenReachThePage() throws Exception {
        // An instance built on the Application rather than an Activity makes openCamera fail at
        // once with the context message.
        host.module.mUniSDKInstance = new UniSDKInstance(host.page.getApplication());
        host.module.openCamera(new JSONObject(), host.callback);
        assertFailure("当前上下文无法打开相机", lastAnswer());

        host.module.mUniSDKInstance = new UniSDKInstance(host.page);
        ShadowActivity.IntentForResult started = open("{}");
        Activity camera = OpenCameraExample.startCamera(started.intent);
        OpenCameraExample.tap(camera, BACK);
        host.returnResult(started.requestCode, camera);
        assertFailure("已取消拍摄", lastAnswer());

        // A file where cache/diagnosis should be: the screen cannot save the photo.
        assertTrue(new File(host.page.getCacheDir(), "diagnosis").createNewFile());
        // Because cache/diagnosis is now a file, the message is the save-failure prefix followed
        // by the underlying reason.
        started = open("{}");
        camera = OpenCameraExample.startCamera(started.intent);
        OpenCameraExample.tap(camera, OpenCameraExample.SHUTTER);
        host.returnResult(started.requestCode, camera);
        assertEquals(Boolean.FALSE, lastAnswer().getBoolean("success"));
        assertTrue(lastAnswer().getString("message").startsWith("保存照片失败: "));
    }

    @Test
    public void aCameraResultAnswersOnceAndOnlyForItsOwnRequest() {
        int requestCode = open("{}").requestCode;
        // A result for another request code must be ignored and produce no answer.
        host.module.onActivityResult(requestCode + 1, Activity.RESULT_CANCELED, null);
        assertTrue(host.answers.isEmpty());

        host.module.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertFailure("已取消拍摄", lastAnswer());
        // A second result for the same code is ignored, because the callback answers only once.
        host.module.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, host.answers.size());
    }
}
