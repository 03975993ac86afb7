/*
 * Holds one patch feature: the name and CRC-32 of an entry that the new apk keeps unchanged from
 * the old one.
 */
package cn.uc.appmall.apk.merge;

import java.io.Serializable;

/**
 * @description: 补丁特征项，新apk中与旧apk相同的entry的名称和CRC-32
 */
public class PatchEntry implements Serializable
{
	private String name; // entry name
	private long crc; // entry CRC-32

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getCrc()
	{
		return crc;
	}

	public void setCrc(long crc)
	{
		this.crc = crc;
	}
}
