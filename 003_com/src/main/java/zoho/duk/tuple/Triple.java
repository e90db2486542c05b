/*
 * Three typed values, read through getters only; no setters are declared.
 */
package zoho.duk.tuple;

public interface Triple<L, M, R> {

	L getLeft();
	M getMiddle();
	R getRight();

}
