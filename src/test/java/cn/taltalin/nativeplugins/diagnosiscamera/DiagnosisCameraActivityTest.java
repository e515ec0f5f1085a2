/*
 * Drives the camera screen under Robolectric with the cameras from OpenCameraExample.addCameras:
 * back id 0 with a 90° sensor and front id 1 with a 270° sensor. Each screen is started through
 * OpenCameraExample.startCamera, so its preview surface callbacks have already run. The tests then
 * read the open Camera from the activity's private camera field and check the chosen sizes, focus
 * mode, display orientation, on-screen texts and which quarter of the saved photo is red.
 */
package cn.taltalin.nativeplugins.diagnosiscamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import cn.taltalin.ai.R;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisCameraActivityTest {
    /**
     * contentEquals compares the characters whether getText returns a String or a styled
     * CharSequence; a different label would make the lookup return null.
     */
    private static final Predicate<View> SWITCH = v -> v instanceof TextView && "↻".contentEquals(((TextView) v).getText());

    @Before
    public void addCameras() {
        // Every test needs both cameras registered before a screen tries to open one.
        OpenCameraExample.addCameras();
    }

    private static DiagnosisCameraActivity start(String mode, String tip) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiagnosisCameraActivity.class)
                .putExtra("mode", mode)
                .putExtra("tip", tip);
        // startCamera also fires surfaceCreated and surfaceChanged, so the preview is already
        // running when the screen is returned.
        return OpenCameraExample.startCamera(intent);
    }

    /** Sets what a camera offers, as its driver would, before the screen opens it. */
    private static void offer(int cameraId, String key, String values) {
        // Values use the Camera.Parameters string form, a comma-separated list such as
        // "1000x690,4000x3000"; releasing the camera afterwards leaves the id free for the screen
        // to open.
        Camera camera = Camera.open(cameraId);
        camera.getParameters().set(key, values);
        camera.release();
    }

    private static Camera cameraOf(Activity activity) {
        // Reads the field by name, so renaming the activity's camera field breaks these tests.
        return ReflectionHelpers.getField(activity, "camera");
    }

    private static String sizes(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        // Preview size first, then picture size, for example "640x480 800x600".
        return params.getPreviewSize().width + "x" + params.getPreviewSize().height + " "
                + params.getPictureSize().width + "x" + params.getPictureSize().height;
    }

    /** Every text on the screen, in view order. */
    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // The predicate returns false whenever add succeeds, so find never stops early and visits
        // every view depth-first, collecting each TextView's text on the way.
        OpenCameraExample.find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && !texts.add(((TextView) v).getText().toString()));
        return texts;
    }

    /** The saved photo's size and the quarter that holds the frame's red corner. */
    private static String photo(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap photo = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("path"));
        int w = photo.getWidth();
        int h = photo.getHeight();
        String red = "";
        // Samples the centre of each quarter: for a 600x800 photo the points are (150,200),
        // (450,200), (150,600) and (450,600); a red channel above 128 marks the red quarter, since
        // blue has none.
        for (int y = 1; y < 4; y += 2) {
            for (int x = 1; x < 4; x += 2) {
                if (Color.red(photo.getPixel(w * x / 4, h * y / 4)) > 128) {
                    red += (y == 1 ? "top" : "bottom") + (x == 1 ? " left" : " right");
                }
            }
        }
        return w + "x" + h + " " + red;
    }

    @Test
    public void theScreenShowsItsModeAndRunsAnUnstretchedPreview() {
        // The front camera offers continuous-picture focus, which the screen is expected to
        // choose.
        offer(1, "focus-mode-values", "auto,continuous-picture");
        DiagnosisCameraActivity tongue = start("tongue", null);
        assertEquals(R.style.ZxDiagnosisCameraTheme, (int) shadowOf(tongue).callGetThemeResId());
        // A null tip adds no text, so only the back arrow, the mode's title, its default hint and
        // the switch button appear.
        assertEquals(List.of("‹", "舌诊", "请拍摄舌面", "↻"), texts(tongue));

        Camera camera = cameraOf(tongue);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals("640x480 800x600", sizes(camera));
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
        // Front camera, sensor 270°, screen at rotation 0.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // Once laid out, the 4:3 preview covers the 320x470 screen's full height, so it is 352 wide.
        shadowOf(Looper.getMainLooper()).idle();
        View preview = OpenCameraExample.find(tongue.getWindow().getDecorView(), v -> v instanceof SurfaceView);
        // 470 × 480 / 640 = 352.5, which truncates to 352, so the preview keeps the camera's 4:3
        // shape rather than stretching to the 320-wide screen.
        assertEquals("352x470", preview.getWidth() + "x" + preview.getHeight());

        // With a tip given, the tip is the last text in view order.
        assertEquals(List.of("‹", "面诊", "保持面部在虚线内", "↻", "摘下眼镜"), texts(start("face", "摘下眼镜")));
    }

    @Test
    public void previewAndPictureSizesFollowTheScreenRatio() {
        // The 320x470 screen wants a preview of height / width 0.681.
        String pictures = "1000x690,4000x3000,4000x2250,1880x1280";
        // Preview ratios are height / width: 940x640 gives 0.681, which beats 1600x1200 at 0.75 by
        // more than 0.02; 1000x690 gives 0.690, within 0.02, so the larger size wins; 470x320
        // matches exactly but is smaller than 640x480.
        String[][] cases = {
                {"1600x1200,940x640", "940x640 1880x1280"},   // more than 0.02 closer beats larger
                {"1000x690,940x640", "1000x690 1880x1280"},   // within 0.02 the larger wins
                {"470x320,1600x1200", "1600x1200 4000x3000"}, // under 640x480 is skipped
                {"470x320,600x450", "600x450 4000x3000"},     // all under 640x480: the largest
                {"1200x1000", "1200x1000 4000x3000"},         // no picture of the preview's ratio
        };
        // Picture sizes stay the same for every case; only the preview sizes change, and each case
        // opens a fresh screen.
        offer(1, "picture-size-values", pictures);
        for (String[] c : cases) {
            offer(1, "preview-size-values", c[0]);
            // The offered sizes serve as the assertion message, so a failure names the case that
            // broke.
            assertEquals(c[0], c[1], sizes(cameraOf(start("face", null))));
        }
    }

    @Test
    public void theShutterSavesTheFrontCamerasPhotoTurnedAndMirrored() {
        DiagnosisCameraActivity activity = start("face", null);
        OpenCameraExample.tap(activity, OpenCameraExample.SHUTTER);
        // Finishing right after the tap relies on the camera calling the JPEG callback at once
        // from takePicture.
        assertTrue(activity.isFinishing());
        // The 800x600 frame has its red quarter at top left; turned for the front camera's 270°
        // sensor it moves to bottom left, and mirroring moves it to bottom right.
        assertEquals("600x800 bottom right", photo(activity));
    }

    @Test
    public void switchingReopensTheBackCamera() {
        DiagnosisCameraActivity activity = start("face", null);
        Camera front = cameraOf(activity);
        OpenCameraExample.tap(activity, SWITCH);
        // The front camera is released before the back one opens; id 0 is the back camera.
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(cameraOf(activity)).isPreviewing());

        OpenCameraExample.tap(activity, OpenCameraExample.SHUTTER);
        // The back camera turns the frame by 90° and does not mirror it, so the red top-left
        // quarter ends up top right.
        assertEquals("600x800 top right", photo(activity));
    }
}
