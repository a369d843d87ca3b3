/*
 * Checks the library helpers against real files in a JUnit temporary folder and against
 * Robolectric's connectivity shadow. The tests cover the encrypted key-value store across save and
 * load, zip unpacking and directory purging, network type detection, and size formatting.
 */
package com.obnomex.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

/**
 * The rules the library's storage, zip and network helpers rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryUtilRulesTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * A 16-byte ASCII key; the wrong-key case uses a different key of the same length.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void cryptedStorageRoundTripAndWrongKey() throws Exception {
		File f = new File(mTmp.getRoot(), "store");
		CryptedStorage s = new CryptedStorage(f.getPath(), KEY);
		// Loading a file that does not exist yet returns false.
		assertFalse(s.load());
		s.setString(1, "Grüße");
		s.setBin(2, new byte[]{0, 1, 2, (byte) 255});
		s.setBool(3, true);
		assertTrue(s.save());
		// The plain text of the stored string must not appear in the saved bytes, which shows the
		// file is not written in clear.
		assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("Gr"));

		CryptedStorage r = new CryptedStorage(f.getPath(), KEY);
		assertTrue(r.load());
		assertEquals("Grüße", r.getString(1));
		assertTrue(r.isSetString(1));
		assertArrayEquals(new byte[]{0, 1, 2, (byte) 255}, r.getBin(2));
		DataInputStream in = r.getBinAsStream(2);
		assertEquals(0, in.readByte());
		assertTrue(r.getBool(3, false));
		// A missing index returns the given default.
		assertEquals("x", r.getString(9, "x"));
		r.unsetString(1);
		r.unsetBin(2);
		assertNull(r.getString(1));
		// After unset, the getters return null rather than the old value.
		assertNull(r.getBinAsStream(2));

		CryptedStorage wrong = new CryptedStorage(f.getPath(), "fedcba9876543210".getBytes(StandardCharsets.US_ASCII));
		// A different key fails to load and leaves the store empty rather than holding garbage.
		assertFalse(wrong.load());
		assertTrue(wrong.isEmpty());
		assertNull(wrong.getString(1));

		r.clear();
		assertTrue(r.isEmpty());
		// An emptied store can still be saved, and loading it back succeeds with no entries.
		assertTrue(r.save());
		CryptedStorage empty = new CryptedStorage(f.getPath(), KEY);
		assertTrue(empty.load());
		assertTrue(empty.isEmpty());
	}

	@Test
	public void zipUnpackAndPathOutsideRefused() throws Exception {
		File zip = mTmp.newFile("a.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// A directory entry ahead of its file checks that explicit folder entries and nested
			// paths both unpack.
			out.putNextEntry(new ZipEntry("dir/"));
			out.putNextEntry(new ZipEntry("dir/page.html"));
			out.write("<p>1</p>".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("top.txt"));
			out.write("top".getBytes(StandardCharsets.UTF_8));
		}
		File dest = new File(mTmp.getRoot(), "a_zip");
		FilesUtil.zipFileUnpack(zip, dest, true);
		assertEquals("<p>1</p>", TextUtils.loadTextFile(new File(dest, "dir/page.html")));
		assertEquals("top", TextUtils.loadTextFile(new File(dest, "top.txt")));

		File evil = mTmp.newFile("evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
			// The entry name climbs above the target directory. Unpacking must throw
			// SecurityException, and the assertion below checks that nothing was written next to
			// the target.
			out.putNextEntry(new ZipEntry("../outside.txt"));
			out.write(1);
		}
		try {
			FilesUtil.zipFileUnpack(evil, new File(mTmp.getRoot(), "e"), true);
			fail();
		} catch (SecurityException expected) {
		}
		assertFalse(new File(mTmp.getRoot(), "outside.txt").exists());

		// purgeDir with true removes the unpacked directory itself, not only its contents.
		FilesUtil.purgeDir(dest, true);
		assertFalse(dest.exists());
	}

	@Test
	public void networkMonitorStates() {
		Context ctx = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The WiFi network is set before NetworkMonitor.init. The later changes are made without
		// init, so the monitor is expected to follow the shadow's current state.
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		NetworkMonitor.init(ctx);
		assertEquals(NetworkMonitor.NETWORK.WIFI, NetworkMonitor.get().getActiveNetwork());
		assertTrue(NetworkMonitor.get().isNetworkProperForDownload());

		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(NetworkMonitor.NETWORK.MOBILE, NetworkMonitor.get().getActiveNetwork());

		// With no active network info at all, the type is NONE and the network counts as inactive.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(NetworkMonitor.NETWORK.NONE, NetworkMonitor.get().getActiveNetwork());
		assertFalse(NetworkMonitor.get().isNetworkActive());
	}

	@Test
	public void sizeFormatting() {
		// Below 1024 the size is plain bytes; 2048 is exactly 2 KB and shows no decimals.
		assertEquals("512 B", TextUtils.formatSizeSmart(512));
		assertEquals("2 KB", TextUtils.formatSizeSmart(2048));
		// 1572864 is 1.5 × 1024² and 1073741824 is 1024³. The expected strings use a comma as the
		// decimal separator, with one and two decimals respectively.
		assertEquals("1,5 MB", TextUtils.formatSizeSmart(1572864L, 1048576000L));
		assertEquals("1,00 GB", TextUtils.formatSizeSmart(1073741824L, 1048576000L));
	}
}
