/*
 * Inherits BaseCallback's four empty defaults and declares nothing further.
 */
package com.elvevio.tridentity_headless.di

interface SDkConfigCallBack : BaseCallback{
}
