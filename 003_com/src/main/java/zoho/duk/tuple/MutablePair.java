/*
 * Pair subtype with setters that return the pair for chaining; the no-argument of hands nulls to
 * the two-argument factory.
 */
package zoho.duk.tuple;

public interface MutablePair<L, R> extends Pair<L, R> {

	static <L, R> MutablePair<L, R> of() {
		return of(null,null);
	}

	static <L, R> MutablePair<L, R> of(L left, R right)  {
		return new MutablePairImpl<>(left, right);
	}

	MutablePair<L, R>	setLeft(L left);
	MutablePair<L, R>	setRight(R right);

}
