package cn.taltalin.nativeplugins.diagnosiscamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisCameraModuleTest {
    private final OpenCameraExample host = new OpenCameraExample();

    @Before
    public void openPage() {
        OpenCameraExample.addCameras();
        host.openPage();
    }

    @Test
    public void openCameraStartsTheScreenWithTheOptionsAndAnswersWithThePhotoPath() {
        shadowOf(host.page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.module.openCamera(JSON.parseObject(
                "{\"mode\":\"tongue\",\"title\":\"舌象\",\"hint\":\"伸出舌头\",\"tip\":\"自然光下拍摄\"}"), host.callback);

        ShadowActivity.IntentForResult started = shadowOf(host.page).getNextStartedActivityForResult();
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
        assertEquals(new File(camera.getCacheDir(), "diagnosis"), photo.getParentFile());
        assertTrue(photo.getName(), photo.getName().matches("tongue_\\d+\\.jpg"));
    }
}
