/*
 * Holds two final references; the pair cannot be re-pointed, though the objects it holds may still
 * change.
 */
package zoho.duk.tuple;

public class ImmutablePairImpl<L, R> implements ImmutablePair<L, R> {

	private final L left;
	private final R right;

	/**
	 * Package-private, so instances are made through ImmutablePair.of.
	 */
	ImmutablePairImpl(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public L getLeft() {
		return left;
	}

	@Override
	public R getRight() {
		return right;
	}
}
