/*
 * Stores values in Property objects that, on each set, notify every listener registered on the
 * enclosing model; each listener is held at most once.
 */
package com.caldavio.shared;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A model whose properties tell every registered listener when one of them is set.
 */
public class Model<L extends ModelListener> {
	private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<L>();

	public void addModelListener(L listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeModelListener(L listener) {
		listeners.remove(listener);
	}

	public class Property<T> {
		private T value;

		public Property(T value) {
			this.value = value;
		}

		public T getValue() {
			return value;
		}

		@SuppressWarnings("unchecked")
		public void setValue(T value) {
			this.value = value;
			// The copy-on-write list iterates over a snapshot, so a listener may unregister itself
			// while it is being notified.
			for (L listener : listeners) {
				listener.modelChanged(Model.this);
			}
		}
	}
}
