/*
 * Three plain fields with chaining setters: a triple of (a, b, c) after setLeft(x).setRight(y)
 * holds x, b and y.
 */
package zoho.duk.tuple;

/**
 * No synchronization. Share an instance across threads only under outside locking.
 */
public class MutableTripleImpl<L, M, R> implements MutableTriple<L, M, R> {

	private L left;
	private M middle;
	private R right;

	/**
	 * Package-private, so instances are made through MutableTriple.of.
	 */
	MutableTripleImpl(L left, M middle, R right) {
		this.left = left;
		this.middle = middle;
		this.right = right;
	}

	@Override
	public MutableTriple<L, M, R> setLeft(L left) {
		// Null is accepted and stored like any other value.
		this.left = left;
		return this;
	}

	@Override
	public MutableTriple<L, M, R> setMiddle(M middle) {
		this.middle = middle;
		return this;
	}

	@Override
	public MutableTriple<L, M, R> setRight(R right) {
		this.right = right;
		return this;
	}

	@Override
	public L getLeft() {
		return left;
	}

	@Override
	public M getMiddle() {
		return middle;
	}

	@Override
	public R getRight() {
		return right;
	}
}
