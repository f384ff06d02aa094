/*
 * Parameter type of getConsent; adds nothing to BaseCallback's empty defaults.
 */
package com.elvevio.tridentity_headless.di

interface ConsentCallBack : BaseCallback
