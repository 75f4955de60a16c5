/*
 * Tests run the SpikeNoise Filter command through ImageJ on seeded random 16-bit stacks and check
 * the 32-bit image it opens, its chart windows, the preferences it stores and the messages it
 * prints. Before each test, closeAll drops every image and chart so that result() and charts() see
 * only the current run. printed swaps System.out to capture ImageJ's messages and restores it in
 * finally, even if the command throws.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Runs the plug-in as a macro does, through ImageJ's own command (plugins.dir is target/classes). */
public class SpikeNoise_FilterTest {

	private static final String COMMAND = "SpikeNoise Filter";
	private static final String CHART = "Histograms (Spike Noise Filter)";

	@Before
	public void closeAll(){
		Interpreter.batchMode = true; // new images are kept as a macro's in batch mode, without windows
		while(WindowManager.getImageCount() > 0) WindowManager.getImage(WindowManager.getIDList()[0]).close();
		// Frames are disposed, and charts() counts only displayable ones, so charts from earlier
		// tests stop counting even if Frame.getFrames still lists them.
		for(Frame frame : Frame.getFrames()) if(CHART.equals(frame.getTitle())) frame.dispose();
	}

	/** A 64x64 16-bit stack whose background is 100 or 101 at random. */
	private static ImagePlus noisyStack(int slices){
		// The fixed seed gives the same stacks on every run, so counts such as the changed-pixel
		// limit below are reproducible.
		Random random = new Random(1);
		ImageStack stack = new ImageStack(64, 64);
		for(int k = 0; k < slices; k++){
			ShortProcessor sp = new ShortProcessor(64, 64);
			for(int l = 0; l < 64*64; l++) sp.set(l, 100 + random.nextInt(2));
			stack.addSlice(sp);
		}
		return new ImagePlus("noisy", stack);
	}

	private static ImagePlus result(){
		for(int id : WindowManager.getIDList()){
			ImagePlus imp = WindowManager.getImage(id);
			// The output is found by its title, which starts with the input title "noisy" followed
			// by "_SNF-". This returns null when no such image exists.
			if(imp.getTitle().startsWith("noisy_SNF-")) return imp;
		}
		return null;
	}

	private static int charts(){
		int count = 0;
		for(Frame frame : Frame.getFrames()) if(CHART.equals(frame.getTitle()) && frame.isDisplayable()) count++;
		return count;
	}

	/** What ImageJ prints (its messages, with no ImageJ window) while the command runs. */
	private static String printed(ImagePlus imp, String options){
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			IJ.run(imp, COMMAND, options);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void filterReplacesSpikesWithTheirBackground(){
		ImagePlus imp = noisyStack(8);
		ImageStack stack = imp.getStack();
		// Two spikes sit side by side in slice 3. Pixel index l is x + 64*y, so (20,20) is l =
		// 1300.
		int[][] spikes = {{20, 20, 5}, {40, 30, 3}, {41, 30, 3}, {10, 50, 1}}; // x, y, slice
		for(int[] s : spikes) stack.getProcessor(s[2]).set(s[0], s[1], 3000);
		ImageStack before = stack.duplicate();

		IJ.run(imp, COMMAND, "threshold=0.5 result=None accumulated");

		ImagePlus out = result();
		assertNotNull(out);
		assertEquals(32, out.getBitDepth());
		assertEquals(8, out.getStackSize());
		for(int k = 1; k <= 8; k++){
			// The input stack must stay unchanged, because the result is a new image.
			assertArrayEquals("input slice " + k, (short[])before.getPixels(k), (short[])stack.getPixels(k));
			for(int l = 0; l < 64*64; l++){
				float value = out.getStack().getProcessor(k).getf(l);
				boolean spike = false;
				for(int[] s : spikes) spike |= s[2] == k && s[0] + 64*s[1] == l;
				// A spike must land within 1.0 of 100.5, so anywhere from 99.5 to 101.5, which
				// covers both background values. Every other pixel must be copied exactly.
				if(spike) assertEquals("spike at " + l + " in slice " + k, 100.5, value, 1.0);
				else assertEquals("pixel " + l + " in slice " + k, stack.getProcessor(k).getf(l), value, 0.0);
			}
		}
	}

	@Test
	public void filterFindsTheThresholdOfThreeSlicesAndOfValuesAbove65535(){
		for(int bitDepth : new int[]{16, 32}){
			closeAll();
			ImagePlus imp = noisyStack(3);
			ImageProcessor middle = imp.getStack().getProcessor(2);
			for(int l = 0; l < 64*64; l++) middle.set(l, middle.get(l) + l % 20); // time differences up to 20
			if(bitDepth == 32){
				IJ.run(imp, "32-bit", "");
				// The shift puts the background near 100000, above the 16-bit limit of 65535. The
				// value 300000 at (20,1) is a spike that must drop below 100100.
				IJ.run(imp, "Add...", "value=99900 stack");
				imp.getStack().getProcessor(2).setf(20, 1, 300000);
			}
			ImageProcessor before = imp.getStack().getProcessor(2).duplicate();
			IJ.run(imp, COMMAND, "threshold=0.5 result=None accumulated");
			ImageProcessor filtered = result().getStack().getProcessor(2);
			int changed = 0;
			for(int l = 0; l < 64*64; l++) if(filtered.getf(l) != before.getf(l)) changed++;
			// With 64*64 = 4096 pixels, fewer than 409 may change.
			assertTrue(bitDepth + "-bit: " + changed + " pixels changed", changed < 64*64/10);
			assertTrue("spike now " + filtered.getf(20, 1), filtered.getf(20, 1) < 100100);
		}
	}

	@Test
	public void chartsOpenForRawAndDifferenceHistograms(){
		IJ.run(noisyStack(8), COMMAND, "threshold=0.5 result=[Raw (counts)] accumulated");
		assertEquals(1, charts());
		IJ.run(noisyStack(8), COMMAND, "threshold=0.5 result=[Difference (frequency)]");
		// There is no closeAll between the two runs, so the second chart adds to the first.
		assertEquals(2, charts());
	}

	@Test
	public void settingsAreKeptAsTheNextDefaults(){
		IJ.run(noisyStack(8), COMMAND, "threshold=0.8 result=[Raw (frequency)]");
		assertEquals(0.8, Prefs.get(SpikeNoise_Filter.DEFAULT_FREQ, 0.0), 0.0);
		assertEquals(3, (int)Prefs.get(SpikeNoise_Filter.DEFAULT_DEBUG, 0.0));
		assertFalse(Prefs.get(SpikeNoise_Filter.DEFAULT_SHOW_ACCU, true));

		closeAll();
		// The left-out threshold and result come from the previous run, 0.8 and Raw (frequency),
		// so one chart opens.
		IJ.run(noisyStack(8), COMMAND, "accumulated"); // threshold and result left out: the dialog's defaults
		assertEquals(0.8, Prefs.get(SpikeNoise_Filter.DEFAULT_FREQ, 0.0), 0.0);
		assertEquals(1, charts());
		// The option "accumulated" is present here and was absent in the first run, so this flips
		// from false to true.
		assertTrue(Prefs.get(SpikeNoise_Filter.DEFAULT_SHOW_ACCU, false));
	}

	@Test
	public void refusesAStackOfTwoSlicesAndNoImage(){
		String said = printed(noisyStack(2), "threshold=0.5 result=None accumulated");
		assertTrue(said, said.contains("This command requires a stack with more than 3 slices."));
		// A refused stack opens no output image.
		assertEquals(0, WindowManager.getImageCount());

		said = printed(null, "threshold=0.5 result=None accumulated");
		assertTrue(said, said.contains("A stack must be opened."));
		// With no image, the command must print its message rather than throw.
		assertFalse(said, said.contains("Exception"));
		assertEquals(0, WindowManager.getImageCount());
	}

}
