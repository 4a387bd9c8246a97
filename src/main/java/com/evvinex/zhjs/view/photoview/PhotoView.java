package com.evvinex.zhjs.view.photoview;

import android.content.Context;
import android.util.AttributeSet;

/** The zoomable picture of the picture preview: the PhotoView library's view under the name the layouts use. */
public class PhotoView extends uk.co.senab.photoview.PhotoView
{
    /**
     * All three constructors only pass through, so the view can be inflated from layouts.
     */
    public PhotoView(Context context)
    {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
