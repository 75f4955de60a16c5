/*
 * Removes short bright spikes from an image stack by comparing each pixel with the same pixel in
 * the slices before and after it, and with a median-filtered copy of its own slice. setup reads
 * saved settings, asks for a probability in percent, saves the answers and fills the size fields
 * that every later method reads. run makes float copies and residual slices, turns histograms of
 * temporal differences and residuals into two thresholds, and hands the pixel arrays to
 * doShotNoiseFilter. That method marks pixels with setFlag, then replaces them by temporal or
 * spatial averages. The result opens as a new window, and an optional chart compares histograms
 * before and after filtering.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.measure.Measurements;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.filter.RankFilters;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import ijjfc.chart.ChartWindow;
import ijjfc.plot.XYDatasetPlus;
import ijjfc.plot.XYSeriesPlus;

public class SpikeNoise_Filter implements PlugInFilter, Measurements{

	protected ImagePlus img;
	protected ImageStack stack;

	/**
	 * Percent used in the dialog when no saved value exists.
	 */
	private double diff_freq_default = 0.5;
	/**
	 * diff_freq is the percent the user typed; diff_th is the same value as a fraction, which
	 * getThreshold compares against accumulated counts.
	 */
	private double diff_freq, diff_th;
	private String header = "Spike Noise Filter";
	private String debug;
	/**
	 * The index, not the label, is what is saved in the preferences.
	 */
	private int debug_index;

	/**
	 * run compares debug against these entries by position (1 to 4), so their order must stay
	 * fixed.
	 */
	private String[] debug_modes = {"None", "Raw (counts)", "Difference (counts)", "Raw (frequency)", "Difference (frequency)"};
	/**
	 * Filled in setup: size is the slice count and area the pixels per slice; every helper method
	 * indexes arrays as [slice][pixel] with these bounds.
	 */
	private int height, width, size, area;
	/**
	 * Sets the form of the raw histogram and of the filtered histograms that are plotted; the
	 * thresholds always use accumulated histograms.
	 */
	private boolean show_accumulated = true;
	public static final String DEFAULT_FREQ = "spikenoise.filter.start";
	public static final String DEFAULT_DEBUG = "spikenoise.filter.debug";
	public static final String DEFAULT_SHOW_ACCU = "spikenoise.filter.showaccu";

	@Override
	public int setup(String argv, ImagePlus imp){
		// Prefs.set stores keys with a leading dot
		diff_freq = Prefs.getDouble("." + DEFAULT_FREQ, diff_freq_default);
		debug_index = Prefs.getInt("." + DEFAULT_DEBUG, 0);
		show_accumulated = Prefs.getBoolean("." + DEFAULT_SHOW_ACCU, show_accumulated);
		img = imp;
		// If getStack throws, the plugin stops before the dialog is shown.
		try {
			stack = imp.getStack();
		} catch (Exception e) {
			IJ.showMessage("A stack must be opened.");
			return DONE;
		}
		width = img.getWidth();
		height = img.getHeight();
		size = img.getStackSize();
		area = width * height;
		GenericDialog gd = new GenericDialog(header, IJ.getInstance());
		gd.addNumericField("Threshold probability for diff(unit:%)", diff_freq, 4);
		gd.addChoice("Result table of histograms", debug_modes, debug_modes[debug_index]);
		gd.addCheckbox("Accumulated histogram", show_accumulated);
		gd.showDialog();
		if (gd.wasCanceled()) return DONE;
		diff_freq = gd.getNextNumber();
		// For example, 0.5 typed in the dialog gives 0.005.
		diff_th = diff_freq/100.0;
		debug_index = gd.getNextChoiceIndex();
		debug = debug_modes[debug_index];
		show_accumulated = gd.getNextBoolean();
		// Settings are saved before the slice count is checked, so they are kept even when the
		// stack is then rejected.
		Prefs.set(DEFAULT_FREQ, diff_freq);
		Prefs.set(DEFAULT_DEBUG, debug_index);
		Prefs.set(DEFAULT_SHOW_ACCU, show_accumulated);
		Prefs.savePreferences();
		
		// Each slice needs a slice before and after it for the temporal test; with 3 slices only
		// the middle one gets that test.
		if(img.getStackSize() < 3){ 
			IJ.showMessage(header, "This command requires a stack with more than 3 slices.");
			return DONE;
		}
		
		return DOES_ALL + NO_UNDO + STACK_REQUIRED;
	}

	@Override
	public void run(ImageProcessor ip){
		
		// stack_out gets float copies that are filtered in place; stack_median gets, for each
		// slice, the raw value minus its median-filtered value.
		ImageStack stack_out = new ImageStack(width, height);
		ImageStack stack_median = new ImageStack(width, height);
		RankFilters rf = new RankFilters();
		
		for(int k = 0; k < size; k++){
			// The new processor is built from a fresh float array, so writes into stack_out do not
			// reach the source stack.
			FloatProcessor fp = new FloatProcessor(stack.getProcessor(k+1).convertToFloat().getFloatArray());
			String label = stack.getSliceLabel(k+1);
			stack_out.addSlice(label, fp);
			
			FloatProcessor fp_median = new FloatProcessor(stack.getProcessor(k+1).convertToFloat().getFloatArray());
			rf.rank(fp_median, 1.0, RankFilters.MEDIAN);
			float[] median_array_tmp = (float[])fp_median.getPixels();
			float[] raw = (float[])fp.getPixels();
			// A large positive residual means a pixel is much brighter than its spatial neighbours
			// in the same slice.
			for (int i=0; i<width*height; i++) median_array_tmp[i] = raw[i] - median_array_tmp[i];
			stack_median.addSlice(label, fp_median);
		}
		
		int[] histogram_raw = getHistogramRaw(stack_out, show_accumulated);
		int[] histogram_diff = getHistogramDiff(stack_out, true);
		int[] histogram_median = getHistogramRaw(stack_median, true);
		// Both thresholds come from accumulated histograms, where entry k counts values whose
		// magnitude is at least k.
		double threshold = getThreshold(histogram_diff, diff_th, true);
		double threshold_median = getThreshold(histogram_median, diff_th, true);
		float[][] input_array = new float[size][], output_array = new float[size][], median_array = new float[size][];
		for(int k = 0; k < size; k++){
			input_array[k] = (float[])stack.getProcessor(k+1).convertToFloat().getPixels();
			// These are the stacks' own pixel arrays, so the filter writes straight into stack_out
			// and the window below shows the result.
			output_array[k] = (float[])stack_out.getProcessor(k+1).getPixels();
			median_array[k] = (float[])stack_median.getProcessor(k+1).getPixels();
		}
		doShotNoiseFilter(input_array, output_array, median_array, threshold, threshold_median);
		// The title records the temporal-difference threshold as an integer.
		ImagePlus img_out = new ImagePlus(img.getTitle() + "_SNF-" + (int)threshold, stack_out);
		img_out.show();
		img_out.resetDisplayRange();
		img_out.updateAndDraw();
		// Voxel count of the whole stack, used to turn counts into percentages.
		float total = size * width * height;

		boolean debug_test = false;
		if(debug_test){
			
			String xLabel = "Count";
			int[] histogram = getHistogramRaw(stack_median, show_accumulated);
			float[] xaxis = new float[4096];
			float[] histogram_median_f = new float[4096];
			float max = 0;
			for(int i = 0; i < xaxis.length ; i++){
				histogram_median_f[i] = histogram[i+1] / total;
				if(i<256) System.out.println(histogram_median_f[i]+"");
				xaxis[i] = i+1;
				if(histogram_median_f[i] > max) max = histogram_median_f[i];
			}
			String yLabel = "Population";
			XYSeriesPlus series_raw = new XYSeriesPlus("Raw - Median");
			for(int i = 0; i < xaxis.length ; i++) series_raw.add(xaxis[i], histogram_median_f[i]);
			XYDatasetPlus dataset = new XYDatasetPlus();
			dataset.addSeries(series_raw);
			series_raw.setMark(false);
			series_raw.setLineWidth(1.5f);
			try {
				ChartWindow cw = new ChartWindow("Histograms via median (Spike Noise Filter)", xLabel, yLabel, dataset);
				cw.setAxesLogY(true);
				cw.setRangeX(0.0, 256.0);
			} catch (ArrayIndexOutOfBoundsException e) {
				System.out.println("SpikeNoise_Filter.java: ArrayIndexOutOfBoundsException");
			}
			
		}

        // Modes 1 and 3 plot value histograms before and after filtering; bins 1 to 4096 are
        // plotted, so index i reads bin i+1.
        if(debug.equals(debug_modes[1]) || debug.equals(debug_modes[3])){
			String xLabel = "Count";
			int[] histogram_filtered = getHistogramRaw(stack_out, show_accumulated);
			float[] xaxis = new float[4096];
			float[] histogram_raw_f = new float[4096];
			float[] histogram_filtered_f = new float[4096];
			float max = 0;
			if(debug.equals(debug_modes[1])){
				for (int i = 0; i < xaxis.length; i++) {
					histogram_raw_f[i] = histogram_raw[i + 1];
					histogram_filtered_f[i] = histogram_filtered[i + 1];
					xaxis[i] = i + 1;
					if (histogram_raw_f[i] > max) max = histogram_raw_f[i];
					else if (histogram_filtered_f[i] > max)
						max = histogram_filtered_f[i];
				}
			}else if(debug.equals(debug_modes[3])){
				for (int i = 0; i < xaxis.length; i++) {
					// Mode 3 scales each count to a percentage of all voxels, for example 5000 of
					// 1,000,000 gives 0.5.
					histogram_raw_f[i] = histogram_raw[i + 1]/total * 100.0f;
					histogram_filtered_f[i] = histogram_filtered[i + 1]/total * 100.0f;
					xaxis[i] = i + 1;
					if (histogram_raw_f[i] > max) max = histogram_raw_f[i];
					else if (histogram_filtered_f[i] > max)
						max = histogram_filtered_f[i];
				}
			}
			String yLabel = "Population";
			if(debug.equals(debug_modes[3])) yLabel = "Frequency (%)";
			XYSeriesPlus series_raw = new XYSeriesPlus("Raw");
			XYSeriesPlus series_filtered = new XYSeriesPlus("Filtered");
			for (int i = 0; i < xaxis.length; i++){
				series_raw.add(xaxis[i], histogram_raw_f[i]);
				series_filtered.add(xaxis[i], histogram_filtered_f[i]);
			}
			XYDatasetPlus dataset = new XYDatasetPlus();
			dataset.addSeries(series_raw);
			dataset.addSeries(series_filtered);
			series_raw.setMark(false);
			series_raw.setLineWidth(1.5f);
			series_filtered.setMark(false);
			series_filtered.setLineWidth(1.5f);
			try {
				ChartWindow cw = new ChartWindow("Histograms (Spike Noise Filter)", xLabel, yLabel, dataset);
				cw.setAxesLogY(true);
				cw.setRangeX(0.0, 256.0);
			} catch (ArrayIndexOutOfBoundsException e) {
				System.out.println("SpikeNoise_Filter.java: ArrayIndexOutOfBoundsException");
				return;
			}
		}else if (debug.equals(debug_modes[2]) || debug.equals(debug_modes[4])) {
			String xLabel = "Time Difference of Count";
			int[] histogram_filtered = getHistogramDiff(stack_out, show_accumulated);
			float[] xaxis = new float[4096];
			float[] histogram_raw_f = new float[4096];
			float[] histogram_filtered_f = new float[4096];
			float max = 0;
			if(debug.equals(debug_modes[2])){
				for (int i = 0; i < xaxis.length; i++) {
					histogram_raw_f[i] = histogram_diff[i + 1];
					histogram_filtered_f[i] = histogram_filtered[i + 1];
					xaxis[i] = i + 1;
					if (histogram_raw_f[i] > max) max = histogram_raw_f[i];
					else if (histogram_filtered_f[i] > max)
						max = histogram_filtered_f[i];
				}
			}else if(debug.equals(debug_modes[4])){
				for (int i = 0; i < xaxis.length; i++) {
					histogram_raw_f[i] = histogram_diff[i + 1]/total * 100.0f;
					histogram_filtered_f[i] = histogram_filtered[i + 1]/total * 100.0f;
					xaxis[i] = i + 1;
					if (histogram_raw_f[i] > max) max = histogram_raw_f[i];
					else if (histogram_filtered_f[i] > max)
						max = histogram_filtered_f[i];
				}
			}
			String yLabel = "Population";
			if(debug.equals(debug_modes[4])) yLabel = "Frequency (%)";
			XYSeriesPlus series_raw = new XYSeriesPlus("Raw");
			XYSeriesPlus series_filtered = new XYSeriesPlus("Filtered");
			for (int i = 0; i < xaxis.length; i++){
				series_raw.add(xaxis[i], histogram_raw_f[i]);
				series_filtered.add(xaxis[i], histogram_filtered_f[i]);
			}
			XYDatasetPlus dataset = new XYDatasetPlus();
			dataset.addSeries(series_raw);
			dataset.addSeries(series_filtered);
			series_raw.setMark(false);
			series_raw.setLineWidth(1.5f);
			series_filtered.setMark(false);
			series_filtered.setLineWidth(1.5f);
			dataset.validateLogY();
			try {
				ChartWindow cw = new ChartWindow("Histograms (Spike Noise Filter)", xLabel, yLabel, dataset);
				cw.setAxesLogY(true);
				cw.setRangeX(0.0, 256.0);
			} catch (ArrayIndexOutOfBoundsException e) {
				System.out.println("SpikeNoise_Filter.java: ArrayIndexOutOfBoundsException");
				return;
			}			
		}
	}

	/**
	 * Writes one byte per slice and pixel: 0 for clean, 1 for a lone spike that can be fixed in
	 * time, 2 for a spike that needs a spatial fix. flag_array must be newly zeroed, because the
	 * first and last slices are never reset by the temporal test.
	 */
	private void setFlag(byte[][] flag_array, float[][] input_array, float[][] median_array, double threshold, double threshold_median){

		//Frame check
		for(int l = 0; l < area; l++){
			for(int k = 1; k < size-1; k++){
				// The test is signed, so only bright spikes count. For example, 10, 100, 20 over
				// three slices gives 100 - 15 = 85, which is flagged when the threshold is 50.
				if(input_array[k][l] - 0.5 * input_array[k-1][l] - 0.5 * input_array[k+1][l] > threshold){
					flag_array[k][l] = 1;
				} else {
					flag_array[k][l] = 0;
				}
			}
			
			for (int k = 0; k < size; k++){
				// The residual test covers every slice, including the first and last ones, and can
				// only add flags, never clear them.
				if(median_array[k][l] > threshold_median) flag_array[k][l] = 1;
			}
		}

		//Neighborhood check
		for(int l = 0; l < area; l++){
			// End slices lack one temporal neighbour, so their spikes are always sent to the
			// spatial fix.
			if(flag_array[0][l] > 0) flag_array[0][l] = 2;
			if(flag_array[size-1][l] > 0) flag_array[size-1][l] = 2;
			for(int k = 1; k < size-1; k++){
				// Spikes in consecutive slices cannot be fixed from their temporal neighbours, so
				// each flagged pixel next to another flagged pixel becomes 2.
				if((flag_array[k-1][l] > 0 || flag_array[k+1][l] > 0) && flag_array[k][l] > 0){
					flag_array[k][l] = 2;
				} 
			}
		}

	}

	/**
	 * Runs three passes over the arrays. Flag 1 pixels get a temporal mean, flag 2 pixels a
	 * spatial mean, and then the output is flagged again and every pixel still flagged is averaged
	 * spatially.
	 */
	private void doShotNoiseFilter(float[][] input_array, float[][] output_array, float[][] median_array, double threshold, double threshold_median){
		
		byte[][] flag_array = new byte[size][area];
		setFlag(flag_array, input_array, median_array, threshold, threshold_median);
		
		//1st shot noise filter
		for(int i = 0; i < width; i++){
			for(int j = 0; j < height; j++){
				int l = i + j*width;
				// End slices can be skipped here because setFlag never leaves a 1 on them.
				for(int k = 1; k < size-1; k++){
					if(flag_array[k][l] == 1){
						// The value is taken from the unfiltered input. Clearing the flag lets the
						// next pass use this pixel as a valid spatial neighbour.
						output_array[k][l] = (float)(0.5 * (input_array[k-1][l] + input_array[k+1][l]));
						flag_array[k][l] = 0;
					}
				}
			}
		}

		//2nd shot noise filter
		for(int k = 0; k < size; k++){
			float[] tmp = new float[area];
			// A snapshot of the slice, so values replaced earlier in this pass do not feed later
			// averages in the same slice.
			for(int m = 0; m < area; m++) tmp[m] = output_array[k][m];
			for(int i = 0; i < width; i++){
				for(int j = 0; j < height; j++){
					int l = i + j*width;
					if(flag_array[k][l] == 2){
						output_array[k][l] = getSpatialAverage(i, j, tmp, flag_array[k]);
					}
				}
			}
		}
		
		//reset flag
		flag_array = new byte[size][area];
		// The second flagging uses the filtered output as its temporal input, so it finds spikes
		// that the first two passes left behind.
		setFlag(flag_array, output_array, median_array, threshold, threshold_median);
		
		//3rd shot noise filter
		for(int k = 0; k < size; k++){
			float[] tmp = new float[area];
			for(int m = 0; m < area; m++) tmp[m] = output_array[k][m];
			for(int i = 0; i < width; i++){
				for(int j = 0; j < height; j++){
					int l = i + j*width;
					if(flag_array[k][l] > 0){
						output_array[k][l] = getSpatialAverage(i, j, tmp, flag_array[k]);
					}
				}
			}
		}	
					
	}

	private boolean isNoise(byte flag){
		if(flag > 0) return true;
		return false;
	}
	
	/**
	 * Averages the 8 neighbours in one slice that are not flagged. The strict bounds leave out the
	 * outermost rows and columns as neighbours: for i = 1 the pixel at column 0 is skipped, and
	 * for i = 0 the test -1 > 0 fails, so no index goes out of range. With no usable neighbour,
	 * the pixel keeps its own value.
	 */
	private float getSpatialAverage(int i, int j, float[] input, byte[] flag){

		int l = i + j*width;
		int neighbors = 0;
		float mean = 0.0f;

		if(i-1 > 0 && !isNoise(flag[i-1 + j*width])){
			mean += input[i-1 + j*width];
			neighbors++;
		}
		if(j-1 > 0 && !isNoise(flag[i + (j-1)*width])){
			mean += input[i + (j-1)*width];
			neighbors++;
		}
		if(i+1 < width-1 && !isNoise(flag[i+1 + j*width])){
			mean += input[i+1 + j*width];
			neighbors++;
		}
		if(j+1 < height-1 && !isNoise(flag[i + (j+1)*width])){
			mean += input[i + (j+1)*width];
			neighbors++;
		}
		if(i-1 > 0 && j-1 > 0 && !isNoise(flag[i-1 + (j-1)*width])){
			mean += input[i-1 + (j-1)*width];
			neighbors++;
		}
		if(i-1 > 0 && j+1 < height-1 && !isNoise(flag[i-1 + (j+1)*width])){
			mean += input[i-1 + (j+1)*width];
			neighbors++;
		}
		if(i+1 < width-1 && j-1 > 0 && !isNoise(flag[i+1 + (j-1)*width])){
			mean += input[i+1 + (j-1)*width];
			neighbors++;
		}
		if(i+1 < width-1 && j+1 < height-1 && !isNoise(flag[i+1 + (j+1)*width])){
			mean += input[i+1 + (j+1)*width];
			neighbors++;
		}

		if(neighbors > 0){
			mean /= neighbors;
		} else {
			mean = input[l];
		}

		return mean;

	}
	
	/**
	 * Bins |value - mean of previous and next slice| for the middle slices into 65536 integer
	 * bins. Values are truncated, and any value of 65535 or more goes into the last bin. Slice
	 * counts and sizes come from the fields, not from the stack passed in.
	 */
	private int[] getHistogramDiff(ImageStack stack, boolean accumulated){
		int k = 0, l = 0;
		int length = 256 * 256;
		float[][] input_array = new float[size][];
		for(k = 0; k < size; k++) input_array[k] = (float[])stack.getProcessor(k+1).getPixels();
		int[] histogram = new int[length];
		try {
			for(k = 1; k < size-1; k++){
				for(l = 0; l < height*width; l++){
					histogram[Math.min((int)Math.abs(input_array[k][l] - 0.5 * input_array[k+1][l] - 0.5 * input_array[k-1][l]), length-1)]++;
				}
			}
		} catch (IndexOutOfBoundsException e){
			IJ.log("k="+k);
			IJ.log("l="+l);
			IJ.log("value="+Math.abs(input_array[k][l] - 0.5 * input_array[k+1][l] - 0.5 * input_array[k-1][l]));
			IJ.log("value_int="+(int)Math.abs(input_array[k][l] - 0.5 * input_array[k+1][l] - 0.5 * input_array[k-1][l]));
		}
		if(accumulated){
			// A suffix sum: afterwards histogram[k] counts every difference of k or more; for
			// example, counts 5, 3, 2 become 10, 5, 2.
			for(k = length - 2; k >= 0; k--) histogram[k] += histogram[k+1];
		}
		return histogram;
	}

	/**
	 * Non-accumulated: returns the first bin whose share is not above p. Accumulated: scans down
	 * from the top bin and stops at the first bin whose share reaches p, and never goes below 1.
	 */
	private int getThreshold(int[] histogram, double p, boolean accumulated){

		int length = histogram.length;
		int k;
		if(!accumulated){
			double total = 0.0;
			for(k = 0; k < histogram.length; k++) total += histogram[k];
			for(k = 0; histogram[k] / total > p; k++);
			return k;
		}else{
			// The total is always size*area, even though the difference histogram counts only
			// size-2 slices. For example, with 1,000,000 voxels and p = 0.005, k is the highest
			// bin that 5000 or more values reach.
			double total = (double) size * area;
			for(k = length-1; histogram[k] / total < p && k > 1; k--);
			System.out.println("p="+ p + ", k="+k+", histogram/total="+ histogram[k] / total);
			return k;
		}
	}

	private int[] getHistogramRaw(ImageStack stack, boolean accumulated){
		int length = 256 * 256;
		float[][] input_array = new float[size][];
		for(int k = 0; k < size; k++) input_array[k] = (float[])stack.getProcessor(k+1).getPixels();
		int[] histogram = new int[length];
		for(int k = 0; k < size; k++){
			for(int l = 0; l < height*width; l++){
				// Taking the absolute value puts negative residuals in the same bin as positive
				// ones of the same size.
				histogram[Math.min((int)Math.abs(input_array[k][l]), length-1)]++;
			}
		}
		if(accumulated){
			for(int k = length - 2; k >= 0; k--) histogram[k] += histogram[k+1];
		}
		return histogram;
	}

}
