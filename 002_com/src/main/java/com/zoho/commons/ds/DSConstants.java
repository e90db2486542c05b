/*
 * Computes OBJ_ARR_MAX_LENGTH from half of a 1 MiB heap region (524288 bytes). Sizes grow from 10
 * by half each step, and the last whose 4 bytes per element plus 16 stays below that half, 106710,
 * becomes the limit.
 */
package com.zoho.commons.ds;

public class DSConstants {
	public static class NonHumongousLimit {

		private static final int HEAP_REGION_SIZE_IN_BYTES;
		private static final int NON_HUMONGOUS_MEMORY_LIMIT;
		public static final int OBJ_ARR_MAX_LENGTH;
		public static final int STRING_MAX_LENGTH;

		static {
			HEAP_REGION_SIZE_IN_BYTES = 1048576;
			NON_HUMONGOUS_MEMORY_LIMIT = (HEAP_REGION_SIZE_IN_BYTES / 2);

			OBJ_ARR_MAX_LENGTH = getNonHumongousMaxArraySize();
			STRING_MAX_LENGTH = getNonHumongousMaxStringSize();
		}

		private static int getNonHumongousMaxArraySize() {
			int nonHumongousArraySize = 0;
			for (int currentArraySize = 10; ((currentArraySize << 2) + 16 < NON_HUMONGOUS_MEMORY_LIMIT); currentArraySize += (currentArraySize >> 1)) {
				nonHumongousArraySize = currentArraySize;
			}
			return nonHumongousArraySize;
		}
		private static int getNonHumongousMaxStringSize() {
			return 262136;
		}
	}
}
