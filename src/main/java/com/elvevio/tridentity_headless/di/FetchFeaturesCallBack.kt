/*
 * getFeatures takes this nullable; it adds no members to BaseCallback.
 */
package com.elvevio.tridentity_headless.di

interface FetchFeaturesCallBack : BaseCallback
