package com.caldavio.shared;

import java.util.EventListener;

/**
 * Told each time a property of the model it listens to is set.
 */
public interface ModelListener<M> extends EventListener {
	void modelChanged(M model);
}
