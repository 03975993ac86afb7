/*
 * Times mergePatchByBuffer over twenty runs on fixed files under apk/, printing each run's
 * milliseconds and the integer average; a fresh ZipMerge per run starts with an empty entry map.
 */
package cn.uc.appmall.apk.merge;

public class ZipTest {

	public static void main(String[] args) {
		try {
			
			
			long start;
			long sum = 0, now = 0;
			
			for(int i=0;i<20;i++){
				start = System.currentTimeMillis();
				ZipMerge zipMerge = new ZipMerge();
				zipMerge.mergePatchByBuffer("apk/old.apk"  , "apk/incr.patch" , "apk/merge.apk" );
				now =  System.currentTimeMillis() - start;
		 
				sum += now;
				System.out.println(now + "ms"); 
			}
			System.out.println("avg:"+(sum/20));
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

}
