/*
 * Robolectric tests of the document file list and the file helpers. They cover a scan of external
 * storage, the backup that scan saves, and a new list reloading that backup. They also cover
 * copying a file and the application's cache cleanup on close. TestEnv.idleUntil waits until
 * background work reports back.
 */
package cn.cydevex.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import cn.cydevex.zufang.TestEnv;
import cn.cydevex.zufang.model.ZufangApplication;

@RunWith(RobolectricTestRunner.class)
public class FileTest {
	private static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(text.getBytes("UTF-8"));
		}
		return f;
	}

	/**
	 * Reads the list's own include and exclude filters through reflection, so the test builds a
	 * document list with exactly those rules.
	 */
	private static FileList docList() {
		return new FileList(IFileList.T_DOC, ReflectionHelpers.getStaticField(FileList.class, "IN_FILTER_DOC"),
				ReflectionHelpers.getStaticField(FileList.class, "EX_FILTER_DOC"));
	}

	private static TreeSet<String> names(IFileList list) {
		TreeSet<String> names = new TreeSet<>();
		for (File f : list.getFiles())
			names.add(f.getName());
		return names;
	}

	@Test
	public void getInstanceKeepsOneListForDocumentsAndNoneForOtherTypes() {
		assertSame(FileList.getInstance(IFileList.T_DOC), FileList.getInstance(IFileList.T_DOC));
		assertNull(FileList.getInstance(7));
	}

	@Test
	public void theScanFindsDocumentsSavesThemAndANewListLoadsTheBackupFirst() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		File pdf = write(storage, "books/a.pdf", "pdf");
		write(storage, "books/deep/b.EPUB", "epub");
		write(storage, "小说.txt", "txt");
		write(storage, "notes.txt", "not a book");
		write(storage, "x@y.pdf", "not a book");

		List<Integer> updates = new ArrayList<>();
		FileList list = docList();
		list.registerListener(() -> updates.add(list.getFiles().size()));
		assertTrue(TestEnv.idleUntil(() -> !updates.isEmpty()));
		assertEquals(new TreeSet<>(List.of("a.pdf", "b.EPUB", "小说.txt")), names(list));

		// The scan result is expected to be written as a JSON array to hada/fs_0.bak in external
		// storage.
		File backup = new File(storage, "hada/fs_0.bak");
		assertTrue(TestEnv.idleUntil(() -> backup.length() > 0));
		assertEquals(3, new JSONArray(new String(Files.readAllBytes(backup.toPath()), "UTF-8")).length());

		write(storage, "c.chm", "chm");
		List<Integer> later = new ArrayList<>();
		FileList again = docList();
		again.registerListener(() -> later.add(again.getFiles().size()));
		// The new list reports twice: first 3 files from the backup, then 4 after its own scan
		// finds c.chm.
		assertTrue(TestEnv.idleUntil(() -> later.size() == 2));
		assertEquals(List.of(3, 4), later);

		// After the pdf is deleted and addFile is called, getFiles is expected to leave out the
		// deleted pdf and include the added umd.
		assertTrue(pdf.delete());
		again.addFile(write(storage, "added.umd", "umd").getPath());
		assertEquals(new TreeSet<>(List.of("b.EPUB", "小说.txt", "c.chm", "added.umd")), names(again));
	}

	@Test
	public void copyFileOverwritesAndRefusesAMissingSourceOrAFolder() throws Exception {
		File dir = Files.createTempDirectory("copy").toFile();
		File src = write(dir, "src", "new content");
		File dest = write(dir, "dest", "old and longer content");
		assertTrue(FileEx.CopyFile(src, dest));
		assertEquals("new content", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));

		assertFalse(FileEx.CopyFile(new File(dir, "missing"), dest));
		assertFalse(FileEx.CopyFile(src, dir));
	}

	@Test
	public void closeClearsCacheFilesOlderThanThreeDays() throws Exception {
		ZufangApplication app = ZufangApplication.instance();
		File cache = new File(app.getCachePath());
		File old = write(cache, "pics/old", "old");
		// Four days old is past the three-day limit, and two days old is within it.
		old.setLastModified(System.currentTimeMillis() - 4L * 24 * 3600 * 1000);
		File recent = write(cache, "recent", "recent");
		recent.setLastModified(System.currentTimeMillis() - 2L * 24 * 3600 * 1000);

		app.close();
		assertTrue(TestEnv.idleUntil(() -> !old.exists()));
		// Idles the main looper once more before checking that the two-day-old file survived.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(recent.exists());
	}
}
