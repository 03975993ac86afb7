/*
 * Little-endian field writers and readers for ZIP records, plus copiers that move a byte range
 * from a RandomAccessFile's current position into another file or a mapped buffer through one
 * static 32 KB array.
 */
package cn.uc.appmall.apk.merge;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

/**
 * ZIP工具类
 * 
 */
public class ZipUtils {
	
	private static final int BUFFERLEN = 32768;  //32k
	
	/**
	 * Writes the four bytes lowest first, the ZIP byte order.
	 */
	public  static int writeInt( RandomAccessFile raf , int i ) throws  IOException{
		raf.write(i & 0xff);
		raf.write(i >> 8 & 0xff);
		raf.write(i >> 16 & 0xff);
		raf.write(i >> 24 & 0xff);
		return i;
	}
	
	/**
	 * Keeps only the low 32 bits of i, so values of 2^32 or more wrap.
	 */
	public  static int writeInt( RandomAccessFile raf , long i ) throws  IOException{
		int k = (int)i;
		raf.write(k & 0xff);
		raf.write(k >> 8 & 0xff);
		raf.write(k >> 16 & 0xff);
		raf.write(k >> 24 & 0xff);
		return k;
	}
	
	/**
	 * Writes only the low 16 bits; higher bits of i are dropped.
	 */
	public  static int writeShort( RandomAccessFile raf , int i ) throws  IOException{
		raf.write(i & 0xff);
		raf.write(i >> 8 & 0xff);
		return i;
	}
	
	/**
	 * Bytes arrive lowest first, so they go to fromBytes in reverse. At end of stream read returns
	 * -1, which becomes byte 0xFF.
	 */
	public  static int readInt(InputStream is) throws IOException {
		byte b1 = (byte) is.read();
		byte b2 = (byte) is.read();
		byte b3 = (byte) is.read();
		byte b4 = (byte) is.read();
		return fromBytes(b4, b3, b2, b1);
	}

	public  static int readShort(InputStream is) throws IOException {
		byte b1 = (byte) is.read();
		byte b2 = (byte) is.read();
		// ZIP two-byte fields are unsigned, so 0xFFFF returns 65535.
		return fromBytes((byte) 0, (byte) 0, b2, b1);
	}

	/**
	 * Big-endian assembly with b1 as the top byte; b1's top bit becomes the sign of the result.
	 */
	public static int fromBytes(byte b1, byte b2, byte b3, byte b4) {
		return b1 << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8
				| (b4 & 0xFF);

	}
	
	/**
	 * Shared by every copy call in the class, so at most 32 KB is held per chunk.
	 */
	private static byte[] buffer = new byte[BUFFERLEN];
	
	/**
	 * Copies len bytes from raf's current position to outRaf's current position, so callers seek
	 * first. Above 32768 bytes it reads in chunks and shrinks the last one, e.g. 70000 bytes go as
	 * 32768, 32768, 4464; it stops early at end of file.
	 */
	public static void bufferWrite( RandomAccessFile raf , RandomAccessFile outRaf , long len ) throws Exception{
		int length = (int)len;
		int bufferlen = BUFFERLEN;
		int size = 0;
		if( length > bufferlen ){
				int offset = 0;
				while( offset != length && (size = raf.read(buffer,0 , bufferlen ))!= -1 ){
						outRaf.write(buffer, 0 , size );
						offset += size ;
						if( (length - offset) < bufferlen  ){
							bufferlen = (length - offset)  ;
						}
				}
		}else{
			// Short ranges take a single read; if it returns fewer than length bytes only those
			// are written.
			size = raf.read(buffer,0 , length );
			if(size == -1 )
				throw new Exception("read error");
			outRaf.write(buffer, 0 , size );
		}
	}
	
	/**
	 * Same chunking as bufferWrite, but puts bytes at the buffer's current position, which the
	 * caller sets.
	 */
	public static void mappedByteBuffeWrite( RandomAccessFile raf , MappedByteBuffer mbb , int len ) throws Exception{
		int length = len;
		int bufferlen = BUFFERLEN;
		int size = 0;
		if( length > bufferlen ){
			int offset = 0;
			while( offset != length && (size = raf.read(buffer,0 , bufferlen ))!= -1 ){
				mbb.put(buffer,0,size);
				offset += size ;
				if( (length - offset) < bufferlen  ){
					bufferlen = (length - offset)  ;
				}
			}
		}else{
			size = raf.read(buffer,0 , length );
			if(size == -1 )
				throw new Exception("read error");
			mbb.put(buffer,0,size);
		}
	}
}
