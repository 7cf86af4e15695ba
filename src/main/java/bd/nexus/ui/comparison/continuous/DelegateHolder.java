package bd.nexus.ui.comparison.continuous;

/**
 * Package-private holder for one ContinuousComparison, declared without a type argument.
 */
public class DelegateHolder {
	ContinuousComparison delegate;
}
