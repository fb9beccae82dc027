/*
 * Shows a fixed line chart built from two parallel hard-coded arrays: time labels for the X axis
 * and a value for each point. onCreate fills the axis labels and points first, then initLineChart
 * wraps them in a line, adds both axes and sets zoom and scroll behaviour. Each label and point is
 * placed at its array index.
 */
package com.clj.teaiyang;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class LightDataActivity extends AppCompatActivity {

    private LineChartView lineChart;
    /**
     * Parallel to score: date[i] labels x = i, so index 8 shows "20:00" above the point with value
     * 1900. Both arrays need the same length.
     */
    String[] date = {"09:00", "09:20", "13:00", "13:20", "15:00", "15:20", "17:00", "17:20", "20:00", "22:20"};//X轴的标注
    int[] score = {500, 200, 100, 300, 100, 700, 200, 800, 1900, 2000};
    private List<PointValue> mPointValues = new ArrayList<PointValue>();
    private List<AxisValue> mAxisXValues = new ArrayList<AxisValue>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_data);
        lineChart = findViewById(R.id.line_chart);
        //图表的数据点是与数据类型相关联的
        getAxisXLables();//获取x轴的标注
        getAxisPoints();//获取坐标点
        initLineChart();//初始化
    }

    private void initLineChart() {

        // The line holds the points built by getAxisPoints, so that method must run before this
        // one.
        Line line = new Line(mPointValues).setColor(Color.parseColor("#FFCD41"));  //折线的颜色
        List<Line> lines = new ArrayList<Line>();
        line.setShape(ValueShape.CIRCLE);//折线图上每个数据点的形状  （这里是圆形 可以自己设置）
        line.setCubic(false);//曲线是否平滑，即是曲线还是折线
        line.setFilled(false);//是否填充曲线的面积
        line.setHasLabels(true);//曲线的数据坐标是否加上备注
        line.setHasLines(true);//是否用直线显示。如果为false 则没有曲线只有点显示
        line.setHasPoints(true);//是否显示圆点
        lines.add(line);
        LineChartData data = new LineChartData();
        data.setLines(lines);

        //坐标轴
        Axis axis = new Axis(); //X轴
        axis.setHasTiltedLabels(true);  //X坐标轴字体是斜的显示还是直的，true是斜的显示
        axis.setTextColor(Color.GRAY);
        axis.setName("时间");
        axis.setTextSize(10);//设置字体大小
        axis.setMaxLabelChars(8); //坐标标签最多的字符数
        // Labels come from getAxisXLables, each placed at the x position of its index.
        axis.setValues(mAxisXValues);  //填充X轴的坐标名称
        data.setAxisXBottom(axis); //x 轴在底部
        axis.setHasLines(true); //x 轴分割线


        Axis axis1 = new Axis();  //Y轴
        axis1.setName("用眼距离");
        axis1.setTextSize(10);//设置字体大小
        data.setAxisYLeft(axis1);  //Y轴设置在左边


        //设置行为属性，支持缩放、滑动以及平移
        lineChart.setInteractive(true);
        // Zoom is horizontal only, capped at twice the full view. Container scroll lets a
        // scrolling parent pass horizontal drags to the chart.
        lineChart.setZoomType(ZoomType.HORIZONTAL);
        //缩放程度
        lineChart.setMaxZoom(2.0f);
        lineChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        //设置数据
        lineChart.setLineChartData(data);
        lineChart.setVisibility(View.VISIBLE);

        //设置Viewport属性 可以更改x轴的边界
        Viewport viewport = new Viewport(lineChart.getMaximumViewport());
        viewport.left = 0;
        viewport.right = 24;
        lineChart.setCurrentViewport(viewport);
    }

    private void getAxisXLables() {
        for (int i = 0; i < date.length; i++) {
            // AxisValue(i) puts the label at x = i, the same x that getAxisPoints gives point i.
            mAxisXValues.add(new AxisValue(i).setLabel(date[i]));
        }
    }

    private void getAxisPoints() {
        for (int i = 0; i < score.length; i++) {
            // Point i is (i, score[i]); for example, i = 5 gives (5, 700).
            mPointValues.add(new PointValue(i, score[i]));
        }
    }
}
