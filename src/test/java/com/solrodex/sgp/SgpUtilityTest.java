/*
 * Tests the record file that SgpUtility keeps on the device: the terminal id on the first line,
 * then one line per app of the form package=authCode TAB id TAB id. It covers rewriting in place,
 * validation, reading back, a separate file per SVNO, the shared file on external storage, the
 * sound-off flag file, the user agent format and the device type. setUp calls Host.prepare, so
 * storage is mounted and the Android ID fixed before each test.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import R.AppConfig;

import app.common.SoundManager;
import app.log.Logger;

import com.solrodex.sgp.activity.SgpWebviewActivity;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

/** What the app keeps on the device, through SgpUtility and its native library. */
@RunWith(RobolectricTestRunner.class)
public class SgpUtilityTest {

	/**
	 * Start of this app's line in the record file; other apps' lines begin with their own package
	 * name.
	 */
	private static final String MINE = "com.solrodex.sgp=";

	private SgpApplication app;

	@Before
	public void setUp() {
		Host.prepare();
		app = (SgpApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void recordFileKeepsTerminalIdAndIds() {
		app.setTermId("T1");
		app.updateAuthIds("A1", "g1", null);
		// The null id is written as an empty field: auth code A1, then g1, then nothing after the
		// last tab.
		assertEquals("T1\n" + MINE + "A1\tg1\t\n", record());
		// another app's line stays; a new auth code replaces this app's line in place, the terminal id only line 1
		write("T1\ncom.other=B1\t\t\n" + MINE + "A1\tg1\t\n");
		app.updateAuthIds("A2", null, "f2");
		app.setTermId("T2");
		// com.other's line keeps its place between the two lines this app rewrote.
		assertEquals("T2\ncom.other=B1\t\t\n" + MINE + "A2\t\tf2\n", record());
		assertEquals("T2", SgpUtility.readTermId(app));
		// An empty field between two values reads back as an empty string, unlike trailing empty
		// fields, which are dropped.
		assertArrayEquals(new String[] {"A2", "", "f2"}, SgpUtility.parseAuthRecord(app));
	}

	@Test
	public void recordFileRules() throws Exception {
		// no file: no terminal id, and no ids before one
		assertNull(SgpUtility.readTermId(app));
		assertThrows(Exception.class, () -> SgpUtility.saveAuthRecord(app, "A1", null, null));
		// letters and digits only
		assertThrows(IllegalArgumentException.class, () -> SgpUtility.saveTermId(app, "T-1"));
		assertThrows(IllegalArgumentException.class, () -> SgpUtility.saveAuthRecord(app, " ", null, null));
		// an auth code alone gives three fields; trailing empty ones are dropped
		write("T1\n" + MINE + "A1\n");
		// With only the auth code the array still has three slots, the ids null; in the next case
		// a trailing tab leaves just two.
		assertArrayEquals(new String[] {"A1", null, null}, SgpUtility.parseAuthRecord(app));
		write("T1\n" + MINE + "A1\tg1\t\n");
		assertArrayEquals(new String[] {"A1", "g1"}, SgpUtility.parseAuthRecord(app));
		// a corrupt terminal id reads as none and is blanked in the file
		write("T#1\n" + MINE + "A1\tg1\tf1\n");
		assertNull(SgpUtility.readTermId(app));
		assertArrayEquals(new String[] {"A1", "g1", "f1"}, SgpUtility.parseAuthRecord(app));
		// Reading the bad id empties the first line and leaves the app's line as it was.
		assertEquals("\n" + MINE + "A1\tg1\tf1\n", record());

		// each server environment (SVNO) has its own records
		Field svno = AppConfig.class.getDeclaredField("svno");
		svno.setAccessible(true);
		svno.set(app.getConfig(), 2);
		// Environment 2 starts without a file, even though environment 1 has one.
		assertNull(SgpUtility.readFile(app, null, false));
		write("T2\n");
		svno.set(app.getConfig(), 1);
		// Back in environment 1, its file is exactly as before, untouched by the T2 written for
		// environment 2.
		assertEquals("\n" + MINE + "A1\tg1\tf1\n", record());
		// the shared area on external storage is another file; deleting a missing file succeeds
		assertEquals(0, SgpUtility.writeFile(app, null, true, "X1\n"));
		assertEquals("X1\n", SgpUtility.readFile(app, null, true));
		assertEquals(0, SgpUtility.deleteFile(app, null, true));
		assertEquals(0, SgpUtility.deleteFile(app, null, true));
		assertNull(SgpUtility.readFile(app, null, true));
		// without mounted storage nothing is read
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Unmounted storage makes even a read of the app's own file (false) throw IOException
		// instead of returning null.
		assertThrows(IOException.class, () -> SgpUtility.readFile(app, null, false));
	}

	@Test
	public void soundOffUserAgentAndDeviceType() {
		app.getOrCreateDeviceUser();
		SgpWebviewActivity web = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		SoundManager sound = app.getSoundManager(web);
		// sound off is a non-empty .sound_off file in the app's area; sound on deletes it
		sound.setSoundEnabled(web, false, true);
		assertEquals("1", SgpUtility.readFile(web, ".sound_off", false));
		assertFalse(sound.isSoundOn(web));
		sound.setSoundEnabled(web, true, true);
		// null shows the file was deleted, not just emptied.
		assertNull(SgpUtility.readFile(web, ".sound_off", false));
		assertTrue(sound.isSoundOn(web));

		// the user agent names the app, the system and the device, then the build
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("X1");
		// Format: package (Android release; manufacturer model) Build:n, where the one-argument
		// form gives 1 and the two-argument form the number passed.
		assertEquals("com.solrodex.sgp (Android 15; Acme X1) Build:1", SgpUtility.getUserAgent(web));
		assertEquals("com.solrodex.sgp (Android 15; Acme X1) Build:7", SgpUtility.getUserAgent(web, 7));
		// device type: 0 for a plain device, 1 for an emulator (known only while logging is on)
		assertEquals("0", web.getDeviceType());
		ShadowBuild.setProduct("vbox86p");
		// With the product set to vbox86p the type stays 0 while logging is off; each check builds
		// a new activity.
		assertEquals("0", Robolectric.buildActivity(SgpWebviewActivity.class).setup().get().getDeviceType());
		Logger.setLoggingEnabled(true);
		assertEquals("1", Robolectric.buildActivity(SgpWebviewActivity.class).setup().get().getDeviceType());
	}

	private String record() {
		// Reads this app's record file in the app's own area.
		return SgpUtility.readFile(app, null, false);
	}

	private void write(String text) {
		// Writes the record file directly, asserting 0, to set up the state a case starts from.
		assertEquals(0, SgpUtility.writeFile(app, null, false, text));
	}
}
