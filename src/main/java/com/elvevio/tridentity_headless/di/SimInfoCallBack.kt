/*
 * Nullable parameter of setSimInfo; inherits BaseCallback's empty defaults unchanged.
 */
package com.elvevio.tridentity_headless.di

interface SimInfoCallBack: BaseCallback{
}
