/*
 * Shows a full-screen camera preview under a drawn guide overlay and returns one captured photo to
 * the caller as a JPEG file path. onCreate reads the intent options and builds every view in code;
 * the preview SurfaceView's holder callbacks then drive the camera: surfaceCreated opens and
 * configures it, surfaceChanged restarts the preview, surfaceDestroyed releases it. Configuration
 * picks preview and picture sizes by aspect ratio, then resizes the SurfaceView so it covers the
 * screen without stretching. A shutter tap captures a JPEG, which is rotated, mirrored for the
 * front camera, written under the cache directory and returned with RESULT_OK; backing out or a
 * caught failure finishes with RESULT_CANCELED and a message.
 */
package cn.taltalin.nativeplugins.diagnosiscamera;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 原生中医诊断相机（面诊 / 舌诊），拍照后返回缓存中的 JPEG 路径。
 */
public class DiagnosisCameraActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Intent keys: the first four are optional inputs read in readOptions; EXTRA_RESULT_PATH
     * carries the saved file's absolute path on RESULT_OK, and EXTRA_ERROR carries a message on
     * RESULT_CANCELED.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_HINT = "hint";
    public static final String EXTRA_TIP = "tip";
    public static final String EXTRA_RESULT_PATH = "path";
    public static final String EXTRA_ERROR = "error";

    private FrameLayout rootLayout;
    private SurfaceView previewView;
    /**
     * Null whenever no camera is open; the methods that use it check it first, and releaseCamera
     * sets it back to null.
     */
    private Camera camera;
    /**
     * Passed straight to Camera.open and Camera.getCameraInfo as the camera id; switchCamera
     * toggles it between the BACK and FRONT facing constants.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Defaults that hold only until readOptions overwrites them in onCreate.
     */
    private String mode = "face";
    private String title = "面诊";
    private String hint = "保持面部在虚线内";
    private String tip = "";
    /**
     * Set in takePhoto before takePicture and read there to reject a second tap while a capture is
     * pending.
     */
    private boolean takingPhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readOptions must run first, because buildLayout passes mode to the overlay and reads
        // title, hint and tip.
        readOptions();
        buildLayout();
    }

    /**
     * Missing or empty extras fall back: mode to "face"; title and hint to the face defaults only
     * when mode is exactly "face", and to the other mode's defaults for any other value; tip to
     * empty.
     */
    private void readOptions() {
        Intent intent = getIntent();
        mode = valueOr(intent.getStringExtra(EXTRA_MODE), "face");
        title = valueOr(intent.getStringExtra(EXTRA_TITLE), "face".equals(mode) ? "面诊" : "舌诊");
        hint = valueOr(intent.getStringExtra(EXTRA_HINT), "face".equals(mode) ? "保持面部在虚线内" : "请拍摄舌面");
        tip = valueOr(intent.getStringExtra(EXTRA_TIP), "");
    }

    /**
     * Treats null and the empty string alike, so an empty extra behaves as if it were absent.
     */
    private String valueOr(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }

    private void buildLayout() {
        // Children stack in add order: the preview at the bottom, the overlay above it, and the
        // bars and tip text on top, where they still receive taps.
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        previewView = new SurfaceView(this);
        previewView.getHolder().addCallback(this);
        // Kept in a field so adjustPreviewLayout can later resize and recenter this same view once
        // sizes are known.
        previewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        rootLayout.addView(previewView, previewLayoutParams);

        rootLayout.addView(new OverlayView(this, mode));
        rootLayout.addView(buildTopBar());
        rootLayout.addView(buildBottomBar());
        // The tip view is added only for a non-empty tip, so with no tip extra nothing sits above
        // the bottom bar.
        if (tip.length() > 0) {
            rootLayout.addView(buildTipText());
        }
        setContentView(rootLayout);
    }

    private View buildTopBar() {
        FrameLayout bar = new FrameLayout(this);
        bar.setPadding(dp(12), dp(32), dp(12), 0);

        TextView back = new TextView(this);
        back.setText("‹");
        back.setTextColor(Color.WHITE);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
        back.setGravity(Gravity.CENTER);
        back.setBackgroundColor(0x66000000);
        // Backing out reports RESULT_CANCELED with an error message, the same shape of result as a
        // failure.
        back.setOnClickListener(v -> cancel("已取消拍摄"));
        bar.addView(back, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.START | Gravity.TOP));

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(0xffb9b9bb);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setGravity(Gravity.CENTER);
        // The title spans the full width and is centered in the same 56dp row as the back button,
        // which sits over its left end.
        bar.addView(titleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(56), Gravity.TOP));

        TextView hintView = new TextView(this);
        hintView.setText(hint);
        hintView.setTextColor(0xffe6e0ea);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        hintView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(48),
                Gravity.TOP);
        // 84dp from the top of the bar places the hint row below the 32dp top padding and the 56dp
        // title row.
        hintParams.topMargin = dp(84);
        bar.addView(hintView, hintParams);

        bar.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(160),
                Gravity.TOP));
        return bar;
    }

    private View buildTipText() {
        TextView tipView = new TextView(this);
        tipView.setText(tip);
        tipView.setTextColor(0xffcacacb);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tipView.setGravity(Gravity.CENTER);
        tipView.setPadding(dp(24), 0, dp(24), 0);
        FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(48),
                Gravity.BOTTOM);
        // A 148dp bottom margin keeps the tip just above the 150dp bottom bar.
        tipParams.bottomMargin = dp(148);
        tipView.setLayoutParams(tipParams);
        return tipView;
    }

    private View buildBottomBar() {
        FrameLayout bar = new FrameLayout(this);
        bar.setPadding(0, 0, 0, dp(24));

        CaptureButton shutter = new CaptureButton(this);
        shutter.setOnClickListener(v -> takePhoto());
        bar.addView(shutter, new FrameLayout.LayoutParams(dp(92), dp(92), Gravity.CENTER));

        TextView switchBtn = new TextView(this);
        switchBtn.setText("↻");
        switchBtn.setTextColor(Color.WHITE);
        switchBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        switchBtn.setGravity(Gravity.CENTER);
        switchBtn.setBackgroundColor(0x99222222);
        switchBtn.setOnClickListener(v -> switchCamera());
        // With CENTER gravity the left margin shifts the switch button 180dp to the right of the
        // shutter's center line.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER);
        params.leftMargin = dp(180);
        bar.addView(switchBtn, params);

        bar.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(150),
                Gravity.BOTTOM));
        return bar;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera work starts only once the surface exists, since setPreviewDisplay needs a live
        // holder.
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Called after surfaceCreated and again on every size or format change; the preview is
        // restarted on the current holder.
        restartPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the camera whenever the surface goes away, for example when the activity leaves
        // the screen; surfaceCreated reopens it when the surface returns.
        releaseCamera();
    }

    private void openCamera() {
        // Releasing first lets this serve both the first open and a camera switch without holding
        // two cameras.
        releaseCamera();
        try {
            // Camera.open throws when the camera cannot be connected; the catch turns that, and
            // any failure in the steps below, into an error result that finishes the activity.
            camera = Camera.open(cameraId);
            camera.setPreviewDisplay(previewView.getHolder());
            configureCamera();
            camera.startPreview();
        } catch (Exception e) {
            finishWithError("相机初始化失败: " + e.getMessage());
        }
    }

    private void configureCamera() {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        
        // 1. 获取视图宽高，辅助寻找最优比例
        int viewWidth = rootLayout != null && rootLayout.getWidth() > 0 ? rootLayout.getWidth() : getResources().getDisplayMetrics().widthPixels;
        // On first open the root may not be laid out yet and reports 0, so the display size in
        // pixels stands in for both dimensions.
        int viewHeight = rootLayout != null && rootLayout.getHeight() > 0 ? rootLayout.getHeight() : getResources().getDisplayMetrics().heightPixels;
        
        // 2. 选择预览尺寸（比例最接近，同比例取最大）
        Camera.Size bestPreview = chooseOptimalPreviewSize(params.getSupportedPreviewSizes(), viewWidth, viewHeight);
        // 3. 选择与预览同比例的图片尺寸
        Camera.Size bestPicture = chooseOptimalPictureSize(params.getSupportedPictureSizes(), bestPreview);
        
        // Either size may be null when the camera lists none, leaving the camera's own default;
        // currentPreviewW and currentPreviewH record what adjustPreviewLayout must match.
        if (bestPreview != null) {
            params.setPreviewSize(bestPreview.width, bestPreview.height);
            currentPreviewW = bestPreview.width;
            currentPreviewH = bestPreview.height;
        }
        
        if (bestPicture != null) {
            params.setPictureSize(bestPicture.width, bestPicture.height);
        }
        
        // 4. 开启连续自动对焦
        if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        
        // All choices above are applied in one setParameters call; a value the camera rejects
        // makes it throw, which openCamera's catch reports.
        camera.setParameters(params);
        
        // 5. 按屏幕旋转设置预览方向
        camera.setDisplayOrientation(computeDisplayOrientation());
        
        // 6. 动态调整 SurfaceView 的物理大小以消除拉伸变形
        adjustPreviewLayout();
    }

    /**
     * Computes the rotation for setDisplayOrientation so the preview appears upright for the
     * display's current rotation.
     */
    private int computeDisplayOrientation() {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case android.view.Surface.ROTATION_0: degrees = 0; break;
            case android.view.Surface.ROTATION_90: degrees = 90; break;
            case android.view.Surface.ROTATION_180: degrees = 180; break;
            case android.view.Surface.ROTATION_270: degrees = 270; break;
        }
        int result;
        // For the front camera the sum is inverted to undo the preview's mirroring: sensor 270 at
        // rotation 0 gives (270+0)%360 = 270, then (360-270)%360 = 90. A back camera with sensor
        // 90 at rotation 0 gives (90-0+360)%360 = 90.
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Preview size last applied in configureCamera, in the camera's width and height; 0 until a
     * size was chosen, which makes adjustPreviewLayout return early.
     */
    private int currentPreviewW = 0;
    private int currentPreviewH = 0;
    private FrameLayout.LayoutParams previewLayoutParams;

    /**
     * Scales the SurfaceView so it covers the whole root at the preview's aspect ratio, centered,
     * so the image overflows at two edges instead of being stretched.
     */
    private void adjustPreviewLayout() {
        if (currentPreviewW == 0 || currentPreviewH == 0 || rootLayout == null) return;
        
        int viewWidth = rootLayout.getWidth();
        int viewHeight = rootLayout.getHeight();
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = getResources().getDisplayMetrics().widthPixels;
            viewHeight = getResources().getDisplayMetrics().heightPixels;
        }

        // previewRatio is height over width because sensor sizes are landscape while the layout is
        // portrait, so it is compared with the view's width over height.
        double previewRatio = (double) currentPreviewH / currentPreviewW;
        double viewRatio = (double) viewWidth / viewHeight;
        
        int w, h;
        // Example: a 1920x1080 preview gives 0.5625 and a 1080x2340 view about 0.4615, so height
        // stays 2340 and width becomes 2340*0.5625 = 1316, wider than the view. A 1080x1440 view
        // (0.75) takes the other branch: width 1080, height 1080/0.5625 = 1920.
        if (previewRatio > viewRatio) {
            h = viewHeight;
            w = (int) (h * previewRatio);
        } else {
            w = viewWidth;
            h = (int) (w / previewRatio);
        }
        
        previewLayoutParams.width = w;
        previewLayoutParams.height = h;
        previewLayoutParams.gravity = Gravity.CENTER;
        previewView.setLayoutParams(previewLayoutParams);
    }

    /**
     * Picks the supported preview size whose portrait ratio, height over width, is closest to the
     * view's width over height, preferring more pixels among ratios close to the best so far.
     */
    private Camera.Size chooseOptimalPreviewSize(List<Camera.Size> choices, int viewWidth, int viewHeight) {
        if (choices == null || choices.isEmpty()) return null;
        Camera.Size ret = null;
        double targetRatio = (double) viewWidth / viewHeight;
        double minRatioDiff = Double.MAX_VALUE;
        int maxPixels = 0;
        
        for (Camera.Size size : choices) {
            // Sizes under 640x480 (307200 pixels) are skipped; if every size is skipped, the
            // fallback below picks the largest.
            if (size.width * size.height < 640 * 480) continue;
            double ratio = (double) size.height / size.width; // 竖屏比例
            double ratioDiff = Math.abs(ratio - targetRatio);
            
            // In list order, a size replaces the pick outright only when its ratio is closer by
            // more than 0.02; otherwise, within 0.02 of the best difference, it wins on pixels and
            // its difference becomes the reference. For a 1080x2340 view (0.4615): 1280x720 and
            // 1920x1080 both give 0.5625, difference 0.101, so 1920x1080 wins; 640x480 gives 0.75,
            // difference 0.288, and loses.
            if (ratioDiff + 0.02 < minRatioDiff) {
                minRatioDiff = ratioDiff;
                maxPixels = size.width * size.height;
                ret = size;
            } else if (Math.abs(ratioDiff - minRatioDiff) <= 0.02) {
                int pixels = size.width * size.height;
                if (pixels > maxPixels) {
                    minRatioDiff = ratioDiff;
                    maxPixels = pixels;
                    ret = size;
                }
            }
        }
        if (ret == null) {
            // Reached only when every size was below 640x480; the largest by area is returned.
            ret = choices.get(0);
            for (Camera.Size size : choices) {
                if (size.width * size.height > ret.width * ret.height) ret = size;
            }
        }
        return ret;
    }

    /**
     * Chooses the largest picture size whose width-to-height ratio lies within 0.05 of the
     * preview's, so the photo frames what the preview showed; with no preview size or no match it
     * falls back to the largest size.
     */
    private Camera.Size chooseOptimalPictureSize(List<Camera.Size> choices, Camera.Size preview) {
        if (choices == null || choices.isEmpty()) return null;
        if (preview == null) {
            Camera.Size ret = choices.get(0);
            for (Camera.Size size : choices) {
                if (size.width * size.height > ret.width * ret.height) ret = size;
            }
            return ret;
        }

        double previewRatio = (double) preview.width / preview.height;
        Camera.Size ret = null;
        int maxPixels = 0;

        for (Camera.Size size : choices) {
            double ratio = (double) size.width / size.height;
            // Example: with a 1920x1080 preview (1.778), 4000x2250 (1.778) qualifies while
            // 4032x3024 (1.333) does not.
            if (Math.abs(ratio - previewRatio) <= 0.05) {
                int pixels = size.width * size.height;
                if (pixels > maxPixels) {
                    maxPixels = pixels;
                    ret = size;
                }
            }
        }

        if (ret == null) {
            ret = choices.get(0);
            for (Camera.Size size : choices) {
                if (size.width * size.height > ret.width * ret.height) ret = size;
            }
        }
        return ret;
    }

    /**
     * Stopping can fail when no preview is running, which is ignored; the holder is set again
     * before restarting so the new surface is used.
     */
    private void restartPreview() {
        if (camera == null) return;
        try {
            camera.stopPreview();
        } catch (Exception ignored) {
        }
        try {
            camera.setPreviewDisplay(previewView.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            finishWithError("相机预览失败: " + e.getMessage());
        }
    }

    /**
     * A second tap while a capture is in flight is ignored. The flag is cleared on failure, and
     * when the camera is released, since its photo then never arrives; on success the activity
     * finishes.
     */
    private void takePhoto() {
        // Returns silently with no camera, so a tap before the surface exists or after release
        // does nothing.
        if (camera == null || takingPhoto) return;
        takingPhoto = true;
        try {
            // Only the JPEG callback is given; it arrives on the thread that opened the camera,
            // the main thread here, so savePhoto runs there too.
            camera.takePicture(null, null, (data, sourceCamera) -> savePhoto(data));
        } catch (Exception e) {
            takingPhoto = false;
            finishWithError("拍照失败: " + e.getMessage());
        }
    }

    /**
     * Decodes the JPEG, corrects orientation, writes it to cache/diagnosis as
     * "<mode>_<millis>.jpg" at quality 90 and returns its absolute path with RESULT_OK; any
     * exception, including one from a buffer that fails to decode, ends in an error result
     * instead.
     */
    private void savePhoto(byte[] data) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            
            // 对照片进行修正旋转和镜像
            Bitmap fixedBitmap = rotatePicture(bitmap);
            
            File dir = new File(getCacheDir(), "diagnosis");
            // mkdirs is tried only when the folder is missing; failing to create it aborts the
            // save through the catch below.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("无法创建缓存目录");
            }
            File file = new File(dir, mode + "_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            fixedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            
            // createBitmap can return the source bitmap itself, so the copy is recycled only when
            // it is a separate object, then the decoded original.
            if (fixedBitmap != bitmap) {
                fixedBitmap.recycle();
            }
            bitmap.recycle();

            // The path is the only result; the file stays in the app cache for the caller to read.
            Intent result = new Intent();
            result.putExtra(EXTRA_RESULT_PATH, file.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception e) {
            takingPhoto = false;
            finishWithError("保存照片失败: " + e.getMessage());
        }
    }

    /**
     * Rotates by the sensor's mounting angle and, for the front camera, flips horizontally so the
     * photo matches the mirrored preview.
     */
    private Bitmap rotatePicture(Bitmap bitmap) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        
        matrix.postRotate(info.orientation);
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(-1, 1);
        }
        // filter=true smooths the transform; for 90 or 270 degrees the new bitmap has width and
        // height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Reopening reruns the full configuration, so sizes, orientation and the SurfaceView layout
     * are chosen afresh for the other camera.
     */
    private void switchCamera() {
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        openCamera();
    }

    private void releaseCamera() {
        if (camera == null) return;
        try {
            camera.stopPreview();
        } catch (Exception ignored) {
        }
        // release is the last call on this object; nulling the field makes later camera calls
        // return early.
        camera.release();
        camera = null;
        takingPhoto = false;
    }

    /**
     * Gives the same result as finishWithError; used by the back button.
     */
    private void cancel(String error) {
        Intent data = new Intent();
        data.putExtra(EXTRA_ERROR, error);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Each caught failure ends here, so the caller gets RESULT_CANCELED with a message and the
     * activity closes.
     */
    private void finishWithError(String error) {
        Intent data = new Intent();
        data.putExtra(EXTRA_ERROR, error);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Covers destruction without a prior surfaceDestroyed; if the camera is already released,
        // the null field makes this a no-op.
        releaseCamera();
        super.onDestroy();
    }

    /**
     * Converts dp to whole pixels with rounding: at density 2.75, dp(12) = 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws the shutter as three concentric circles sized from the view width: a white disc of
     * radius 46% of the width, a faint ring at 78% of that radius, and a teal center at 66%.
     */
    private static class CaptureButton extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CaptureButton(Activity activity) {
            super(activity);
            // Turns drawing on so onDraw runs for this plain View.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float radius = getWidth() * 0.46f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getWidth() * 0.018f);
            paint.setColor(0x33000000);
            canvas.drawCircle(cx, cy, radius * 0.78f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff3bd5c7);
            canvas.drawCircle(cx, cy, radius * 0.66f, paint);
        }
    }

    /**
     * 取景遮罩：半透明遮罩中挖出面部 / 舌部轮廓，
     * 叠加三分构图线、五官参考线、呼吸光晕描边和四角标记。
     */
    private static class OverlayView extends View {
        /**
         * ARGB values; the shade is black at about 70% opacity so the preview stays faintly
         * visible outside the cutout.
         */
        private static final int COLOR_SHADE        = 0xb3000000;
        private static final int COLOR_OUTLINE_MAIN = 0xffeafaf6; 
        private static final int COLOR_GRID         = 0x26ffffff;
        private static final int COLOR_LANDMARK     = 0x4dffffff;
        private static final int COLOR_CORNER       = Color.WHITE;

        /**
         * Channels of the teal brand color, combined with a changing alpha for the glow in
         * drawOutline.
         */
        private static final int COLOR_BRAND_R = 0x3b;
        private static final int COLOR_BRAND_G = 0xd5;
        private static final int COLOR_BRAND_B = 0xc7;

        private final String mode;
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint outlineGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint outlineMain = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint landmarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Both dash patterns are built once in the constructor, with on and off lengths in dp.
         */
        private final DashPathEffect outlineDash;
        private final DashPathEffect landmarkDash;

        /**
         * Exists only while attached to a window; breathingProgress holds the last value it
         * delivered, between 0 and 1.
         */
        private ValueAnimator breathingAnimator;
        private float breathingProgress = 0f;

        OverlayView(Activity activity, String mode) {
            super(activity);
            // Lowercased so "Tongue" and "tongue" draw the same outline; null means face.
            this.mode = mode == null ? "face" : mode.toLowerCase(Locale.ROOT);
            setWillNotDraw(false);
            
            setLayerType(View.LAYER_TYPE_HARDWARE, null);

            clearPaint.setStyle(Paint.Style.FILL);
            clearPaint.setColor(Color.TRANSPARENT);
            // CLEAR ignores the color and zeroes every pixel it covers, which cuts the outline
            // shape out of the shade.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            outlineGlow.setStyle(Paint.Style.STROKE);
            outlineGlow.setStrokeCap(Paint.Cap.ROUND);
            outlineGlow.setStrokeJoin(Paint.Join.ROUND);
            
            outlineMain.setStyle(Paint.Style.STROKE);
            outlineMain.setStrokeCap(Paint.Cap.ROUND);
            outlineMain.setStrokeJoin(Paint.Join.ROUND);
            outlineMain.setColor(COLOR_OUTLINE_MAIN);

            cornerPaint.setStyle(Paint.Style.STROKE);
            cornerPaint.setStrokeCap(Paint.Cap.ROUND);
            cornerPaint.setColor(COLOR_CORNER);

            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setColor(COLOR_GRID);

            landmarkPaint.setStyle(Paint.Style.STROKE);
            landmarkPaint.setStrokeCap(Paint.Cap.ROUND);
            landmarkPaint.setColor(COLOR_LANDMARK);

            // 轮廓与参考线的虚线样式
            outlineDash = new DashPathEffect(new float[]{ dp(6), dp(5) }, 0);
            landmarkDash = new DashPathEffect(new float[]{ dp(3), dp(3) }, 0);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // stopBreathing runs first inside startBreathing, so reattaching restarts the
            // animation with at most one animator alive.
            startBreathing();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            stopBreathing();
        }

        private void startBreathing() {
            stopBreathing();
            // Values go 0 to 1 and back to 0 every 2400 ms, forever, eased at both ends; each
            // update repaints the overlay.
            breathingAnimator = ValueAnimator.ofFloat(0f, 1f, 0f);
            breathingAnimator.setDuration(2400);
            breathingAnimator.setRepeatCount(ValueAnimator.INFINITE);
            breathingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            breathingAnimator.addUpdateListener(anim -> {
                breathingProgress = (float) anim.getAnimatedValue();
                invalidate();
            });
            breathingAnimator.start();
        }

        private void stopBreathing() {
            if (breathingAnimator != null) {
                breathingAnimator.cancel();
                breathingAnimator = null;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn before layout gives the view a size.
            if (getWidth() == 0 || getHeight() == 0) return;
            
            RectF frame = computeFrameBounds();
            // Any mode other than "tongue" gets the face outline; one path serves the cutout, the
            // grid clip and the strokes, so they line up exactly.
            Path outlinePath = "tongue".equals(mode) ? buildTonguePath(frame) : buildFacePath(frame);

            // Order matters: shade and cutout first, then grid and landmarks inside the hole, the
            // glowing outline over its edge, and the corner brackets last.
            drawShadeWithCutout(canvas, outlinePath);
            drawCompositionGrid(canvas, frame, outlinePath);
            drawLandmarks(canvas, frame);
            drawOutline(canvas, outlinePath);
            drawCorners(canvas, frame);
        }

        /**
         * The frame is a box centered horizontally with its center at 46% of the height; face uses
         * 78% of the width and 1.25 times that as height, tongue 70% and 1.18. Example: a
         * 1080x2340 face overlay gives 842.4 by 1053 centered at y 1076.4, so top 549.9 and bottom
         * 1602.9.
         */
        private RectF computeFrameBounds() {
            float w = getWidth();
            float h = getHeight();
            boolean tongue = "tongue".equals(mode);
            float ratio = tongue ? 1.18f : 1.25f; 
            float frameW = w * (tongue ? 0.70f : 0.78f);
            float frameH = frameW * ratio;
            float cx = w / 2f;
            float cy = h * 0.46f;
            return new RectF(cx - frameW / 2f, cy - frameH / 2f, cx + frameW / 2f, cy + frameH / 2f);
        }

        /**
         * 面诊取景轮廓：由四段三次贝塞尔曲线组成的脸形。
         */
        private Path buildFacePath(RectF frame) {
            // Control points reach 0.52 of the width from center, so the cheeks bulge slightly
            // past the frame sides; the curves run clockwise from the top center and back,
            // mirrored across the vertical axis.
            Path p = new Path();
            float cx = frame.centerX();
            float cy = frame.centerY();
            float w = frame.width();
            float h = frame.height();

            // 额头顶部
            p.moveTo(cx, frame.top);
            // 右侧脸颊
            p.cubicTo(cx + w * 0.50f, frame.top, cx + w * 0.52f, cy - h * 0.1f, cx + w * 0.50f, cy);
            // 右侧下颌到下巴尖
            p.cubicTo(cx + w * 0.48f, cy + h * 0.2f, cx + w * 0.30f, frame.bottom - h * 0.02f, cx, frame.bottom);
            // 左侧下颌
            p.cubicTo(cx - w * 0.30f, frame.bottom - h * 0.02f, cx - w * 0.48f, cy + h * 0.2f, cx - w * 0.50f, cy);
            // 左侧脸颊回到额头
            p.cubicTo(cx - w * 0.52f, cy - h * 0.1f, cx - w * 0.50f, frame.top, cx, frame.top);
            p.close();
            return p;
        }

        /**
         * Tongue outline: a shallow top arc whose control points sit 2% of the height above the
         * frame, then sides bulging to 0.55 of the width from center before meeting at the bottom
         * center; the figure is mirror-symmetric.
         */
        private Path buildTonguePath(RectF frame) {
            Path p = new Path();
            float cx = frame.centerX();
            float w = frame.width();
            float h = frame.height();

            // The two top corners start 5% of the frame height below its top edge and 40% of the
            // width either side of center.
            float tipY = frame.top + h * 0.05f;
            p.moveTo(cx - w * 0.40f, tipY);
            p.cubicTo(cx - w * 0.28f, frame.top - h * 0.02f,
                    cx + w * 0.28f, frame.top - h * 0.02f,
                    cx + w * 0.40f, tipY);
            p.cubicTo(cx + w * 0.55f, frame.top + h * 0.42f,
                    cx + w * 0.40f, frame.bottom - h * 0.02f,
                    cx, frame.bottom);
            p.cubicTo(cx - w * 0.40f, frame.bottom - h * 0.02f,
                    cx - w * 0.55f, frame.top + h * 0.42f,
                    cx - w * 0.40f, tipY);
            p.close();
            return p;
        }

        private void drawShadeWithCutout(Canvas canvas, Path outline) {
            // saveLayer gives an offscreen layer so CLEAR removes only shade drawn inside it;
            // restoring composites the shade with a transparent hole over the preview.
            int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(COLOR_SHADE);
            canvas.drawPath(outline, clearPaint);
            canvas.restoreToCount(saved);
        }

        private void drawCompositionGrid(Canvas canvas, RectF frame, Path outline) {
            int saved = canvas.save();
            // Clipping to the outline keeps the thirds lines inside the cutout.
            canvas.clipPath(outline);
            gridPaint.setStrokeWidth(dp(0.8f));
            gridPaint.setColor(COLOR_GRID);
            float inW = frame.width();
            float inH = frame.height();
            // Lines fall at one and two thirds of the frame box, not of the outline's own bounds.
            float x1 = frame.left + inW / 3f;
            float x2 = frame.left + inW * 2f / 3f;
            float y1 = frame.top + inH / 3f;
            float y2 = frame.top + inH * 2f / 3f;
            canvas.drawLine(x1, frame.top, x1, frame.bottom, gridPaint);
            canvas.drawLine(x2, frame.top, x2, frame.bottom, gridPaint);
            canvas.drawLine(frame.left, y1, frame.right, y1, gridPaint);
            canvas.drawLine(frame.left, y2, frame.right, y2, gridPaint);
            canvas.restoreToCount(saved);
        }

        /**
         * Face mode draws two eye dashes at 40% of the height, a nose line from 45% to 62% and a
         * mouth line at 72%; tongue mode draws only a center line from 10% below the top to 6%
         * above the bottom.
         */
        private void drawLandmarks(Canvas canvas, RectF frame) {
            landmarkPaint.setStrokeWidth(dp(1.0f));
            landmarkPaint.setColor(COLOR_LANDMARK);
            landmarkPaint.setPathEffect(landmarkDash);
            if ("tongue".equals(mode)) {
                float cx = frame.centerX();
                float h = frame.height();
                canvas.drawLine(cx, frame.top + h * 0.10f, cx, frame.bottom - h * 0.06f, landmarkPaint);
            } else {
                float cx = frame.centerX();
                float w = frame.width();
                float top = frame.top;
                float h = frame.height();
                float eyeY = top + h * 0.40f;
                canvas.drawLine(cx - w * 0.30f, eyeY, cx - w * 0.10f, eyeY, landmarkPaint);
                canvas.drawLine(cx + w * 0.10f, eyeY, cx + w * 0.30f, eyeY, landmarkPaint);
                canvas.drawLine(cx, top + h * 0.45f, cx, top + h * 0.62f, landmarkPaint);
                float mouthY = top + h * 0.72f;
                canvas.drawLine(cx - w * 0.18f, mouthY, cx + w * 0.18f, mouthY, landmarkPaint);
            }
            // The dash effect is removed after use because the paint is reused on every frame.
            landmarkPaint.setPathEffect(null);
        }

        /**
         * Strokes the outline three times: a 7dp glow whose alpha runs from 64 to 160 as
         * breathingProgress goes 0 to 1, a 3.5dp glow from 128 to 192, then a thin 1.5dp dashed
         * main line on top.
         */
        private void drawOutline(Canvas canvas, Path outline) {
            // 外层与内层光晕的透明度随呼吸动画变化
            outlineGlow.setColor(Color.argb((int) (64 + breathingProgress * 96f), COLOR_BRAND_R, COLOR_BRAND_G, COLOR_BRAND_B));
            outlineGlow.setStrokeWidth(dp(7.0f));
            // The glow strokes are drawn solid, so any effect on this paint is cleared before
            // them.
            outlineGlow.setPathEffect(null);
            canvas.drawPath(outline, outlineGlow);
            
            outlineGlow.setColor(Color.argb((int) (128 + breathingProgress * 64f), COLOR_BRAND_R, COLOR_BRAND_G, COLOR_BRAND_B));
            outlineGlow.setStrokeWidth(dp(3.5f));
            canvas.drawPath(outline, outlineGlow);

            outlineMain.setStrokeWidth(dp(1.5f));
            outlineMain.setColor(COLOR_OUTLINE_MAIN);
            outlineMain.setPathEffect(outlineDash);
            canvas.drawPath(outline, outlineMain);
            // Cleared after drawing so the dash applies only to this stroke.
            outlineMain.setPathEffect(null);
        }

        /**
         * Brackets sit 8dp outside each corner of the frame box, each made of two 26dp strokes
         * meeting at the corner, eight lines in all.
         */
        private void drawCorners(Canvas canvas, RectF frame) {
            float len = dp(26f);
            float off = dp(8f);
            cornerPaint.setStrokeWidth(dp(2.6f));
            cornerPaint.setColor(COLOR_CORNER);
            float l = frame.left - off;
            float t = frame.top - off;
            float r = frame.right + off;
            float b = frame.bottom + off;
            canvas.drawLine(l, t, l + len, t, cornerPaint);
            canvas.drawLine(l, t, l, t + len, cornerPaint);
            canvas.drawLine(r - len, t, r, t, cornerPaint);
            canvas.drawLine(r, t, r, t + len, cornerPaint);
            canvas.drawLine(l, b - len, l, b, cornerPaint);
            canvas.drawLine(l, b, l + len, b, cornerPaint);
            canvas.drawLine(r - len, b, r, b, cornerPaint);
            canvas.drawLine(r, b - len, r, b, cornerPaint);
        }

        /**
         * Unlike the activity's dp, this keeps fractions, so thin strokes such as dp(0.8f) are not
         * rounded to whole pixels.
         */
        private float dp(float value) {
            return value * getResources().getDisplayMetrics().density;
        }
    }
}
