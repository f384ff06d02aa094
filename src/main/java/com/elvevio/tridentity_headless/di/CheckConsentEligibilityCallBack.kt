/*
 * The callback type consentEligibility accepts; it adds nothing to BaseCallback.
 */
package com.elvevio.tridentity_headless.di

interface CheckConsentEligibilityCallBack : BaseCallback
