/*
 * Five deferred start-up hooks; only doPremiumSetup takes an argument, which tells the implementer
 * whether premium services should be turned on.
 */
package com.ixnovex.common.interfaces;

/**
 * The init steps that UtilsHelper.doLazyLoading runs, in this order, after the screen is shown.
 */
public interface Lazyinitializer {
	void doGlobalInit();

	void doUIsListenersInit();

	void doPremiumSetup(boolean activatePremiumServices);

	void doUIsListenersDelayedInit();

	void doFinalInit();
}
