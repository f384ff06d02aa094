/*
 * Coroutine exception handler that keeps a repository reference; when a coroutine fails,
 * handleException reads the repository tag and the throwable's message and then returns, so the
 * failure stops here.
 */
package com.elvevio.tridentity_headless.functional_repo;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class CoroutineErrorLogger extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final FunctionalRepository repository;

    public CoroutineErrorLogger(CoroutineExceptionHandler.Key key, FunctionalRepository repository) {
        // The key handed to the superclass is the one the coroutine context uses to find this
        // element.
        super(key);
        this.repository = repository;
    }

    @Override  // kotlinx.coroutines.CoroutineExceptionHandler
    public final void handleException(CoroutineContext context, Throwable throwable) {
        String tag = this.repository.tag;
        throwable.getMessage();
    }
}
