package cn.uc.appmall.apk.merge;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipException;

/**
 * @description: zip中的一个entry
 */
public class ZipEntry implements Cloneable, ZipConstants
{

	private String name; // entry name
	private String comment; // entry comment

	private long compressedSize = -1; // entry compressed size
	private long crc = -1; // entry CRC-32
	private long size = -1; // entry uncompressed size

	private int compressionMethod = -1; // entry compression method
	private int time = -1; // entry time
	private int modDate = -1;
	
	private int flag = -1; 		// 通用标记flag
	/**
	 * Extra field length from the local header, which may differ from extraLength in the central
	 * record.
	 */
	private int headerExtFieldLen = 0;

	private byte[] extra; // optional extra field data for entry

	private int nameLength = -1; // entry name length
	private int extraLength = 0; // optional entry extra field data length
	private int commentLength = 0; // optional entry comment length
	
	private long localFileHeaderOffset = -1;
	
	private long entryOffset = 0;		//entry距离文件头偏移量
	/**
	 * Central record length: 46 + name + extra + comment, e.g. 66 for a 20-byte name alone.
	 */
	private long entrySize = 0;		//entry 大小
	/**
	 * Covers the local header, name, extra, data and any data descriptor.
	 */
	private long datasize = 0;		//entry数据长度
	
	private long newlocalFileHeaderOffset = 0;

	/**
	 * Returns the entry's comment string as specified in the zip file. If the
	 * comment field of this entry has not been set, the return value is null.
	 * 
	 * @return the entry's comment as a String.
	 */
	public String getComment()
	{
		return comment;
	}

	/**
	 * Returns the compressed size of the entry. If the entry is uncompressed,
	 * it's uncompressed size is returned.
	 * 
	 * @return the compressed size of the entry, or -1 if the compressed size has
	 *         not been set.
	 */
	public long getCompressedSize()
	{
		return compressedSize;
	}

	/**
	 * Returns the CRC-32 of the uncompressed data for this entry. This value is
	 * computed over the uncompressed data (ie. the entire entry excluding
	 * entry('s) header information).
	 * 
	 * @return the CRC-32 of the uncompressed data, or -1 if the CRC-32 has not
	 *         been set.
	 */
	public long getCrc()
	{
		return crc;
	}

	/**
	 * Returns the extra information for this entry.
	 * 
	 * @return a byte array containing the extra information, or null.
	 */
	public byte[] getExtra()
	{
		return extra;
	}

	/**
	 * Returns the compression method for this entry.
	 * 
	 * @return the compression method, either DEFLATED or STORED, or -1 if the
	 *         compression method has not been set.
	 */
	public int getMethod()
	{
		return compressionMethod;
	}

	/**
	 * Returns the name of this entry.
	 * 
	 * @return the entry name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the uncompressed size of the entry data.
	 * 
	 * @return the uncompressed size, or -1 if the size has not been set.
	 */
	public long getSize()
	{
		return size;
	}

	/**
	 * Gets the modification time of the entry.
	 * 
	 * @return the modification time, or -1 if the modification time has not
	 *         been set.
	 */
	public long getTime()
	{
		if (time != -1)
		{
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(Calendar.MILLISECOND, 0);
			// DOS fields: year counted from 1980, month 1-based (Calendar's is 0-based), seconds
			// stored halved, so a stored 29 gives 58. Uses the default time zone.
			cal.set(1980 + ((modDate >> 9) & 0x7F), ((modDate >> 5) & 0xF) - 1,
					(modDate) & 0x1F, (time >> 11) & 0x1F, (time >> 5) & 0x3F,
					(time & 0x1F) << 1);
			return cal.getTime().getTime();
		}
		return -1;
	}

	/**
	 * Returns true if this ZipEntry represents a directory entry in the zip
	 * archive. A directory entry is defined to be one whose name ends with a
	 * '/'.
	 * 
	 * @return true if this ZipEntry is a directory.
	 */
	public boolean isDirectory()
	{
		// An empty name makes charAt(-1) throw.
		if ((name.charAt(name.length() - 1)) == '/')
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the string representation of this ZipEntry.
	 * 
	 * @return The string representation of this ZipEntry
	 */
	public String toString()
	{
		return name;
	}

	/**
	 * Gets the compression method for this entry.
	 * 
	 * @return int
	 */
	public int getCompressionMethod()
	{
		return compressionMethod;
	}

	/**
	 * Gets the last modification date of this ZIP entry.
	 * 
	 * @return int
	 */
	public int getModDate()
	{
		return modDate;
	}

	public int getFlag()
	{
		return flag;
	}

	public int getHeaderExtFieldLen()
	{
		return headerExtFieldLen;
	}

	public int getNameLength()
	{
		return nameLength;
	}

	public int getExtraLength()
	{
		return extraLength;
	}

	public int getCommentLength()
	{
		return commentLength;
	}

	/**
	 * Gets the relative offset of the Local File Header for this ZIP entry.
	 * 
	 * @return long
	 */
	public long getLocalFileHeaderOffset()
	{
		return localFileHeaderOffset;
	}

	public long getEntryOffset()
	{
		return entryOffset;
	}

	public long getEntrySize()
	{
		return entrySize;
	}

	public long getDatasize()
	{
		return datasize;
	}

	public long getNewlocalFileHeaderOffset()
	{
		return newlocalFileHeaderOffset;
	}

	public void setNewlocalFileHeaderOffset(long newlocalFileHeaderOffset)
	{
		this.newlocalFileHeaderOffset = newlocalFileHeaderOffset;
	}

	@Override
	public Object clone()
	{
		try
		{
			ZipEntry result = (ZipEntry) super.clone();
			// The extra array is copied so the clone and the original don't share it.
			result.extra = extra != null ? extra.clone() : null;
			return result;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	/**
	 * Parses the central record at the file pointer and leaves the pointer at the next one; hdrBuf
	 * must be 46 bytes, the record's fixed part.
	 */
	ZipEntry(byte[] hdrBuf, RandomAccessFile raf) throws IOException
	{
		this.entryOffset = raf.getFilePointer();	//记录开始的地方在文件中的位置
		
		raf.readFully(hdrBuf);
		ByteArrayInputStream hdrBuffer = new ByteArrayInputStream(hdrBuf);
		//读取中心目录缓存中心目录头数据，并存放在Headerbuf缓存中。
		int sig = ZipUtils.readInt(hdrBuffer);	//读取中心目录头签名
		if (sig != 0x02014b50L)
		{
			hdrBuffer.close();
			throw new ZipException("Central Directory Entry not found");
		}
		//跳过版本号(2+2字节)和通用标记(2字节)
		hdrBuffer.skip(6);
		
		compressionMethod = ZipUtils.readShort(hdrBuffer);
		time = ZipUtils.readShort(hdrBuffer);
		modDate = ZipUtils.readShort(hdrBuffer);
		crc = ZipUtils.readInt(hdrBuffer) & 0xFFFFFFFFl;
		compressedSize = ZipUtils.readInt(hdrBuffer) & 0xFFFFFFFFl;
		size = ZipUtils.readInt(hdrBuffer) & 0xFFFFFFFFl;
		
		nameLength = ZipUtils.readShort(hdrBuffer);
		extraLength = ZipUtils.readShort(hdrBuffer);
		commentLength = ZipUtils.readShort(hdrBuffer);
		
		//这个跳过了中心目录结构的 2字节的磁盘开始号、2字节的内部文件属性、4字节的外部文件属性
		hdrBuffer.skip(8);
		// Offset of the local file header from the start of the file.
		localFileHeaderOffset = ZipUtils.readInt(hdrBuffer) & 0xFFFFFFFFl;
				
		byte[] nameBytes = new byte[nameLength];
		raf.read(nameBytes, 0, nameLength);
		// Always decoded as UTF-8, whatever the general purpose flag says.
		name = new String(nameBytes, "utf-8");
		
		if (extraLength > 0)
		{
			extra = new byte[extraLength];
			raf.read(extra, 0, extraLength);
		}
		if (commentLength > 0)
		{
			byte[] commentBytes = new byte[commentLength];
			raf.read(commentBytes,0,commentLength);
			comment = new String(commentBytes,"utf-8");
		}
		
		// Start of the next central record; restored after peeking at the local header.
		long storeIdx = raf.getFilePointer();
		
		//读取data数据长度 (本地文件头为小端序)
		raf.seek(localFileHeaderOffset+6);
		// Local header offset 6 is the general purpose flag, and offset 28 is its extra field
		// length.
		flag = Short.reverseBytes(raf.readShort()) & 0xFFFF;
		raf.seek(localFileHeaderOffset+28);
		headerExtFieldLen = Short.reverseBytes(raf.readShort()) & 0xFFFF;
		// Bit 3 means a data descriptor follows, counted as 16 bytes; the central name length is
		// reused. For example, a 20-byte name, no extra and 1000 compressed bytes give 1050, or
		// 1066 with a descriptor.
		if ((flag & 8) == 8) {
			datasize = 30+nameLength+compressedSize+headerExtFieldLen+16;
		} else {
			datasize = 30+nameLength+compressedSize+headerExtFieldLen;
		}
		
		entrySize = storeIdx - entryOffset;
		
		// Without this seek the next record would be read from inside the local header.
		raf.seek(storeIdx);
		
		hdrBuffer.close();
	
	}
}
