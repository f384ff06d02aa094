/*
 * registerFCM declares this parameter nullable, so callers may pass no listener.
 */
package com.elvevio.tridentity_headless.di

interface FCMRegistrationCallback : BaseCallback
