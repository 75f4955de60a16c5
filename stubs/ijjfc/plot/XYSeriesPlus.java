// Stand-in for ijjfc.plot.XYSeriesPlus of the ijjfc chart library, which no registry serves:
// a JFreeChart XYSeries that also carries how ChartWindow draws it (marks, line width).
package ijjfc.plot;

import org.jfree.data.xy.XYSeries;

public class XYSeriesPlus extends XYSeries {

	private boolean mark = true;
	private float line_width = 1.0f;

	public XYSeriesPlus(String name){
		super(name);
	}

	/** A marker at each point, or none. */
	public void setMark(boolean mark){
		this.mark = mark;
	}

	public boolean getMark(){
		return mark;
	}

	public void setLineWidth(float width){
		line_width = width;
	}

	public float getLineWidth(){
		return line_width;
	}

}
