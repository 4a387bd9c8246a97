/*
 * Checks AMapHelp's range tests: a point is inside a circle only within its radius in metres, and
 * inside a polygon only within its outline; a null point is outside either shape.
 */
package com.evvinex.zhjs.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AMapHelpTest
{
    @Test
    public void pointInCircleWithinItsRadiusOnly()
    {
        // The two boundary points below straddle the 200 m radius, about 11 m inside and 11 m
        // outside.
        CircleOptions circle = AMapHelp.createCircle(new LatLng(30.0, 120.0), 200.0);
        assertTrue(AMapHelp.ptInRange(circle, new LatLng(30.0, 120.0)));
        assertTrue(AMapHelp.ptInRange(circle, new LatLng(30.0017, 120.0)));   // about 189 m north
        assertFalse(AMapHelp.ptInRange(circle, new LatLng(30.0019, 120.0)));  // about 211 m north
        assertFalse(AMapHelp.ptInRange(circle, null));
    }

    @Test
    public void pointInPolygonByItsOutlineNotItsBox()
    {
        // An L shape: the box's upper right corner lies outside it.
        List<LatLng> shape = Arrays.asList(new LatLng(30.0, 120.0), new LatLng(30.0, 120.004), new LatLng(30.002, 120.004),
                new LatLng(30.002, 120.002), new LatLng(30.004, 120.002), new LatLng(30.004, 120.0));
        // This point lies in the lower arm of the L, below latitude 30.002 and across the full
        // width.
        assertTrue(AMapHelp.ptInPolygon(null, shape, new LatLng(30.001, 120.003)));
        // This point lies in the left arm, west of longitude 120.002 and above latitude 30.002.
        assertTrue(AMapHelp.ptInPolygon(null, shape, new LatLng(30.003, 120.001)));
        // This point is inside the bounding box but in the cut-out corner, so only a test along
        // the outline rejects it.
        assertFalse(AMapHelp.ptInPolygon(null, shape, new LatLng(30.003, 120.003)));
        // Just south of the bottom edge.
        assertFalse(AMapHelp.ptInPolygon(null, shape, new LatLng(29.999, 120.001)));
        assertFalse(AMapHelp.ptInPolygon(null, shape, null));
    }
}
