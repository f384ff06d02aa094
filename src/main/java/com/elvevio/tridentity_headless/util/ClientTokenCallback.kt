package com.elvevio.tridentity_headless.util

/**
 * The name deRegister uses for TokenCallbackHandler: once a client token arrives, it sends the
 * deregistration with the arguments it was given.
 */
typealias ClientTokenCallback = TokenCallbackHandler
