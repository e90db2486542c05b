/*
 * Derives length caps meant to keep arrays and strings under half a 1 MB heap region, the size G1
 * treats as humongous.
 */
package com.zoho.commons.ds.util;

public class DSConstants {
	public static class NonHumongousLimit{
		private static final int HEAP_REGION_SIZE_IN_BYTES = 1048576; //1 MB
		private static final int NON_HUMONGOUS_MEMORY_LIMIT = HEAP_REGION_SIZE_IN_BYTES / 2;
		
		public static final int OBJ_ARR_MAX_LENGTH = getNonHumongousMaxArraySize();
		public static final int STRING_MAX_LENGTH = getNonHumongousMaxStringSize();
		
		private static int getNonHumongousMaxArraySize() {
            int nonHumongousArraySize = 0;
            // Grows from 10 by half each step (10, 15, 22, 33, ...) and keeps the last size whose
            // estimate of 4 bytes per element plus 16 stays under the limit.
            for (int currentArraySize = 10; (currentArraySize * 4) + 16 < NON_HUMONGOUS_MEMORY_LIMIT; currentArraySize += (currentArraySize / 2)) {
                nonHumongousArraySize = currentArraySize;
            }
            return nonHumongousArraySize;
        }
		private static int getNonHumongousMaxStringSize() {
            // A fixed value, not computed like the array cap.
            return 262136;
        }
	}
	 
}
