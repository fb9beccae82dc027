/*
 * Checks two screens: the ten-point chart with time labels that LightDataActivity builds on
 * launch, and WebViewActivity's title, loaded URL and back button.
 */
package com.clj.teaiyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void lightDataChartHoldsTheTenPointsWithTimeLabels() {
        LightDataActivity activity = Robolectric.buildActivity(LightDataActivity.class).setup().get();
        // The data is read back from the chart view, so the test checks what the activity actually
        // gave the chart.
        LineChartData data = ((LineChartView) activity.findViewById(R.id.line_chart)).getLineChartData();
        List<PointValue> points = data.getLines().get(0).getValues();
        List<AxisValue> labels = data.getAxisXBottom().getValues();
        assertEquals(10, points.size());
        assertEquals(10, labels.size());
        // A tolerance of 0 requires the ninth point's y value to be exactly 1900.
        assertEquals(1900f, points.get(8).getY(), 0f);
        assertEquals("22:20", new String(labels.get(9).getLabelAsChars()));
    }

    @Test
    public void webViewShowsTitleLoadsUrlAndBackCloses() {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("url", "http://wap.vendor.example/person-protocol.html").putExtra("title", "用户协议");
        // setClassName sets the package and activity explicitly, so the intent names
        // WebViewActivity.
        intent.setClassName("com.clj.teaiyang", WebViewActivity.class.getName());
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("用户协议", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        WebView webView = activity.findViewById(R.id.web_view);
        // Robolectric's WebView renders nothing; its shadow only records the last URL it was asked
        // to load.
        assertEquals("http://wap.vendor.example/person-protocol.html", shadowOf(webView).getLastLoadedUrl());
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
