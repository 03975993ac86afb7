/*
 * Builds an APK-style ZIP by copying raw records from decoded archives, with no recompression.
 * Each method writes local file records first, then a base central directory, then central entries
 * for the added files. In those added entries the local-header offset field, at byte 42 of each
 * central record, is rewritten. Each method ends with a 22-byte end-of-central-directory record.
 * ZipDecode supplies the offsets, entry maps and open RandomAccessFile handles that every copy
 * reads from, and ZipUtils does the chunked copying and little-endian writes.
 */
package cn.uc.appmall.apk.merge;

import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Zip包 合并信息
 *
 */
public class ZipMerge implements ZipConstants {
	
	/**
	 * Output handle for the merge in progress; each merge method opens it on its own output path
	 * and closes it at the end.
	 */
	private RandomAccessFile raf = null;
	/**
	 * Entries whose records are copied, kept in insertion order so central entries come out in the
	 * same order as their local records and the running offset sum lines up. Nothing in this class
	 * clears it, so a second call on the same instance still sees earlier entries.
	 */
	private LinkedHashMap<String, ZipEntry> zipEntries = new LinkedHashMap<String, ZipEntry>( 2048 );

	/**
	 * Joins every entry of apkFile2 onto apkFile1: both local data sections come first, then
	 * apkFile1's central directory, then apkFile2's central entries.
	 */
	public void merge( String apkFile1 , String apkFile2 , String outFile ) throws Exception {
		
		ZipDecode zipDecode1 = new ZipDecode();
		zipDecode1.decode(apkFile1);
		
		ZipDecode zipDecode2 = new ZipDecode();
		zipDecode2.decode(apkFile2);
		
		raf = new RandomAccessFile( outFile , "rw" );
		// Truncates any existing file at outFile so no old bytes remain past the new end record.
		raf.setLength(0);
		//zipFile1 文件信息
		zipDecode1.getRaf().seek(0);
		// Copies bytes from 0 up to the central directory offset, i.e. all local records; ZipUtils
		// reads from the handle's current position, hence the seek first.
		ZipUtils.bufferWrite( zipDecode1.getRaf() , raf , zipDecode1.getCentralDirOffset() );
		//zipFile2 文件信息
		zipDecode2.getRaf().seek(0);
		ZipUtils.bufferWrite( zipDecode2.getRaf(), raf , zipDecode2.getCentralDirOffset() );
		//合并zipFile2 Central文件区域
		long startCentralDir = raf.getFilePointer();
		//zipFile1 Central文件区域
		ZipUtils.bufferWrite( zipDecode1.getRaf() , raf , ( zipDecode1.getEndCentralDirOffset()  - zipDecode1.getCentralDirOffset() ));
		
		// apkFile2's local records were written right after apkFile1's, so the first one starts at
		// apkFile1's central directory offset; each entry's data size advances it.
		long mergeStartOffset = zipDecode1.getCentralDirOffset() ;
		for( Map.Entry<String,ZipEntry> entry : zipDecode2.getEntries().entrySet() ){
			zipDecode2.getRaf().seek( entry.getValue().getEntryOffset() );
			ZipUtils.bufferWrite( zipDecode2.getRaf() , raf , entry.getValue().getEntrySize());
			long tmpOffset = raf.getFilePointer();
			// tmpOffset minus the entry size is the start of the record just copied; its 4-byte
			// local header offset is overwritten here, then the pointer returns to the end.
			raf.seek(  (tmpOffset - entry.getValue().getEntrySize() +  42 ) ); //locaoffset
			ZipUtils.writeInt(raf , mergeStartOffset  );
			raf.seek(  tmpOffset  );
			mergeStartOffset += entry.getValue().getDatasize(); 
		}
		
		long endCentralDir = raf.getFilePointer();
		long totalCentralSize = endCentralDir - startCentralDir ;
		//END
		ZipUtils.writeInt( raf ,  0x06054b50L ); //ENDSIG
		ZipUtils.writeShort(raf , 0 ); //ONDISKNUM
		ZipUtils.writeShort(raf , 0 ); //ONDISKSTART
		ZipUtils.writeShort(raf ,  (zipDecode1.getEntries().size() + zipDecode2.getEntries().size() ) ); //NUMHEADERS
		ZipUtils.writeShort(raf ,  (zipDecode1.getEntries().size() + zipDecode2.getEntries().size() ) ); //NUMRECORDS
		ZipUtils.writeInt(  raf , totalCentralSize   ); //CENSIZ
		// The value written is the running offset after the loop: apkFile1's central directory
		// offset plus the summed data sizes of apkFile2's entries.
		ZipUtils.writeInt(  raf , mergeStartOffset    ); //CENOFF
		ZipUtils.writeShort(raf , 0 ); //CENCOM
		
		raf.close();
		zipDecode1.getRaf().close();
		zipDecode2.getRaf().close();
	}
	
	/**
	 * Like the two-file merge, but takes from apkFile2 only the named files, in list order, and
	 * throws if the list is empty or a name is absent from apkFile2.
	 */
	public void merge( String apkFile1 , String apkFile2 , List<String> files  , String outFile ) throws Exception{
		
		ZipDecode zipDecode1 = new ZipDecode();
		zipDecode1.decode(apkFile1);
		
		ZipDecode zipDecode2 = new ZipDecode();
		zipDecode2.decode(apkFile2);
		
		raf = new RandomAccessFile( outFile , "rw" );
		raf.setLength(0);
		zipDecode1.getRaf().seek(0);
		ZipUtils.bufferWrite( zipDecode1.getRaf() , raf , zipDecode1.getCentralDirOffset() );
		
		// Checked after apkFile1's local data is already in the output; the output is closed in
		// its partly written state before throwing.
		if(files == null || files.size() == 0){
			raf.close();
			zipDecode1.getRaf().close();
			zipDecode2.getRaf().close();
			throw  new Exception("files is empty");
		}
		for( String file : files ){
			ZipEntry zipEntry = zipDecode2.getZipEntry( file );
			if( zipEntry == null ){
				raf.close();
				zipDecode1.getRaf().close();
				zipDecode2.getRaf().close();
				throw new Exception("target file is missing");
			}
			// Copies the named file's local record, getDatasize bytes from its local header, and
			// remembers the entry for the central directory pass below.
			zipDecode2.getRaf().seek(zipEntry.getLocalFileHeaderOffset());
			ZipUtils.bufferWrite( zipDecode2.getRaf() , raf , zipEntry.getDatasize() );
			zipEntries.put(zipEntry.getName() , zipEntry );
		}
		
		long startCentralDir = raf.getFilePointer();
		//zipFile1 Central文件区域
		ZipUtils.bufferWrite( zipDecode1.getRaf() , raf , ( zipDecode1.getEndCentralDirOffset()  - zipDecode1.getCentralDirOffset() ));
		
		// Selected local records follow apkFile1's data directly, so their offsets start at
		// apkFile1's central directory offset.
		long mergeStartOffset = zipDecode1.getCentralDirOffset() ;
		for( Map.Entry<String,ZipEntry> entry : zipEntries.entrySet() ){
			zipDecode2.getRaf().seek( entry.getValue().getEntryOffset() );
			ZipUtils.bufferWrite( zipDecode2.getRaf() , raf , entry.getValue().getEntrySize());
			long tmpOffset = raf.getFilePointer();
			raf.seek(  (tmpOffset - entry.getValue().getEntrySize() +  42 ) ); //locaoffset
			ZipUtils.writeInt(raf , mergeStartOffset  );
			raf.seek(  tmpOffset  );
			mergeStartOffset += entry.getValue().getDatasize(); 
		}
		
		long endCentralDir = raf.getFilePointer();
		long totalCentralSize = endCentralDir - startCentralDir ;
		//END
		ZipUtils.writeInt( raf ,  0x06054b50L ); //ENDSIG
		ZipUtils.writeShort(raf , 0 ); //ONDISKNUM
		ZipUtils.writeShort(raf , 0 ); //ONDISKSTART
		ZipUtils.writeShort(raf ,  (zipDecode1.getEntries().size() + zipEntries.size() ) ); //NUMHEADERS
		ZipUtils.writeShort(raf ,  (zipDecode1.getEntries().size() + zipEntries.size() ) ); //NUMRECORDS
		ZipUtils.writeInt(  raf , totalCentralSize   ); //CENSIZ
		ZipUtils.writeInt(  raf , mergeStartOffset    ); //CENOFF
		ZipUtils.writeShort(raf , 0 ); //CENCOM
		
		raf.close();
		zipDecode1.getRaf().close();
		zipDecode2.getRaf().close();
	}
	
	/**
	 * Rebuilds an archive from a patch: the patch's own local data and central directory are kept,
	 * and each file named in its feature entries is taken from apkFile, only if the CRC recorded
	 * in the patch equals the one in apkFile.
	 */
	public void mergePatch( String apkFile , String patchFile ,  String outFile ) throws Exception{

		ZipDecode zipDecode = new ZipDecode();
		zipDecode.decode(apkFile);
		
		ZipDecode patchDecode = new ZipDecode();
		patchDecode.decodePatch(patchFile);
		
		raf = new RandomAccessFile( outFile , "rw" );
		raf.setLength(0);
		patchDecode.getRaf().seek(0);
		ZipUtils.bufferWrite( patchDecode.getRaf() , raf , patchDecode.getCentralDirOffset() );
		
		// Checked only after the patch's local data has already been copied into the output.
		if(patchDecode.getFeatureEntries() == null || patchDecode.getFeatureEntries().size() == 0){
			throw  new Exception("files entry is empty");
		}
		
		// Feature records are appended right after the patch's local data, so their offsets start
		// at the current output position, the patch's central directory offset.
		long mergeStartOffset = raf.getFilePointer();
		for( PatchEntry featureEntry : patchDecode.getFeatureEntries() ){
			ZipEntry zipEntry = zipDecode.getZipEntry( featureEntry.getName() );
			
			if( zipEntry == null ){
				raf.close();
				zipDecode.getRaf().close();
				patchDecode.getRaf().close();
				throw new Exception("target file is missing:" + featureEntry.getName() );
			}
			// A CRC mismatch means apkFile does not hold the content the patch expects for that
			// name, so the merge stops.
			if( featureEntry.getCrc() !=  zipEntry.getCrc()){
				raf.close();
				zipDecode.getRaf().close();
				patchDecode.getRaf().close();
				throw new Exception( featureEntry.getName()  + " crc is not matching" );
			}
			zipDecode.getRaf().seek(zipEntry.getLocalFileHeaderOffset());
			ZipUtils.bufferWrite( zipDecode.getRaf() , raf , zipEntry.getDatasize() );
			zipEntries.put(zipEntry.getName() , zipEntry );
		}
		
		long startCentralDir = raf.getFilePointer();
		
		// The patch handle still sits at its central directory offset after the first copy, so
		// this copies its whole central directory.
		ZipUtils.bufferWrite( patchDecode.getRaf() , raf , ( patchDecode.getEndCentralDirOffset()  - patchDecode.getCentralDirOffset() ));
		
		for( Map.Entry<String,ZipEntry> entry : zipEntries.entrySet() ){
			zipDecode.getRaf().seek( entry.getValue().getEntryOffset() );
			ZipUtils.bufferWrite( zipDecode.getRaf() , raf , entry.getValue().getEntrySize());
			long tmpOffset = raf.getFilePointer();
			raf.seek(  (tmpOffset - entry.getValue().getEntrySize() +  42 ) ); //locaoffset
			ZipUtils.writeInt(raf , mergeStartOffset  );
			raf.seek(  tmpOffset  );
			mergeStartOffset += entry.getValue().getDatasize(); 
		}
		
		long endCentralDir = raf.getFilePointer();
		long totalCentralSize = endCentralDir - startCentralDir ;
		//END
		ZipUtils.writeInt( raf ,  0x06054b50L ); //ENDSIG
		ZipUtils.writeShort(raf , 0 ); //ONDISKNUM
		ZipUtils.writeShort(raf , 0 ); //ONDISKSTART
		ZipUtils.writeShort(raf ,  (patchDecode.getEntries().size() + zipEntries.size() ) ); //NUMHEADERS
		ZipUtils.writeShort(raf ,  (patchDecode.getEntries().size() + zipEntries.size() ) ); //NUMRECORDS
		ZipUtils.writeInt(  raf , totalCentralSize   ); //CENSIZ
		// Unlike the two-APK merges, the central directory offset here is the position where the
		// patch's central directory was written.
		ZipUtils.writeInt(  raf , startCentralDir    ); //CENOFF
		ZipUtils.writeShort(raf , 0 ); //CENCOM
		
		raf.close();
		zipDecode.getRaf().close();
		patchDecode.getRaf().close();
	}
	
	/**
	 * Same layout as mergePatch, but all offsets are computed first and the output is written
	 * through a memory-mapped buffer of exact size. Example: patch central directory at 1000, end
	 * record at 1300, features with data sizes 200 and 300 and central sizes 60 and 70; features
	 * land at 1000 and 1200, the patch central directory at 1500..1800, feature central entries at
	 * 1800 and 1860, the end record at 1930, mapped size 1300+630+22 = 1952.
	 */
	public void mergePatchByBuffer( String apkFile , String patchFile ,  String outFile ) throws Exception{

		ZipDecode zipDecode = new ZipDecode();
		zipDecode.decode(apkFile);
		
		ZipDecode patchDecode = new ZipDecode();
		patchDecode.decodePatch(patchFile);
		
		// Validation runs before outFile is opened, so a failing check leaves outFile as it was.
		if(patchDecode.getFeatureEntries() == null || patchDecode.getFeatureEntries().size() == 0){
			throw  new Exception("files entry is empty");
		}
		
		long featureTotalSize = 0;
		long featureEntryTotalSize = 0;
		long featureOffset = 0;
		for( PatchEntry featureEntry : patchDecode.getFeatureEntries() ){
			ZipEntry zipEntry = zipDecode.getZipEntry( featureEntry.getName() );
			
			if( zipEntry == null ){
				zipDecode.getRaf().close();
				patchDecode.getRaf().close();
				throw new Exception("target file is missing:" + featureEntry.getName() );
			}
			if( featureEntry.getCrc() !=  zipEntry.getCrc()){
				zipDecode.getRaf().close();
				patchDecode.getRaf().close();
				throw new Exception( featureEntry.getName()  + " crc is not matching" );
			}
			// featureTotalSize counts local record plus central entry; featureOffset counts only
			// local records and so is the gap inserted before the patch's central directory.
			featureTotalSize += zipEntry.getDatasize() + zipEntry.getEntrySize();
			// New local offset: just past the patch's local data, after the features placed before
			// this one.
			zipEntry.setNewlocalFileHeaderOffset(patchDecode.getCentralDirOffset() + featureOffset );
            featureOffset += zipEntry.getDatasize();
            featureEntryTotalSize += zipEntry.getEntrySize();
			zipEntries.put(zipEntry.getName() , zipEntry );
		}

		RandomAccessFile outRaf = new RandomAccessFile( outFile , "rw" );
		outRaf.setLength(0);
		FileChannel fc = outRaf.getChannel();
		// Mapping READ_WRITE past the end of the just-truncated file grows it to this size; the 22
		// bytes hold the end record written at the bottom.
		MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_WRITE,0, patchDecode.getEndCentralDirOffset() + featureTotalSize + 22 );
		// ZIP fields are little-endian, while a mapped buffer defaults to big-endian for putInt
		// and putShort.
		mbb.order(ByteOrder.LITTLE_ENDIAN);
		patchDecode.getRaf().seek(0 );
		mbb.position(0);
		ZipUtils.mappedByteBuffeWrite( patchDecode.getRaf() , mbb ,  (int)patchDecode.getCentralDirOffset());
		patchDecode.getRaf().seek(patchDecode.getCentralDirOffset() );
		// Skips the slot reserved for feature local records so the patch central directory lands
		// after them.
		mbb.position( (int)patchDecode.getCentralDirOffset() + (int)featureOffset );
		ZipUtils.mappedByteBuffeWrite( patchDecode.getRaf() , mbb ,  (int)patchDecode.getEndCentralDirOffset() - (int)patchDecode.getCentralDirOffset() );
		// Simplifies to centralDirOffset + featureOffset + central directory length, the end of
		// the copied patch central directory, where the first feature central entry goes.
		int featureEntryStartOffset = (int)patchDecode.getCentralDirOffset() + (int)featureOffset + (int)patchDecode.getEndCentralDirOffset() - (int)patchDecode.getCentralDirOffset() ;
        for( Map.Entry<String,ZipEntry> zipEntry : zipEntries.entrySet() ){
            // Each entry needs two seeks on apkFile, one for its local record and one for its
            // central record, which go to separate regions of the map.
            zipDecode.getRaf().seek( zipEntry.getValue().getLocalFileHeaderOffset() );
            mbb.position( (int) zipEntry.getValue().getNewlocalFileHeaderOffset() );
            ZipUtils.mappedByteBuffeWrite( zipDecode.getRaf() , mbb , (int)zipEntry.getValue().getDatasize()  );
            zipDecode.getRaf().seek( zipEntry.getValue().getEntryOffset() );
            //Central directory entry
            mbb.position( featureEntryStartOffset );
            ZipUtils.mappedByteBuffeWrite( zipDecode.getRaf() , mbb , (int)zipEntry.getValue().getEntrySize()  );
            mbb.position(  featureEntryStartOffset +  42 ) ; //locaoffset
            // Stores the new local offset at byte 42 of the copied central entry.
            mbb.putInt( (int)zipEntry.getValue().getNewlocalFileHeaderOffset());
            featureEntryStartOffset = (int)(featureEntryStartOffset +  zipEntry.getValue().getEntrySize()) ;
        }

        // Equals the end of the last feature central entry: end of the patch central directory
        // plus featureOffset plus featureEntryTotalSize.
        mbb.position( (int)patchDecode.getEndCentralDirOffset() + (int)featureTotalSize );
        mbb.putInt( 0x06054b50 ); //ENDSIG
        mbb.putShort((short) 0); //ONDISKNUM
        mbb.putShort((short) 0); //ONDISKSTART
        mbb.putShort( (short)(patchDecode.getEntries().size() + zipEntries.size() )); //NUMHEADERS
        mbb.putShort( (short)(patchDecode.getEntries().size() + zipEntries.size() )); //NUMRECORDS
        mbb.putInt( (int)(patchDecode.getEndCentralDirOffset() - patchDecode.getCentralDirOffset() + featureEntryTotalSize ) ); //CENSIZ
        mbb.putInt( (int)patchDecode.getCentralDirOffset() + (int)featureOffset  ); //CENOFF
        mbb.putShort((short) 0); //CENCOM

		fc.close();
		outRaf.close();
		zipDecode.getRaf().close();
		patchDecode.getRaf().close();
	}
}
