package com.elvevio.tridentity_headless.util

/**
 * Listener slot type of SimStateListener, consulted by simSwapCheck when a SIM change is detected.
 */
interface SimReceiverListener
