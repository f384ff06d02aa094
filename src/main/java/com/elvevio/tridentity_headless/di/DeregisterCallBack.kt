/*
 * Names a distinct callback type that adds no members beyond BaseCallback.
 */
package com.elvevio.tridentity_headless.di

interface DeregisterCallBack:BaseCallback
