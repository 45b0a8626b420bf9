package com.pelvovex.sagoexpress;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: ./start [Activity] [steps...] launches the activity (MainActivity by default) and
 * plays the steps that ./start wrote to target/start-steps, one a line (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		List<String> steps = new ArrayList<String>(Files.readAllLines(Paths.get("target/start-steps")));
		// Blank lines, such as a trailing one, are dropped so they never play as steps.
		steps.removeIf(String::isEmpty);
		String activity = "MainActivity";
		// A first step that looks like a class name (a capital, then letters and dots only) names
		// the activity instead of being played.
		if (!steps.isEmpty() && steps.get(0).matches("[A-Z][A-Za-z.]*")) activity = steps.remove(0);
		new App(System.out).launch(activity).steps(steps.toArray(new String[0]));
	}
}
