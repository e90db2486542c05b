/*
 * Pair subtype whose static of factory wraps both values in ImmutablePairImpl.
 */
package zoho.duk.tuple;

public interface ImmutablePair<L, R> extends Pair<L, R> {

	static <L, R> ImmutablePair<L, R> of(L left, R right) {
		return new ImmutablePairImpl<>(left, right);
	}

}
