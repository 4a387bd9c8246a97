/*
 * Robolectric tests for the face list adapters. Rows are built from UserInfo objects, and a row
 * shows a face only when its worker has face bytes. The first test rebinds one view holder to a
 * worker with no face and checks that the earlier worker's face, loaded later, does not land in
 * it. The second test removes a row's item before tapping its clock button and checks that no
 * listener is called.
 */
package com.evvinex.zhjs.adapter;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdapterFaceListClockTest
{
    /**
     * Each test user has the same name and differs only in face bytes; null means no face.
     */
    private static UserInfo user(byte[] face)
    {
        UserInfo user = new UserInfo();
        user.setReal_name("张三");
        user.setFace_file_bytes(face);
        return user;
    }

    /** A row recycled for a worker without face bytes shows no face, also once the earlier worker's face has loaded. */
    @Test
    public void aRecycledRowGetsNoEarlierFace()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap picture = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xffcc9966);
        ByteArrayOutputStream face = new ByteArrayOutputStream();
        // A plain 60×80 colour saved as a JPEG gives real face bytes that can be decoded.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, face);
        AdapterFaceListClock adapter = new AdapterFaceListClock(activity, Arrays.asList(user(face.toByteArray()), user(null)));
        AdapterFaceListClock.MyViewHolder recycled = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        AdapterFaceListClock.MyViewHolder other = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        // The holder is bound to the worker with a face and then rebound to the one without. The
        // load started by the first bind may still finish after that.
        adapter.onBindViewHolder(recycled, 0);
        // A second holder bound to the same face shows when that face's load has finished, so the
        // test has a point to wait for.
        adapter.onBindViewHolder(other, 0);
        adapter.onBindViewHolder(recycled, 1);

        ImageView otherFace = other.itemView.findViewById(R.id.cl_icon);
        Drawable placeholder = otherFace.getDrawable();
        // Once the other row's drawable changes, the face is loaded; the recycled row must then
        // still show a drawable with no bitmap.
        TestSupport.waitFor(() -> otherFace.getDrawable() != placeholder);
        assertNull(((BitmapDrawable) ((ImageView) recycled.itemView.findViewById(R.id.cl_icon)).getDrawable()).getBitmap());
    }

    /** A tap on the clock button of a row that is being removed reaches no listener and throws nothing. */
    @Test
    public void aTapOnARowBeingRemovedIsIgnored()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<UserInfo> list = new ArrayList<>(Arrays.asList(user(null), user(null)));
        AdapterFaceListClockFor10 adapter = new AdapterFaceListClockFor10(activity, list);
        List<Integer> taps = new ArrayList<>();
        adapter.setListener((position, user) -> taps.add(position));
        RecyclerView rows = new RecyclerView(activity);
        rows.setLayoutManager(new LinearLayoutManager(activity));
        rows.setAdapter(adapter);
        // Measuring and laying out at 480×800 makes the RecyclerView create its rows, so
        // getChildAt(0) exists.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);

        // The clock button is taken before the removal, so the tap lands on a row whose position
        // is no longer valid.
        View clock = rows.getChildAt(0).findViewById(R.id.cl_btnClock);
        list.remove(0);
        adapter.notifyItemRemoved(0);
        clock.performClick();
        assertTrue(taps.isEmpty());
    }
}
