package com.solrirel.model.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Several conditions run as one undo step: applied in the order they were added and reverted in
 * the opposite order, so a change that rests on an earlier one is taken back first. Whether
 * executing applies them is the composite's own choice.
 */
public class CompositeCondition extends Condition {

	private final List<Condition> conditions = new ArrayList<>();

	public CompositeCondition() {
		super();
	}

	public CompositeCondition(boolean applyOnExecute) {
		super(applyOnExecute);
	}

	/**
	 * A null condition (a builder that had nothing to change) is left out.
	 */
	public CompositeCondition add(Condition condition) {
		if (condition != null) {
			conditions.add(condition);
		}
		return this;
	}

	public boolean isEmpty() {
		return conditions.isEmpty();
	}

	@Override
	protected void apply() {
		conditions.forEach(Condition::apply);
	}

	@Override
	protected void revert() {
		for (int i = conditions.size() - 1; i >= 0; i--) {
			conditions.get(i).revert();
		}
	}
}
