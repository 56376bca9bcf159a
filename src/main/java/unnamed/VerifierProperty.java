package unnamed;

/**
 * A query of the verifier list: its formula, its comment and the result of its last check.
 */
public class VerifierProperty {
	/**
	 * Fixed at construction; comment and status are set directly.
	 */
	private String formula;

	public String comment;

	/**
	 * 0 unchecked, 1 satisfied, 2 not satisfied, 3 maybe satisfied, 4 error or in progress.
	 */
	public int status;

	/**
	 * status starts at 0, unchecked.
	 */
	public VerifierProperty(String formula, String comment) {
		this.formula = formula;
		this.comment = comment;
	}

	public final String getFormula() {
		return formula;
	}

	/**
	 * The list shows the formula.
	 */
	@Override
	public String toString() {
		return formula;
	}
}
