/*
 * Taken by both HeadlessITridentity.deRegistration and ISecurity.deRegisterImp; adds no members.
 */
package com.elvevio.tridentity_headless.di

interface DeregCallback : BaseCallback
