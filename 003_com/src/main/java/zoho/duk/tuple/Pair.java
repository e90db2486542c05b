/*
 * Two typed values, read through getters only; no setters are declared.
 */
package zoho.duk.tuple;

public interface Pair<L, R> {

	L getLeft();
	R getRight();

}
