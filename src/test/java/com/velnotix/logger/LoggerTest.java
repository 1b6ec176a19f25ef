/*
 * Logs 200 numbered lines under tag "t" on a fresh install, closes the logger, then checks that
 * exactly one file appears in the files folder's log directory and that it holds every line in the
 * order logged.
 */
package com.velnotix.logger;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The file logger on a fresh install, whose files folder has no log folder yet. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@Test
	public void linesReachTheDaysFileInTheOrderLogged() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Logger.INSTANCE.init(context);
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			Logger.INSTANCE.log("t", String.valueOf(i));
			expected.append(" t:").append(i).append('\n');
		}
		Logger.INSTANCE.close();
		File[] files = new File(context.getFilesDir(), "log").listFiles();
		assertEquals(1, files.length);
		String logged = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		// The leading non-space run of each line, which the logger writes before the tag, is
		// stripped, leaving " t:i" per line to compare.
		assertEquals(expected.toString(), logged.replaceAll("(?m)^\\S+", ""));
	}
}
