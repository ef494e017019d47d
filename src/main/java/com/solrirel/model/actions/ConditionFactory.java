package com.solrirel.model.actions;

import com.solrirel.api.enums.GenericIndicatorApproach;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.ConnectionState;
import com.solrirel.model.graphic.Node;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Sets one property of a target to a new value; revert puts back the value the target held when
 * the change was applied. The static methods build the property changes the dialogs and the
 * scale-type update need.
 */
public class ConditionFactory<T, V> extends Condition {

	private final T target;
	private final V newValue;
	private final Function<? super T, ? extends V> getter;
	private final BiConsumer<? super T, ? super V> setter;
	private V oldValue;

	public ConditionFactory(T target, V newValue, Function<? super T, ? extends V> getter,
			BiConsumer<? super T, ? super V> setter) {
		this.target = target;
		this.newValue = newValue;
		this.getter = getter;
		this.setter = setter;
	}

	@Override
	protected void apply() {
		oldValue = getter.apply(target);
		setter.accept(target, newValue);
	}

	@Override
	protected void revert() {
		setter.accept(target, oldValue);
	}

	public static Condition create(Node node, ScaleType scaleType) {
		return new ConditionFactory<>(node, scaleType, Node::getScaleType, Node::setScaleType);
	}

	public static Condition lockedCondition(Connection connection, boolean locked) {
		return new ConditionFactory<>(connection, locked, Connection::isSourceLocked, Connection::setSourceLocked);
	}

	public static Condition sourceStateCondition(Connection connection, ConnectionState state) {
		return new ConditionFactory<>(connection, state, Connection::getSourceState, Connection::setSourceState);
	}

	public static Condition targetStateCondition(Connection connection, ConnectionState state) {
		return new ConditionFactory<>(connection, state, Connection::getTargetState, Connection::setTargetState);
	}

	public static Condition approachCondition(Connection connection, GenericIndicatorApproach approach) {
		return new ConditionFactory<>(connection, approach, Connection::getGenericIndicatorApproach,
				Connection::setGenericIndicatorApproach);
	}
}
