/*
 * Adds nothing to BaseCallback; getSMSToken takes this as its callback type.
 */
package com.elvevio.tridentity_headless.di

interface BindingTokenCallBack: BaseCallback{
}
