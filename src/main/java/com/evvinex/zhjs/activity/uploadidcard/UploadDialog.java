/*
 * Shows a plain dialog whose content view is the upload_dialog layout, inflated and set once from
 * the constructor, with no other behaviour.
 */
package com.evvinex.zhjs.activity.uploadidcard;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evvinex.zhjs.R;

public class UploadDialog extends Dialog {

    public UploadDialog(Context context) {
        super(context);
        setMsgDialog();
    }

    /**
     * 方法描述：对话框UI设置
     */
    private void setMsgDialog() {

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.upload_dialog, null);

        super.setContentView(contentView);
    }

}
