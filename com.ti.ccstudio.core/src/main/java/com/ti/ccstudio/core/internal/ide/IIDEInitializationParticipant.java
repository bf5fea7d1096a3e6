package com.ti.ccstudio.core.internal.ide;

/**
 * Implementations are created from the "class" attribute of ideInitializationParticipants
 * extensions.
 */
public interface IIDEInitializationParticipant {

	/**
	 * <p>
	 * Schedules the specified {@link Runnable} to execute in an implementation-
	 * defined thread context when the participant has finished initialization.
	 * </p>
	 * 
	 * @param r Runnable to execute when the participant is ready.
	 */
	abstract public void runWhenReady(Runnable r);
}
