/*
 * Builds three small zips under apk/ before each test with java.util.zip, runs PatchOut, ZipTest,
 * ZipMerge and ZipDecode on them, and checks the results against what java.util.zip reads back.
 * All tests share the apk/ folder of the working directory, and PatchOut.main has to run before
 * anything reads apk/incr.patch. Tests named for a larger file first fill the output path with a
 * merge holding more entries than the expected result.
 */
package cn.uc.appmall.apk.merge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs in surefire's working folder under target/, where PatchOut and ZipTest find apk/.
 */
public class ZipMergeTest
{
	/**
	 * Used as the extra field of every .raw entry; decodeReadsEachEntry expects it back byte for
	 * byte.
	 */
	private static final byte[] EXTRA = { 0x34, 0x12, 2, 0, 'x', 'y' };
	/**
	 * new char[40000] holds only '\0', so the replace gives 40000 'b's, which stays below the
	 * 65535-byte limit of a zip entry comment.
	 */
	private static final String BIG = new String(new char[40000]).replace('\0', 'b');

	@Before
	public void writeApks() throws IOException
	{
		new File("apk").mkdirs();
		// old and new share a.raw, res/ and res/b.raw unchanged and differ in c.txt, and each has
		// one entry the other lacks; other.zip shares no name with old.
		zip("apk/old.apk", "a.raw", "same", "res/", "", "res/b.raw", BIG, "c.txt", "old c", "gone.txt", "gone");
		zip("apk/new.apk", "a.raw", "same", "res/", "", "res/b.raw", BIG, "c.txt", "new c", "d.txt", "added");
		zip("apk/other.zip", "o1.txt", "one", "o2.raw", "two");
	}

	/**
	 * Names ending in '/' are directories, names ending in ".raw" are STORED with a long comment
	 * and an extra field, the rest DEFLATED with a data descriptor.
	 */
	private static void zip(String path, String... pairs) throws IOException
	{
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(path));
		// pairs alternate name and content, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2)
		{
			java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(pairs[i]);
			byte[] data = pairs[i + 1].getBytes("UTF-8");
			// ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry, or it
			// throws ZipException.
			if (pairs[i].endsWith(".raw"))
			{
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setMethod(java.util.zip.ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				entry.setComment(BIG);
				entry.setExtra(EXTRA);
			}
			zos.putNextEntry(entry);
			zos.write(data);
			zos.closeEntry();
		}
		zos.close();
	}

	/**
	 * Maps each entry name to its content as UTF-8 text, so a directory maps to an empty string
	 * and map equality ignores entry order.
	 */
	private static Map<String, String> read(String path) throws IOException
	{
		Map<String, String> contents = new HashMap<String, String>();
		ZipFile zipFile = new ZipFile(path);
		for (java.util.zip.ZipEntry entry : Collections.list(zipFile.entries()))
		{
			InputStream is = zipFile.getInputStream(entry);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int b;
			while ((b = is.read()) != -1)
			{
				bos.write(b);
			}
			contents.put(entry.getName(), bos.toString("UTF-8"));
		}
		zipFile.close();
		return contents;
	}

	@Test
	public void patchOutWritesChangedEntriesAndFeatureList() throws Exception
	{
		PatchOut.main(new String[0]);

		ZipDecode patch = new ZipDecode();
		patch.decodePatch("apk/incr.patch");
		patch.getRaf().close();
		// Only the changed c.txt and the added d.txt are stored, in new.apk order; gone.txt, found
		// only in old, appears in neither list.
		assertEquals(Arrays.asList("c.txt", "d.txt"), new ArrayList<String>(patch.getEntries().keySet()));
		List<String> names = new ArrayList<String>();
		ZipFile newZip = new ZipFile("apk/new.apk");
		for (PatchEntry feature : patch.getFeatureEntries())
		{
			names.add(feature.getName());
			assertEquals(newZip.getEntry(feature.getName()).getCrc(), feature.getCrc());
		}
		newZip.close();
		// The features are the entries new.apk keeps unchanged, including the directory.
		assertEquals(Arrays.asList("a.raw", "res/", "res/b.raw"), names);
	}

	@Test
	public void zipTestWritesNewApkOverLargerFile() throws Exception
	{
		PatchOut.main(new String[0]);
		new ZipMerge().merge("apk/old.apk", "apk/new.apk", "apk/merge.apk");

		// Afterwards apk/merge.apk must read the same as new.apk, even though the line before
		// filled it with every entry of both apks.
		ZipTest.main(new String[0]);

		assertEquals(read("apk/new.apk"), read("apk/merge.apk"));
	}

	@Test
	public void mergePatchWritesNewApkOverLargerFile() throws Exception
	{
		PatchOut.main(new String[0]);
		new ZipMerge().merge("apk/old.apk", "apk/new.apk", "apk/out.apk");

		// Rebuilds new.apk from old.apk plus the patch, writing over the union made just before.
		new ZipMerge().mergePatch("apk/old.apk", "apk/incr.patch", "apk/out.apk");

		assertEquals(read("apk/new.apk"), read("apk/out.apk"));
	}

	@Test
	public void mergeHoldsAllEntriesOfBoth() throws Exception
	{
		new ZipMerge().merge("apk/old.apk", "apk/other.zip", "apk/all.zip");

		Map<String, String> expected = read("apk/old.apk");
		expected.putAll(read("apk/other.zip"));
		assertEquals(expected, read("apk/all.zip"));
	}

	@Test
	public void mergeChosenOverLargerFileHoldsOnlyNamedEntries() throws Exception
	{
		new ZipMerge().merge("apk/old.apk", "apk/other.zip", "apk/some.zip");

		// Takes all of old.apk but only o2.raw from other.zip.
		new ZipMerge().merge("apk/old.apk", "apk/other.zip", Arrays.asList("o2.raw"), "apk/some.zip");

		Map<String, String> expected = read("apk/old.apk");
		expected.put("o2.raw", "two");
		assertEquals(expected, read("apk/some.zip"));
	}

	@Test
	public void decodeReadsEachEntry() throws Exception
	{
		ZipDecode zipDecode = new ZipDecode();
		zipDecode.decode("apk/old.apk");
		zipDecode.getRaf().close();

		ZipFile zipFile = new ZipFile("apk/old.apk");
		List<String> names = new ArrayList<String>();
		for (java.util.zip.ZipEntry expected : Collections.list(zipFile.entries()))
		{
			names.add(expected.getName());
			// This ZipEntry is the project's class, not java.util.zip.ZipEntry.
			ZipEntry entry = zipDecode.getZipEntry(expected.getName());
			assertEquals(expected.getCrc(), entry.getCrc());
			assertEquals(expected.getSize(), entry.getSize());
			assertEquals(expected.getCompressedSize(), entry.getCompressedSize());
			assertEquals(expected.getMethod(), entry.getMethod());
			assertEquals(expected.getTime(), entry.getTime());
		}
		zipFile.close();
		// Decoded entries must keep the order in which java.util.zip lists them.
		assertEquals(names, new ArrayList<String>(zipDecode.getEntries().keySet()));
		assertEquals(BIG, zipDecode.getZipEntry("a.raw").getComment());
		assertArrayEquals(EXTRA, zipDecode.getZipEntry("a.raw").getExtra());
	}

	@Test
	public void mergesRefuseWhatTheyCannotCopy() throws Exception
	{
		PatchOut.main(new String[0]);
		// Same name as in old.apk but different bytes, so its CRC no longer matches the feature
		// list.
		zip("apk/edited.apk", "a.raw", "edited");

		assertEquals("a.raw crc is not matching", assertThrows(Exception.class,
				() -> new ZipMerge().mergePatch("apk/edited.apk", "apk/incr.patch", "apk/out.apk")).getMessage());
		// other.zip has no a.raw for the patch to copy.
		assertEquals("target file is missing:a.raw", assertThrows(Exception.class,
				() -> new ZipMerge().mergePatch("apk/other.zip", "apk/incr.patch", "apk/out.apk")).getMessage());
		assertEquals("files is empty", assertThrows(Exception.class,
				() -> new ZipMerge().merge("apk/old.apk", "apk/other.zip", new ArrayList<String>(), "apk/out.zip")).getMessage());
		// The name none exists in neither zip.
		assertEquals("target file is missing", assertThrows(Exception.class,
				() -> new ZipMerge().merge("apk/old.apk", "apk/other.zip", Arrays.asList("none"), "apk/out.zip")).getMessage());
	}
}
