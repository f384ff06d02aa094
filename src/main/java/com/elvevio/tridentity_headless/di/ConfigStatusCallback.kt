/*
 * Parameter type of configSdk; inherits BaseCallback's empty defaults unchanged.
 */
package com.elvevio.tridentity_headless.di

interface ConfigStatusCallback : BaseCallback {

}
