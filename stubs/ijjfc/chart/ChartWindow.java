// Stand-in for ijjfc.chart.ChartWindow of the ijjfc chart library, which no registry serves:
// a window showing a JFreeChart line chart of an XYDatasetPlus, one line per series with a legend.
package ijjfc.chart;

import ijjfc.plot.XYDatasetPlus;
import ijjfc.plot.XYSeriesPlus;

import java.awt.BasicStroke;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartFrame;
import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

public class ChartWindow extends ChartFrame {

	public ChartWindow(String title, String xLabel, String yLabel, XYDatasetPlus dataset){
		super(title, ChartFactory.createXYLineChart(null, xLabel, yLabel, dataset));
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)getPlot().getRenderer();
		for(int s = 0; s < dataset.getSeriesCount(); s++){
			XYSeriesPlus series = (XYSeriesPlus)dataset.getSeries(s);
			renderer.setSeriesShapesVisible(s, series.getMark());
			renderer.setSeriesStroke(s, new BasicStroke(series.getLineWidth()));
		}
		pack();
		setVisible(true);
	}

	private XYPlot getPlot(){
		return getChartPanel().getChart().getXYPlot();
	}

	/** A logarithmic Y axis, whose range follows the positive values only; or a linear one. */
	public void setAxesLogY(boolean log){
		String label = getPlot().getRangeAxis().getLabel();
		XYDataset dataset = getPlot().getDataset();
		ValueAxis axis = new NumberAxis(label);
		if(log){
			double min_positive = Double.MAX_VALUE;
			for(int s = 0; s < dataset.getSeriesCount(); s++){
				for(int i = 0; i < dataset.getItemCount(s); i++){
					double y = dataset.getYValue(s, i);
					if(y > 0 && y < min_positive) min_positive = y;
				}
			}
			LogAxis log_axis = new LogAxis(label);
			if(min_positive < Double.MAX_VALUE) log_axis.setSmallestValue(min_positive);
			axis = log_axis;
		}
		getPlot().setRangeAxis(axis);
	}

	public void setRangeX(double min, double max){
		getPlot().getDomainAxis().setRange(min, max);
	}

}
