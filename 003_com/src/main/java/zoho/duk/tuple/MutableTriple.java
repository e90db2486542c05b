/*
 * Three-value counterpart of MutablePair: setters return the triple for chaining, and the empty
 * of() fills all three slots with null.
 */
package zoho.duk.tuple;

public interface MutableTriple<L, M, R> extends Triple<L, M, R> {

	static <L, M, R> MutableTriple<L, M, R> of() {
		return of(null,null,null);
	}

	static <L, M, R> MutableTriple<L, M, R> of(L left, M middle, R right)  {
		return new MutableTripleImpl<>(left, middle, right);
	}

	MutableTriple<L, M, R>	setLeft(L left);
	MutableTriple<L, M, R>	setMiddle(M middle);
	MutableTriple<L, M, R>	setRight(R right);

}
