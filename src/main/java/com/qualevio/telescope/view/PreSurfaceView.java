/*
 * Runs a camera preview inside a SurfaceView through the old android.hardware.Camera API. The
 * camera opens when the surface is created and is released when the surface is destroyed. Each
 * open picks a preview size, attaches the holder, installs the frame callback and starts preview
 * with one autofocus pass. Preview frames, mirrored when the camera id is 1, go to a PreCallback
 * listener along with their size. Photos take one of two paths: ka() saves a JPEG to the gallery
 * and leaves the image frozen until a later call reopens the camera, while savePicture() writes a
 * temporary JPEG and hands its path to an OCR callback. The camera id, the size mode, haveKa and
 * toSet form shared state that every reopen reads again.
 */
package com.qualevio.telescope.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.minterface.RealOcrCallback;
import com.qualevio.telescope.util.FileUtil;
import com.qualevio.telescope.util.UiUtil;
import com.qualevio.telescope.util.YUVUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 相机预览
 *
 */
public class PreSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Registered with this view in common(); CameraOpen passes it to setPreviewDisplay, so the
     * camera can only draw once the surface exists.
     */
    public SurfaceHolder holder = null;
    private Context context;
    private Camera mCamera;
    /**
     * Passed to Camera.open; change() switches it between 0 and 1, and the value 1 also makes each
     * preview frame be mirrored in place.
     */
    private int cameraId = 0;
    /**
     * Defaults to 1280x720, but find() overwrites both sizes on every open or mode switch, so the
     * setters below only hold until the next findSupportSize call.
     */
    private int previewWidth = 1280;
    private int previewHeight = 720;
    /**
     * switchCameraType cycles 0, 1, 2; find() only tests for 0, so modes 1 and 2 both use the
     * square-or-last rule in getSimpleSize.
     */
    private int cameraType = 0;//0:找比例  1：找小值
    /**
     * Created lazily on the first shutter and released in surfaceDestroyed, so a new one is built
     * after the surface comes back.
     */
    ToneGenerator tone;
    //拍照完成，不再拍，再拍切换回实时
    boolean haveKa = false;
    /**
     * Only the two-argument constructor sets this; views inflated from XML keep it null, and then
     * frames, refreshZoom and refreshView are all dropped.
     */
    private PreCallback preCallback;

    public PreSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        common(context);
    }

    public PreSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        common(context);
    }

    public PreSurfaceView(Context context, PreCallback preCallback) {
        super(context);
        this.preCallback = preCallback;
        common(context);
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    //可以预览多分辨率  拉伸的可能性也在降低
    public int switchCameraType() {
        // Wraps 2 back to 0. With no open camera only the mode changes, and the next CameraOpen
        // applies it.
        cameraType++;
        if (cameraType == 3) {
            cameraType = 0;
        }
        if (mCamera == null) {
            return cameraType;
        }
        // Preview is stopped before the preview size changes and restarted afterwards, followed by
        // a new focus pass.
        mCamera.stopPreview();
        findSupportSize();
        mCamera.startPreview();
        mCamera.autoFocus(new AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                Log.i("xcf", "---------onAutoFocus--------success:" + success);
            }
        });
        return cameraType;
    }

    /**
     * Runs one autofocus pass; the result is only logged and changes no state.
     */
    public void setAutoFocus() {
        if (mCamera != null) {
            mCamera.autoFocus(new AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    Log.i("xcf", "---------onAutoFocus--------success:" + success);
                }
            });
        }
    }

    private void common(Context context) {
        this.context = context;
        holder = getHolder();
        // Registering this view makes surfaceCreated and surfaceDestroyed drive the camera's open
        // and release.
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CameraOpen();
        if (preCallback != null) {
            // The listener is told to refresh zoom only after CameraOpen, because getMaxZoom and
            // getZoom return 0 while no camera is open.
            preCallback.refreshZoom();
        }
        Log.i("xcf", "-----------surfaceCreated------------");
    }

    /**
     * Surface size changes are ignored; the preview size is chosen only on open or on a mode
     * switch.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released first; the tone generator is freed here and rebuilt on the next
        // shutter.
        closeCamera();
        if (tone != null) {
            tone.release();
            tone = null;
        }
        Log.i("xcf", "-----------surfaceDestroyed------------");
    }

    public int getCameraId() {
        return cameraId;
    }

    //切换前后摄像头
    public void change() {
        // Any id other than 1 becomes 1. The reopen then recomputes the preview size for the new
        // camera.
        cameraId = cameraId == 1 ? 0 : 1;
        closeCamera();
        CameraOpen();
    }

    // 拍照
    public boolean ka() {
        // Acts as a toggle. The first call requests a picture and sets haveKa, so the captured
        // frame stays on screen and true is returned. The next call reopens the camera for live
        // preview and returns false. If takePicture throws, the camera is reopened and haveKa
        // stays false. With no camera open, the current flag is returned unchanged.
        if (mCamera != null) {
            if (!haveKa) {
                try {
                    mCamera.takePicture(shutterCallback, null, jpegCallback);
                    haveKa = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    closeCamera();
                    CameraOpen();
                }
            } else {
                closeCamera();
                CameraOpen();
                haveKa = false;
            }
        }
        return haveKa;
    }

    public void reStartCamera() {
        // Reopens only while a captured frame is being held, so calling it during live preview
        // does nothing.
        if (haveKa) {
            closeCamera();
            CameraOpen();
            haveKa = false;
        }
    }

    //手电筒 开-true,关-false
    public boolean optFlashLight() {
        // Switches between torch and off based on the current flash mode. The result reports the
        // mode that was requested, even if setParameters throws.
        boolean isTorch = false;
        if (mCamera != null) {
            Parameters parameters = mCamera.getParameters();
            if (Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) {
                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
            } else {
                parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                isTorch = true;
            }
            try {
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isTorch;
    }

    public void CameraOpen() {
        // The order matters: size first, then display, then the frame callback (restored from
        // toSet), then startPreview. If only getParameters fails, the camera stays open with no
        // preview. Any other exception releases it and shows a toast.
        try {
            Log.i("xcf", "-----------cameraId:" + cameraId);
            mCamera = Camera.open(cameraId);//用来打开指定id摄像头,
            Parameters parameters = null;
            try {
                parameters = mCamera.getParameters();
            } catch (Exception e) {
                Toast.makeText(context, R.string.create_camera_failed6, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            if (parameters != null) {
                //前后摄像头 、分辨率  通用性处理
                findSupportSize();
                mCamera.setPreviewDisplay(holder);// 设置预览容器
                setPreviewCallback(toSet);
                mCamera.startPreview();// 开始预览
                mCamera.autoFocus(new AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Log.i("xcf", "---------onAutoFocus--------success:" + success);
                    }
                });
            }
        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            Toast.makeText(context, R.string.create_camera_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void findSupportSize() {
        // Needs mCamera to be non-null. find() writes the chosen size into the fields, and those
        // fields are then applied to the camera.
        Parameters parameters = mCamera.getParameters();
        if (parameters != null) {
            find(parameters);
            parameters.setPreviewSize(previewWidth, previewHeight);
            mCamera.setParameters(parameters);
        }
    }

    private void find(Parameters parameters) {
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        // When UiUtil.isListNull reports the list as empty, previewWidth and previewHeight keep
        // their earlier values.
        if (!UiUtil.isListNull(list)) {
            if (cameraType == 0) {
                getSimpleRateSize(parameters);
            } else {
                getSimpleSize(parameters);
            }
        }
    }

    /**
     * Logs every supported size, then takes the first entry as listed by the driver.
     */
    private void getMaxSize(Parameters parameters) {
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        for (int j = 0; j < list.size(); j++) {
            Log.i("xcf", "----------width:" + list.get(j).width + ",height:" + list.get(j).height);
        }
        this.previewWidth = list.get(0).width;
        this.previewHeight = list.get(0).height;
    }

    private void getSimpleRateSize(Parameters parameters) {
        // Target ratio is screen height over width. For example, with height 1920 and width 1080
        // the rate is 1.778, so 1280x720 (1.778) beats 640x480 (1.333).
        float rate = 1.0f * Myapp.getmSHeight() / Myapp.getmSWidth();
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        //选的分辨率一定有左右拉伸，camera输出的宽高比
        float tempRate = 100f;
        // These defaults only survive with an empty list, which find() already screens out.
        int tempW = 1280;
        int tempH = 720;
        for (int i = 0; i < list.size(); i++) {
            // The first entry always seeds the choice, even at width 500 or less. Later entries
            // replace it only if they are wider than 500 and strictly closer in ratio, so ties
            // keep the earlier size.
            if (i == 0) {
                tempRate = 1.0f * list.get(i).width / list.get(i).height;
                tempW = list.get(i).width;
                tempH = list.get(i).height;
            } else {
                float tr = 1.0f * list.get(i).width / list.get(i).height;
                if (list.get(i).width > 500 && Math.abs(tr - rate) < Math.abs(tempRate - rate)) {
                    tempRate = tr;
                    tempW = list.get(i).width;
                    tempH = list.get(i).height;
                }
            }
        }
        Log.i("xcf", "------------->rate:" + rate + ",tempRate:" + tempRate + ",tempW:" + tempW + ",tempH:" + tempH);
        this.previewWidth = tempW;
        this.previewHeight = tempH;
    }

    //不考虑比例，1:1尽可能清晰的宽高
    private void getSimpleSize(Parameters parameters) {
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        int i = 0;
        // Takes the first square size in list order; if none is square, the last entry is used.
        // For example, [1920x1080, 720x720, 640x480] gives 720x720, and without the square size it
        // gives 640x480.
        for (; i < list.size(); i++) {
            if (list.get(i).width == list.get(i).height) {
                this.previewWidth = list.get(i).width;
                this.previewHeight = list.get(i).height;
                break;
            }
        }
        if (i == list.size()) {
            this.previewWidth = list.get(list.size() - 1).width;
            this.previewHeight = list.get(list.size() - 1).height;
        }
    }

    /**
     * Remembered so that CameraOpen reinstalls the same choice after every reopen.
     */
    boolean toSet = true;

    public void setPreviewCallback(boolean toSet) {
        this.toSet = toSet;
        if (mCamera != null) {
            if (toSet) {
                mCamera.setPreviewCallback(new PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        if (preCallback != null) {
                            Parameters parameters = null;
                            try {
                                parameters = mCamera.getParameters();
                            } catch (Exception e) {
                                Toast.makeText(context, R.string.create_camera_failed5, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            if (parameters != null) {
                                Camera.Size previewSize = parameters.getPreviewSize();
                                if (cameraId == 1) {
                                    YUVUtil.mirrorNV21(data, previewSize.width, previewSize.height);
                                }
                                preCallback.onPreviewFrame(data, previewSize.width, previewSize.height);
                            }
                        }
                    }
                });
            } else {
                // Clearing the callback stops frame delivery but keeps the preview running.
                mCamera.setPreviewCallback(null);
            }
        }
    }

    /**
     * Converts an NV21 frame to a full-quality JPEG, decodes it to an ARGB_8888 bitmap and passes
     * it to refreshView.
     */
    private void tranBitmap(byte[] data) {
        Parameters parameters = null;
        try {
            parameters = mCamera.getParameters();
        } catch (Exception e) {
            Toast.makeText(context, R.string.create_camera_failed5, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        if (parameters != null) {
            Camera.Size previewSize = parameters.getPreviewSize();
            YuvImage yuvimage = new YuvImage(
                    data,
                    ImageFormat.NV21,
                    previewSize.width,  //宽
                    previewSize.height, //高
                    null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            yuvimage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, baos);// 100--JPG图片的质量[0-100],100最高
            byte[] rawImage = baos.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    /* 生成Bitmap */
            Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
            //显示
            if (preCallback != null) {
                preCallback.refreshView(bitmap);
            }
        }
    }

    /**
     * 拍照快门
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // The tone generator is created on the first shutter and reused until the surface is
            // destroyed.
            if (tone == null) {
                //发出提示用户的声音
                tone = new ToneGenerator(
                        AudioManager.STREAM_MUSIC,
                        ToneGenerator.MAX_VOLUME);
            }
            // A beep plays on every shutter, reusing the same generator.
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2);
        }
    };

    /**
     * 处理拍摄的照片
     */
    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Camera.Parameters ps = camera.getParameters();
            // Only pictures whose parameters report the JPEG format are saved and published.
            if (ps.getPictureFormat() == PixelFormat.JPEG) {
                String path = UiUtil.saveBitmap(data);
                //把文件插入到系统图库
                String name = path.substring(path.lastIndexOf("/"));
                try {
                    MediaStore.Images.Media.insertImage(context.getContentResolver(), path, name, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                //发送广播通知图片的位置
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(path));
                intent.setData(uri);
                context.sendBroadcast(intent);
            }
        }
    };

    private void closeCamera() {
        // The frame callback is cleared before stopPreview and release, so no frame arrives for a
        // released camera.
        if (mCamera != null) {
            /**停止预览并且释放硬件 */
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Receives NV21 frames with their size, decoded bitmaps, and a request to reread the zoom
     * range after opening.
     */
    public interface PreCallback {
        void onPreviewFrame(byte[] data, int width, int height);

        void refreshView(Bitmap bitmap);

        void refreshZoom();
    }

    //获取最大变焦
    public int getMaxZoom() {
        // Returns 0 when no camera is open or its parameters cannot be read.
        int i = 0;
        if (mCamera != null) {
            try {
                i = mCamera.getParameters().getMaxZoom();
            } catch (Exception e) {
                Toast.makeText(context, R.string.create_camera_failed5, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        return i;
    }

    //获取zoom
    public int getZoom() {
        int i = 0;
        if (mCamera != null) {
            try {
                i = mCamera.getParameters().getZoom();
            } catch (Exception e) {
                Toast.makeText(context, R.string.create_camera_failed5, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        return i;
    }

    //设置变焦 success为0  camera异常1   camera变焦不支持2  camera变焦异常 3
    public int setZoom(int zoomValue) {
        // Returns 1 with no camera. It returns 2 when the parameters are unreadable, zoom is
        // unsupported or the maximum is 0. It returns 0 when the value is applied as given. It
        // returns 3 when the value exceeds the maximum (clamped and applied) or applying it
        // throws; for example, with a maximum of 30 a request of 45 sets 30 and returns 3.
        // Negative values are passed through.
        int i = 2;
        if (mCamera != null) {
            Parameters params = null;
            try {
                params = mCamera.getParameters();
            } catch (Exception e) {
                Toast.makeText(context, R.string.create_camera_failed5, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            if (params != null) {
                if (params.isZoomSupported()) {
                    try {
                        int MAX = params.getMaxZoom();
                        if (MAX == 0) {
                            return i;
                        }
                        if (zoomValue > MAX) {
                            params.setZoom(MAX);
                            mCamera.setParameters(params);
                            return 3;
                        } else {
                            params.setZoom(zoomValue);
                            mCamera.setParameters(params);
                            return 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 3;
                    }
                } else {
                    return 2;
                }
            }
        } else {
            return 1;
        }
        return 2;
    }

    public void savePicture(final RealOcrCallback realOcrCallback) {
        // Requests a picture without a shutter callback and leaves haveKa untouched; the result
        // arrives in MyPictureCallback.
        if (mCamera != null) {
            try {
                mCamera.takePicture(null, null, new MyPictureCallback(realOcrCallback));
            } catch (Exception e) {
                e.printStackTrace();
                closeCamera();
                CameraOpen();
            }
        }
    }


    /**
     * Decodes the JPEG bytes, re-encodes them at quality 100 into a fixed file, then reports the
     * path. After an IOException the callback is not called.
     */
    class MyPictureCallback implements Camera.PictureCallback {
        RealOcrCallback realOcrCallback;

        MyPictureCallback(RealOcrCallback realOcrCallback) {
            this.realOcrCallback = realOcrCallback;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            String folder = UiUtil.getSdPath(Myapp.mContext) + "/telescope/camera/";
            FileUtil.mkDirs(folder);
            // The fixed name means each capture overwrites the previous temp.jpg.
            String imgPath = folder + "temp.jpg";
            File file = new File(imgPath);
            try {
                file.createNewFile();
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                os.close();
                if (realOcrCallback != null) {
                    realOcrCallback.ocrPath(imgPath);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
