// Stand-in for ijjfc.plot.XYDatasetPlus of the ijjfc chart library, which no registry serves:
// a JFreeChart XYSeriesCollection of XYSeriesPlus.
package ijjfc.plot;

import org.jfree.data.xy.XYSeriesCollection;

public class XYDatasetPlus extends XYSeriesCollection {

	public void addSeries(XYSeriesPlus series){
		super.addSeries(series);
	}

	/** Makes the data fit for a log Y axis: a value of 0 or less, which it can't draw, becomes a gap. */
	public void validateLogY(){
		for(int s = 0; s < getSeriesCount(); s++){
			for(int i = 0; i < getSeries(s).getItemCount(); i++){
				Number y = getSeries(s).getY(i);
				if(y != null && y.doubleValue() <= 0) getSeries(s).updateByIndex(i, null);
			}
		}
	}

}
