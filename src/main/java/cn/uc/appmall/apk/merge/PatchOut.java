/*
 * Builds an incremental patch from two APK archives. Each entry of the new archive that is missing
 * from the old one, or whose CRC differs, is copied into a zip written to apk/incr.patch. Entries
 * with an equal CRC are only recorded as a PatchEntry with their name and CRC. After the zip is
 * closed, that list is Java-serialized and appended to the same file, followed by its length as an
 * 8-byte long, the trailer layout that ZipDecode.decodePatch reads. The file is then reopened to
 * read the trailer back and print its length and entry count.
 */
package cn.uc.appmall.apk.merge;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PatchOut
{

	public static void main(String[] args) throws IOException,
			ClassNotFoundException
	{
		ArrayList<PatchEntry> arr = new ArrayList<PatchEntry>();
		ZipFile oldZip = new ZipFile("apk/old.apk");
		ZipFile newZip = new ZipFile("apk/new.apk");

		java.util.zip.ZipEntry newEntry = null;
		java.util.zip.ZipEntry oldEntry = null;
		byte[] buf = new byte[4096];
		int size = 0;

		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream("apk/incr.patch")));
		Enumeration<? extends java.util.zip.ZipEntry> zEnum = newZip.entries();

		while (zEnum.hasMoreElements())
		{
			newEntry = zEnum.nextElement();

			// Entries are matched by name, and a name absent from the old archive takes the else
			// branch.
			if (((oldEntry = oldZip.getEntry(newEntry.getName())) != null))
			{
				// An equal CRC-32 counts as unchanged content, so the data is not copied.
				if (newEntry.getCrc() != oldEntry.getCrc())
				{
					// 将他放到新的增量包中
					java.util.zip.ZipEntry tmpEntry = new java.util.zip.ZipEntry(newEntry.getName());
					zos.putNextEntry(tmpEntry);
					/**
					 * 文件数据加入增量包
					 */
					InputStream is = newZip.getInputStream(newEntry);
					// The data is copied in chunks of up to 4096 bytes until read returns -1 at
					// the end of the entry.
					while ((size = is.read(buf)) != -1)
					{
						zos.write(buf, 0, size);
					}
					is.close();
					zos.closeEntry();
				}
				else
				{
					// 补丁特征项保存此文件
					PatchEntry fe = new PatchEntry();
					fe.setCrc(newEntry.getCrc());
					fe.setName(newEntry.getName());
					// 加入补丁列表
					arr.add(fe);
				}

			}
			else
			{
				// 新加入的文件，要重新成为一个项，加入到补丁包中
				java.util.zip.ZipEntry tmpEntry = new java.util.zip.ZipEntry(newEntry.getName());

				zos.putNextEntry(tmpEntry);
				/**
				 * 文件数据加入增量包
				 */
				InputStream is = newZip.getInputStream(newEntry);
				while ((size = is.read(buf)) != -1)
				{
					zos.write(buf, 0, size);
				}
				is.close();
				zos.closeEntry();
			}

		}
		// Closing finishes the zip's central directory, so the trailer lands after the
		// end-of-central-directory record.
		zos.close();

		/**
		 * 特征项写入补丁
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(arr);

		// The true flag opens the file for appending, which keeps the zip bytes written above.
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(
				"apk/incr.patch", true));

		dos.write(bos.toByteArray());
		// The length goes last so a reader can find it at file length minus 8. For a 300-byte
		// list, the list occupies the 308th to 9th bytes from the end.
		dos.writeLong(bos.toByteArray().length);

		dos.close();
		oos.close();
		bos.close();

		RandomAccessFile raf = new RandomAccessFile("apk/incr.patch", "rw");

		// 获取特征项。
		raf.seek(raf.length() - 8);
		int featureEntryListSize = (int) raf.readLong();
		System.out.println(featureEntryListSize);
		raf.seek(raf.length() - 8 - featureEntryListSize);
		byte[] featureEntryObjectBuf = new byte[featureEntryListSize];
		raf.readFully(featureEntryObjectBuf, 0, featureEntryListSize);
		ObjectInputStream ois = new ObjectInputStream(
				new ByteArrayInputStream(featureEntryObjectBuf));
		ArrayList<PatchEntry> featureEntries = (ArrayList<PatchEntry>) ois.readObject();
		System.out.println(featureEntries.size());

		raf.close();

		oldZip.close();
		newZip.close();
	}
}
