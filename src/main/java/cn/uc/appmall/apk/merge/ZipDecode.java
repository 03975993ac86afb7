package cn.uc.appmall.apk.merge;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.zip.ZipException;

/**
 * @description: 将zip包中的所有entry读取，并存储到HashMap里
 */
public class ZipDecode implements ZipConstants
{
	/**
	 * Keyed by name in central directory order; a repeated name replaces the value but keeps its
	 * first position.
	 */
	private final LinkedHashMap<String, ZipEntry> entries;
	/**
	 * Left open after decoding so entry data can be read through getRaf.
	 */
	private RandomAccessFile raf = null;

	public long endCentralDirOffset = 0; // central directory end offset
	public long centralDirOffset = 0; // central directory offset

	public ZipDecode()
	{
		entries = new LinkedHashMap<String, ZipEntry>();
	}

	/**
	 * read zip file metadata (zip directory)
	 * 
	 * @param apkname
	 * @throws IOException
	 */
	public void decode(String apkname) throws IOException
	{
		long scanOffset;
		raf = new RandomAccessFile(apkname, "r");
		// 22: end of central directory record size
		scanOffset = raf.length() - 22;
		// An end of central directory record is at least 22 bytes.
		if (scanOffset < 0L)
		{
			ZipException tooShort = new ZipException("File too short to be a zip file: "
					+ raf.length());
			raf.close();
			throw tooShort;
		}

		// A trailing comment can be up to 65535 bytes, so the search goes at most 65536 bytes
		// back.
		long stopOffset = scanOffset - 65536L;

		if (stopOffset < 0L)
		{
			stopOffset = 0L;
		}

		int ENDHEADERMAGIC = 0x06054b50;

		while (true)
		{
			raf.seek(scanOffset);
			// readInt is big-endian and zip fields are little-endian, hence the reversal.
			if (Integer.reverseBytes(raf.readInt()) == ENDHEADERMAGIC)
			{
				break;
			}

			scanOffset--;
			if (scanOffset < stopOffset)
			{
				raf.close();
				throw new ZipException("EOCD not found; not a Zip archive?");
			}
		}

		// Position of the signature itself, equal to scanOffset.
		this.endCentralDirOffset = raf.getFilePointer() - 4;

		// The other 18 bytes of the 22-byte record.
		byte[] eocd = new byte[18];
		raf.readFully(eocd);

		ByteArrayInputStream eocdbais = new ByteArrayInputStream(eocd);
		// number of this disk
		int diskNumber = ZipUtils.readShort(eocdbais) & 0xFFFF;
		// number of the disk with the start of the central directory
		int diskWithCentralDir = ZipUtils.readShort(eocdbais) & 0xFFFF;
		// total number of entries in the central directory on this disk
		int numEntries = ZipUtils.readShort(eocdbais) & 0xFFFF;
		// total number of entries in the central directory
		int totalNumEntries = ZipUtils.readShort(eocdbais) & 0xFFFF;
		// size of the central directory
		int centralDirSize = ZipUtils.readInt(eocdbais) & 0xFFFF;
		// offset of central directory with respect to the starting
		// disk number
		this.centralDirOffset = ZipUtils.readInt(eocdbais);

		if (numEntries != totalNumEntries || diskNumber != 0
				|| diskWithCentralDir != 0)
		{
			eocdbais.close();
			throw new ZipException("spanned archives not supported");
		}

		// 46: central directory file header size
		byte[] hdr = new byte[46];
		raf.seek(centralDirOffset);

		// Iterate through the entries in the central directory
		for (int i = 0; i < numEntries; i++)
		{
			// The 46-byte buffer is reused; each ZipEntry leaves the pointer at the next record.
			ZipEntry newEntry = new ZipEntry(hdr, raf);
			entries.put(newEntry.getName(), newEntry);
		}

		eocdbais.close();

	}

	private ArrayList<PatchEntry> featureEntries = null;

	public ArrayList<PatchEntry> getFeatureEntries()
	{
		return featureEntries;
	}

	// 专门解析补丁apk文件，因为他末尾有特征项。所以和其他的不一样
	public void decodePatch(String apkname) throws IOException,
			ClassNotFoundException
	{
		// The trailer is parsed first because the end of central directory record lies before the
		// list and its 8-byte length, not at the file end.
		long scanOffset;
		raf = new RandomAccessFile(apkname, "r");

		// 读取特征项总长度
		raf.seek(raf.length() - 8);
		// The list must be shorter than 2^31 bytes to survive this cast.
		int featureEntryListSize = (int) raf.readLong();

		// 读取特征项
		raf.seek(raf.length() - 8 - featureEntryListSize);
		byte[] featureEntryObjectBuf = new byte[featureEntryListSize];
		raf.readFully(featureEntryObjectBuf, 0, featureEntryListSize);
		ObjectInputStream ois = new ObjectInputStream(
				new ByteArrayInputStream(featureEntryObjectBuf));
		this.featureEntries = (ArrayList<PatchEntry>) ois.readObject();
		ois.close();

		// 开始读中心目录等爬
		scanOffset = raf.length() - 22 - featureEntryListSize - 8;
		// For example, a 10000-byte file with a 300-byte list starts the search at 10000 - 22 -
		// 300 - 8 = 9670.
		if (scanOffset < 0L)
		{
			ZipException tooShort = new ZipException("File too short to be a zip file: "
					+ raf.length());
			raf.close();
			throw tooShort;
		}

		long stopOffset = scanOffset - 65536L;

		if (stopOffset < 0L)
		{
			stopOffset = 0L;
		}

		int ENDHEADERMAGIC = 0x06054b50;

		while (true)
		{
			raf.seek(scanOffset);
			if (Integer.reverseBytes(raf.readInt()) == ENDHEADERMAGIC)
			{
				break;
			}

			scanOffset--;
			if (scanOffset < stopOffset)
			{
				raf.close();
				throw new ZipException("EOCD not found; not a Zip archive?");
			}
		}

		this.endCentralDirOffset = raf.getFilePointer() - 4;

		byte[] eocd = new byte[18];
		raf.readFully(eocd);

		ByteArrayInputStream eocdbais = new ByteArrayInputStream(eocd);
		// number of this disk
		int diskNumber = ZipUtils.readShort(eocdbais) & 0xFFFF;
		// number of the disk with the start of the central directory
		int diskWithCentralDir = ZipUtils.readShort(eocdbais) & 0xFFFF;
		// total number of entries in the central directory on this disk
		int numEntries = ZipUtils.readShort(eocdbais) & 0xFFFF;
		// total number of entries in the central directory
		int totalNumEntries = ZipUtils.readShort(eocdbais) & 0xFFFF;
		// size of the central directory
		int centralDirSize = ZipUtils.readInt(eocdbais) & 0xFFFF;
		// offset of central directory with respect to the starting
		// disk number
		this.centralDirOffset = ZipUtils.readInt(eocdbais);

		if (numEntries != totalNumEntries || diskNumber != 0
				|| diskWithCentralDir != 0)
		{
			eocdbais.close();
			throw new ZipException("spanned archives not supported");
		}

		byte[] hdr = new byte[46];
		// Offsets stay valid because the zip starts at byte 0 and the trailer only follows it.
		raf.seek(centralDirOffset);

		// Iterate through the entries in the central directory
		for (int i = 0; i < numEntries; i++)
		{
			ZipEntry newEntry = new ZipEntry(hdr, raf);
			entries.put(newEntry.getName(), newEntry);
		}

		eocdbais.close();

	}

	public ZipEntry getZipEntry(String name)
	{
		return entries.get(name);
	}

	public LinkedHashMap<String, ZipEntry> getEntries()
	{
		return entries;
	}

	public long getEndCentralDirOffset()
	{
		return endCentralDirOffset;
	}

	public long getCentralDirOffset()
	{
		return centralDirOffset;
	}

	public RandomAccessFile getRaf()
	{
		return raf;
	}

}
