/*
 * Holds two plain fields; each setter overwrites one and returns this, so calls chain, e.g.
 * of().setLeft(a).setRight(b).
 */
package zoho.duk.tuple;

public class MutablePairImpl<L, R> implements MutablePair<L, R> {

	private L left;
	private R right;

	/**
	 * Package-private, so callers outside the package obtain instances through MutablePair.of.
	 */
	MutablePairImpl(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public MutablePair<L, R> setLeft(L left) {
		this.left = left;
		return this;
	}

	@Override
	public MutablePair<L, R> setRight(R right) {
		this.right = right;
		return this;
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
