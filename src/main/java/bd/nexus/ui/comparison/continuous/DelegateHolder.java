package bd.nexus.ui.comparison.continuous;

/**
 * Package-private holder for one ComparisonModel, declared without a type argument.
 */
public class DelegateHolder {
	ComparisonModel delegate;
}
