/*
 * An overlay View that outlines face rectangles given in camera preview pixels, turning them 90
 * degrees to fit the portrait display and mirroring them for the front camera. CameraSurfaceView
 * supplies the facing and preview size, and each setListFaceRect call stores the list and asks for
 * a redraw.
 */
package com.evvinex.zhjs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * 人脸框画布
 *
 */
public class FaceLineView extends View {

    private Paint paint;
    /**
     * Kept by reference; CameraSurfaceView reuses one list, so its contents can change between
     * frames.
     */
    private List<Rect> listFaceRect;
    private int cameraFacing = 0;
    private int camera_width = 0;
    private int camera_height = 0;


    public FaceLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initData();
    }

    public FaceLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
    }


    public void setCameraFacing (int cameraFacing) {
        this.cameraFacing = cameraFacing;
    }

    /**
     * Applies the same height rule as CameraSurfaceView so the overlay covers the same area as the
     * preview.
     */
    public void setCameraWidthAndHeight (int width, int height) {
        this.camera_width = width;
        this.camera_height = height;
        //再次修改此View的高度
        //修改此View的大小，回调回来后
        if (getWidth() != height) {
            RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) this.getLayoutParams();
            layout_params.height = (int)(getWidth() * ((double)width / (double)height));
            this.setLayoutParams(layout_params);
        }
    }

    public void setListFaceRect (List<Rect> listFaceRect) {
        this.listFaceRect = listFaceRect;
        this.invalidate();
    }

    private void initData () {
        paint = new Paint();

        //设置画笔颜色
        paint.setColor(Color.WHITE);
        //设置画笔粗细  值越大，笔越宽
        paint.setStrokeWidth(2);
        //设置字体大小
        paint.setTextSize(18);
        //设置空心
        paint.setStyle(Paint.Style.STROKE);
        //设置抗锯齿
        paint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (listFaceRect == null || listFaceRect.size() <= 0) {
            return;
        }

        // Preview x becomes display y and preview y is flipped into display x. E.g. with 1920x1080
        // and rect (100,200,300,400), the back camera draws (680,100,880,300); the front camera
        // also flips y, drawing (680,1620,880,1820).
        for (Rect rect : listFaceRect) {
            //判断是否是前置
            if (1 == cameraFacing) {
                //参数：左上角x坐标，左上角y坐标，右下角x坐标，右下角y坐标，Paint对象
                canvas.drawRect(this.camera_height - rect.bottom,
                        this.camera_width - rect.right,
                        this.camera_height - rect.top,
                        this.camera_width - rect.left,
                        paint);
            } else {
                canvas.drawRect(this.camera_height - rect.bottom,
                        rect.left,
                        this.camera_height - rect.top,
                        rect.right,
                        paint);
            }
        }


    }
}
